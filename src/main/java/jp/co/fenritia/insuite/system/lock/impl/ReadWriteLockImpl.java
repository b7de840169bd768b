/*
 * Implements a named read/write lock shared across sessions through TBL_HBK_LOCK, with one row per
 * key. Each acquire or release opens a connection with auto-commit off and reads the key's row
 * with SELECT ... FOR UPDATE, inserting a default row when none exists. It then changes the reader
 * and writer counters in an Info and updates or deletes the row, and the commit also releases the
 * row lock. lock, unlock and update retry serialization failures up to a fixed number of tries and
 * turn other SQL errors into DatabaseBusyException. Rows whose LAST_UPDATE is older than the
 * timeout count as free, and the read/write mode is kept on the instance, so unlock must run in
 * the same mode as the lock it releases.
 */
package jp.co.fenritia.insuite.system.lock.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.fenritia.insuite.common.exception.DatabaseBusyException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HbkTables;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.lock.NamedLock;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DBConnectionProvider;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.HibikiDBConnectionProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 読み取りロック、書き込みロックを実装したクラス
 *
 * 有効期間設定可能なリードライトロック。<br>
 * 有効期間が切れたロックは、取得されてないものとして処理される<br>
 */
public class ReadWriteLockImpl implements ReadWriteLock, NamedLock {

    private static Log log = LogFactory.getLog(ReadWriteLockImpl.class);

    /**
     * Key of the TBL_HBK_LOCK row this lock works on, set by setName or prepare and passed to
     * every getInfo call.
     */
    private String name;
    
    // true:読み取り false:書き込み
    private boolean readOnly = false;
    
    //有効期限(非アクティブ期間)
    private long timeout = 180 * 1000; 
    
    private final long wait = 100;
    
    //ロック試行回数
    private final long limit = 1000;
    
    /**
     * ロック用データクラス
     */
    static class Info {
        /**
         * Flag values written to the integer PREFER_WRITER and WRITING columns.
         */
        public static final int TRUE = 1;
        public static final int FALSE = 0;
        
        /**
         * A new Info is the state of a free lock: no readers, no waiting or finished writers, not
         * writing, writers preferred. It is inserted for absent keys and returned for expired
         * rows.
         */
        Info(String key) {
            this.key = key;
        }
        // ロックキー
        public String key = "";
        // 読み取りロック保持数。0: 書き込みロック可能になる
        public int readingReaders = 0;
        // 書き込み待ちロック保持数。0: 読み取りロック可能になる
        public int waitingWriters = 0;
        // 書き込みロックの優先。 -> TRUE: 読み取りロックが増えない。
        public int preferWriter = TRUE;
        // 書き込みロック保持中。-> TRUE: 書き込みロックと読み取りロックは共に取得不可
        public int writing = FALSE;
        // 書き込み終了後カウンター。waitingWritersと相まって順序を保証する。
        public int finishedWriters = 0;
    }
    
    /**
     * Source of connections; each attempt takes a fresh connection and closes it before returning.
     */
    private final DBConnectionProvider provider;
    
    /** ロック取得時間 */
    private long locked;
    
    /**
     * コンストラクタ
     */
    public ReadWriteLockImpl() {
    	this.provider = new HibikiDBConnectionProvider(Application.getHibikiApplication());
    }
    
    /**
     * readLock and writeLock both return this same instance after switching its mode, so whichever
     * was called last decides what lock and unlock do.
     */
    @Override
    public Lock readLock() {
        setReadOnly(true);
        return this;
    }
    
    @Override
    public Lock writeLock() {
        setReadOnly(false);
        return this;
    }
    
    @Override
    public void setName(final String key) {
        name = key;
    }
    
    /**
     * 読み取りロックであるかを設定
     *
     * @param bReadOnly true: 読み取りロック
     */
    private void setReadOnly(final boolean bReadOnly) {
        readOnly = bReadOnly;
    }
    
    @Override
    public void prepare(final String key, final boolean bReadOnly, final long lock_time) {
        name = key;
        readOnly = bReadOnly;
        // lock_time is in seconds; 60 gives a timeout of 60000 ms, which select_db compares with
        // the age of LAST_UPDATE.
        timeout = lock_time * 1000;
    }
    
    @Override
    public void lock() throws InterruptedException {
        // lock(false) waits until the lock is free, so false only comes back when every try ended
        // in a serialization error, and that is reported as DatabaseBusyException.
        if (!lock(false)) {
            throw new DatabaseBusyException();
        }
    }
    
    @Override
    public boolean tryLock() throws InterruptedException {
        // Returns false at once when the lock is held in a conflicting way; a blocked writer
        // returns before its waiting count is ever saved.
        return lock(true);
    }
    
    /**
     * ロックの取得
     *
     * @param bNowait ロックを取得に失敗したら即座に返る
     * @return boolean true:ロックを取得できた
     * @throws InterruptedException スレッドの中断を検知
     */
    private boolean lock(final boolean bNowait) throws InterruptedException {
        boolean locked = false;
        long start = System.currentTimeMillis();
        
        int count = 0;
        // Each pass runs one complete begin attempt. A DatabaseSerializeException loops for
        // another try, up to limit (1000) passes, while any other SQLException ends the attempt at
        // once.
        while (count < limit) {
            try {
                if (readOnly) {
                    locked = beginRead(bNowait);
                } else {
                    locked = beginWrite(bNowait);
                }
                break;
            } catch (DatabaseSerializeException deadlock) {
                // シリアライズエラーは再試行する
            } catch (SQLException ex) {
                throw new DatabaseBusyException(ex);
            }
            count++;
        }
        
        if (log.isTraceEnabled()) {
        	// The locked field is set only here, when trace logging is enabled, and is read only
        	// by the trace message in unlock.
        	this.locked = System.currentTimeMillis();
        	long ms = this.locked - start;
        	String rw = readOnly ? "read" : "write";
        	if (locked)
        		log.trace("obtained " + rw + " lock " + name + " after " + ms + " ms");
        	else
        		log.trace("failed to " + rw + " lock " + name + " after " + ms + " ms");
        }
        
        return locked;
    }
    
    @Override
    public void unlock() throws InterruptedException {
        Connection conn = null;
        long start = System.currentTimeMillis();
        
        int count;
        // Retries a release whose transaction hit a serialization error; count reaching limit
        // means every try failed, and that raises DatabaseBusyException below.
        for (count = 0; count < limit; count++) {
            try {
                conn = getConnection();
                
                if (readOnly) {
                    endRead(conn);
                } else {
                    endWrite(conn);
                }
                // break leaves count below limit, which is how the check after the loop tells
                // success from exhaustion.
                break;
            } catch (SQLException ex) {
                if (isSerializeError(ex, conn)) {
                    safeClose(conn);
                    continue;
                }
                throw new DatabaseBusyException(ex);
            } finally {
                conn = safeClose(conn);
            }
        }
        
        if (count >= limit) {
            throw new DatabaseBusyException();
        }
        
        if (log.isTraceEnabled()) {
        	long ms = System.currentTimeMillis() - start;
        	String rw = readOnly ? "read" : "write";
        	log.trace("unlocked " + rw + " lock " + name + 
        			" after " + ms + " ms, kept for " + (start - locked) + " ms");
        }
    }
    
    @Override
    public void update() throws InterruptedException {
        Connection c = null;
        for (int count = 0; count < limit; count++) {
            try {
                c = getConnection();
                Info info = getInfo(c, name, timeout);
                update_db(c, info, true);
                return;
            } catch (SQLException ex) {
                if (isSerializeError(ex, c)) {
                    safeClose(c);
                    continue;
                }
                throw new DatabaseBusyException(ex);
            } finally {
                c = safeClose(c);
            }
        }
    }
    
    /**
     * Admits a reader unless a writer holds the lock, or writers are preferred and at least one is
     * waiting. On success the reader count is raised and committed, and serialization errors
     * become DatabaseSerializeException so lock retries the whole attempt.
     */
    private boolean beginRead(boolean nowait)
        throws SQLException, InterruptedException {
        Connection c = null;
        try {
            c = getConnection();
            Info info = getInfo(c, name, timeout);
            while (info.writing == Info.TRUE
                    || (info.preferWriter == Info.TRUE && (0 < info.waitingWriters))) {
                if (nowait) {
                    return false;
                }
                // Rolling back before the 500 ms sleep releases the FOR UPDATE row lock; holding
                // it would block the very sessions this reader is waiting on.
                c = safeRollback(c);
                c = safeClose(c);
                Thread.sleep(500);
                c = getConnection();
                info = getInfo(c, name, timeout);
            }
            info.readingReaders++;
            setInfo(c, info);
            return true;
        } catch (SQLException ex) {
            if (isSerializeError(ex, c)) {
                throw new DatabaseSerializeException();
            }
            throw ex;
        } finally {
            c = safeClose(c);
        }
    }
    
    private boolean beginWrite(boolean nowait)
        throws SQLException, InterruptedException {
        Connection c = null;
        boolean raised = false;
        try {
            c = getConnection();
            Info info = getInfo(c, name, timeout);
            // Takes a ticket, and this writer's turn comes when finishedWriters reaches order.
            // With finishedWriters 3 and one writer already waiting, order is 4, so this writer
            // waits until that earlier writer's endWrite raises finishedWriters to 4.
            int order = info.finishedWriters + info.waitingWriters;
            info.waitingWriters++;
            // Waits while anyone writes, any reader holds the lock, or an earlier ticket is still
            // unfinished.
            while (info.writing == Info.TRUE
                    || 0 < info.readingReaders
                    || (0 < info.waitingWriters && info.finishedWriters < order)) {
                if (nowait) {
                    return false;
                }
                // Saves the raised waiting count and commits, releasing the row lock, so new
                // readers see a waiting writer and later writers take later tickets. LAST_UPDATE
                // is left unchanged, so waiting does not extend the row's life.
                update_db(c, info, false);
                // From here on the waiting count is stored in the table, so a failure or interrupt
                // before acquiring must withdraw it in finally.
                raised = true;
                c = safeClose(c);
                Thread.sleep(500);
                c = getConnection();
                info = getInfo(c, name, timeout);
            }
            // The writer leaves the waiting count as it takes the lock; the guard keeps the count
            // from going below zero, for example after an expired row was read back as defaults.
            if (0 < info.waitingWriters) {
                info.waitingWriters--;
            }
            info.writing = Info.TRUE;
            setInfo(c, info);
            // Cleared before returning so finally does not withdraw a writer that already holds
            // the lock.
            raised = false;
            return true;
        } catch (SQLException ex) {
            if (isSerializeError(ex, c)) {
                throw new DatabaseSerializeException();
            }
            throw ex;
        } finally {
            c = safeClose(c);
            if (raised) {
                cancelWaitingWriter();
            }
        }
    }
    
    /**
     * Withdraws a committed waiting writer, passing its turn on like a finished writer.
     */
    private void cancelWaitingWriter() {
        Connection c = null;
        try {
            c = getConnection();
            Info info = getInfo(c, name, timeout);
            if (0 < info.waitingWriters) {
                info.waitingWriters--;
                info.finishedWriters++;
            }
            setInfo(c, info);
        } catch (SQLException ex) {
            // Errors are only logged, because this runs from a finally block where a new exception
            // would replace the one being propagated.
            log.error("failed to withdraw waiting writer " + name, ex);
        } finally {
            c = safeClose(c);
        }
    }
    
    /**
     * Releases one reader and sets preferWriter, so that new readers are held back again while
     * writers wait; setInfo deletes the row once nothing is held or waited for.
     */
    private void endRead(Connection conn) throws SQLException {
        Info info = getInfo(conn, name, timeout);
        if (0 < info.readingReaders) {
            info.readingReaders--;
        }
        info.preferWriter = Info.TRUE;
        setInfo(conn, info);
    }
    
    /**
     * Clearing preferWriter lets readers in even while writers wait, so reads and writes take
     * turns. Raising finishedWriters hands the lock to the next ticket in beginWrite.
     */
    private void endWrite(Connection conn) throws SQLException {
        Info info = getInfo(conn, name, timeout);
        info.writing = Info.FALSE;
        info.preferWriter = Info.FALSE;
        info.finishedWriters++;
        setInfo(conn, info);
    }
    
    private Info getInfo(Connection conn, String key, long timeout)
        throws SQLException {
        final int max_count = 10;
        
        int count = 0;
        Info info = null;
        // If the insert fails, this sleeps 100 ms and selects again, up to 10 tries, then throws
        // DatabaseBusyException. An interrupt during that sleep restores the interrupt status.
        while (info == null && count++ < max_count) {
            // After a successful insert the loop selects again, so the returned Info comes with
            // the FOR UPDATE row lock; that uses one extra try of the ten.
            info = select_db(conn, key, timeout);
            if (info == null) {
                try {
                    insert_db(conn, new Info(key));
                } catch (SQLException ex) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        if (info == null) {
            throw new DatabaseBusyException();
        }
        return info;
    }
    
    private void setInfo(Connection conn, Info info) throws SQLException {
        // A row with no readers, no waiting writers and no writer is deleted, so finishedWriters
        // restarts at 0 for the next user of the key. Otherwise the row is updated with a fresh
        // LAST_UPDATE; both paths commit.
        if (info.readingReaders == 0 && info.waitingWriters == 0 && info.writing == Info.FALSE) {
            delete_db(conn, info);
        } else {
            update_db(conn, info, true);
        }
    }
    
    private Info select_db(Connection conn, String key, long timeout)
        throws SQLException {
        //TBL_HBK_LOCK.KEY_NAMEの物理カラム名取得
        String KEY_NAME = HbkTables.getTblHbkLockColumnKeyName(conn);

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT READING_READERS, WAITING_WRITERS, PREFER_WRITER, FINISHED_WRITERS, WRITING, LAST_UPDATE ");
        sql.append("FROM TBL_HBK_LOCK ");
        // FOR UPDATE locks the row until this connection commits or rolls back, so a caller's
        // read-modify-write is not interleaved with another session's.
        sql.append("WHERE " + KEY_NAME + " = ? ");        sql.append("FOR UPDATE");
        
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql.toString());
            st.setString(1, key);
            
            ResultSet rset = null;
            try {
                rset = st.executeQuery();
                if (rset.next()) {
                    Info info = new Info(key);
                    info.readingReaders =
                        rset.getInt("READING_READERS");
                    info.waitingWriters =
                        rset.getInt("WAITING_WRITERS");
                    info.preferWriter =
                        rset.getInt("PREFER_WRITER");
                    info.finishedWriters =
                        rset.getInt("FINISHED_WRITERS");
                    info.writing =
                        rset.getInt("WRITING");
                    long lastupdate =
                        rset.getLong("LAST_UPDATE");
                    // LAST_UPDATE holds epoch milliseconds. With the default 180000 ms timeout, a
                    // row last touched 200000 ms ago counts as a free lock; the stale row stays
                    // until the caller's setInfo overwrites or deletes it.
                    if (timeout < System.currentTimeMillis() - lastupdate) {
                    	info = new Info(info.key);
                    }
                    return info;
                }
                // null tells getInfo that no row exists yet for the key.
                return null;
            } finally {
                rset = safeClose(rset);
            }
        } catch (SQLException ex) {
            // Rolling back before rethrowing releases whatever this transaction had locked.
            safeRollback(conn);
            log.error("failed to query lock " + key, ex);
            throw ex;
        } finally {
            st = safeClose(st);
        }
    }
    
    /**
     * Commits at once so the new row is visible to other sessions; getInfo then selects it again
     * to lock it.
     */
    private void insert_db(Connection conn, Info info) throws SQLException {
        //TBL_HBK_LOCK.KEY_NAMEの物理カラム名取得
        String KEY_NAME = HbkTables.getTblHbkLockColumnKeyName(conn);

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO TBL_HBK_LOCK ");
        sql.append("(" + KEY_NAME
                       + ", READING_READERS, WAITING_WRITERS, PREFER_WRITER, FINISHED_WRITERS, WRITING, LAST_UPDATE) ");
        sql.append("VALUES ");
        sql.append("(?, ?, ? ,?, ?, ?, ?)");

        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql.toString());
            
            int i = 1;
            // keyName
            st.setString(i++, info.key);
            // readingReaders
            st.setInt(i++, info.readingReaders);
            // waitingWriters
            st.setInt(i++, info.waitingWriters);
            // preferWriter
            st.setInt(i++, info.preferWriter);
            // finishedWriters
            st.setInt(i++, info.finishedWriters);
            // writing
            st.setInt(i++, info.writing);
            // LAST_UPDATE
            st.setLong(i++, System.currentTimeMillis());
            st.executeUpdate();
            conn.commit();
        } catch (SQLException ex) {
            safeRollback(conn);
            throw ex;
        } finally {
            st = safeClose(st);
        }
    }
    
    private void update_db(Connection conn, Info info, boolean modifyLastUpdate)
        throws SQLException {
        //TBL_HBK_LOCK.KEY_NAMEの物理カラム名取得
        String KEY_NAME = HbkTables.getTblHbkLockColumnKeyName(conn);

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE TBL_HBK_LOCK ");
        sql.append("SET  ");
        // modifyLastUpdate adds a leading LAST_UPDATE placeholder, and the running index i keeps
        // the later parameters in step whether or not it is present.
        if (modifyLastUpdate) {
            sql.append("LAST_UPDATE = ?, ");
        }
        sql.append("READING_READERS = ?, ");
        sql.append("WAITING_WRITERS = ?, ");
        sql.append("PREFER_WRITER = ?, ");
        sql.append("FINISHED_WRITERS = ?, ");
        sql.append("WRITING = ? ");
        sql.append("WHERE " + KEY_NAME + " = ? ");
        
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql.toString());

            int i = 1;
            if (modifyLastUpdate) {
                // LAST_UPDATE
                st.setLong(i++, System.currentTimeMillis());
            }
            // reading_readers
            st.setInt(i++, info.readingReaders);
            // waiting_writers
            st.setInt(i++, info.waitingWriters);
            // prefer_writer
            st.setInt(i++, info.preferWriter);
            // finished_writers
            st.setInt(i++, info.finishedWriters);
            // writing
            st.setInt(i++, info.writing);
            // key_name
            st.setString(i++, info.key);
            st.executeUpdate();
            // The commit also ends the transaction opened by select_db, releasing its row lock.
            conn.commit();
        } catch (SQLException ex) {
            safeRollback(conn);
            log.error("failed to update lock " + info.key, ex);
            throw ex;
        } finally {
            st = safeClose(st);
        }
    }
    
    private void delete_db(Connection conn, Info info) throws SQLException {
        //TBL_HBK_LOCK.KEY_NAMEの物理カラム名取得
        String KEY_NAME = HbkTables.getTblHbkLockColumnKeyName(conn);

        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(
                        "DELETE FROM TBL_HBK_LOCK "
                            + "WHERE " + KEY_NAME + " = ? ");
            int idx = 1;
            st.setString(idx++, info.key);
            st.executeUpdate();
            // Like update_db, the commit ends the caller's transaction and frees the row lock
            // along with the row.
            conn.commit();
        } catch (SQLException ex) {
            safeRollback(conn);
            log.error("failed to delete lock " + info.key, ex);
            throw ex;
        } finally {
            st = safeClose(st);
        }
    }
    
    private Connection getConnection() throws SQLException {
        Connection c = provider.getDBConnection();
        // Auto-commit is turned off so the row lock taken by SELECT ... FOR UPDATE lasts until the
        // explicit commit or rollback.
        c.setAutoCommit(false);
        return c;
    }
    
    private boolean isSerializeError(final SQLException ex,
                                                    final Connection conn) {
        return DatabaseSessionJDBC.isSerializeError(ex, conn);
    }
    
    /**
     * Marks a serialization failure from beginRead or beginWrite, so lock can retry it while
     * passing other SQL errors on.
     */
    private static class DatabaseSerializeException extends SQLException {
        
        private static final long serialVersionUID = 1L;
        
        DatabaseSerializeException() { super(); }
    }

    /**
     * Rollback errors are only logged, and the connection is returned unchanged so the caller can
     * still close it.
     */
    private Connection safeRollback(Connection conn) {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException ex) {
                log.error(null, ex);
            }
        }
        return conn;
    }
    
    /**
     * Returns null once closed; if close fails the original reference comes back, and callers
     * store whichever is returned.
     */
    private ResultSet safeClose(ResultSet rset) {
        if (rset != null) {
            try {
                rset.close();
                rset = null;
            } catch (SQLException ex) {
                log.error(null, ex);
            }
        }
        return rset;
    }

    private PreparedStatement safeClose(PreparedStatement st) {
        if (st != null) {
            try {
                st.close();
                st = null;
            } catch (SQLException ex) {
                log.error(null, ex);
            }
        }
        return st;
    }
    
    /**
     * Rolls back first so uncommitted changes and row locks are dropped before closing, and
     * returns null when close succeeds.
     */
    private Connection safeClose(Connection conn) {
        if (conn != null) {
            safeRollback(conn);
            try {
                conn.close();
                conn = null;
            } catch (SQLException ex) {
                log.error(null, ex);
            }
        }
        return conn;
    }
    
}
