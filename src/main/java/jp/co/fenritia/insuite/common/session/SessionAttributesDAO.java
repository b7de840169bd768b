package jp.co.fenritia.insuite.common.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.HashSet;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * セッション属性のDB,ファイルへの保存、DBからの読み込み、ファイルからの読み込みを行うDAO
 *
 */
public class SessionAttributesDAO
{
    /** log */
    private static final Log log = LogFactory.getLog(SessionAttributesDAO.class);

    /** Maximum serialized size (in bytes) of an attribute value stored in the DB */
    private static final int MAX_DB_LENGTH = 2000;

    /**
     * テーブルの存在チェック
     */
    public void init() throws Exception
    {
        final TableDefinition tbl = new TableDefinition ("TBL_HBK_SESSION_ATTR");
        tbl.addColumn("SESSION_ID", "NUMBER(10)", false);
        tbl.addColumn("ATTR_NAME", "VARCHAR2(300)", false);
        // Nullable because a NULL value is the marker that the serialized bytes went to a file
        // instead; getAttributeFromDb follows it there.
        tbl.addColumn("ATTR_VALUE", "RAW(" + MAX_DB_LENGTH + ")", true);
        tbl.setPrimaryKey(new String[] { "SESSION_ID", "ATTR_NAME" });
        TableUtils.requireTable(tbl);
    }

    /** Contains the names of attributes that are configured to be stored in the Database */
    private HashSet<String> useDbAttributeNames = null;
    /**
     * Only meaningful once useDbAttributeNames is non-null; set when the setting lists "*".
     */
    private boolean useDbForAll = false;

    /**
     * @param attrName the attribute name to check against the "hibiki.session.use-db" setting
     * @return <code>true</code> if the attribute value is to be stored 
     *              in the database; <code>false</code> otherwise
     */
    public synchronized boolean useDb(String attrName)
    {
        // The setting is read once per instance and cached; later changes to it are not seen.
        if (useDbAttributeNames != null) {
            return useDbForAll || useDbAttributeNames.contains(attrName);
        }
        // Defaults to "*" (every attribute in the DB) when the setting is absent or cannot be
        // read.
        String names = "*";
        try {
            names = Application.getHibikiApplication().getSystemDefault().getString("hibiki.session.use-db", names);
        } catch (Exception e) {
            log.warn("failed to read setting for 'hibiki.session.use-db'", e);
        }
        useDbAttributeNames = new HashSet<String>();
        for (String n : StringUtils.split(names, ",")) {
            n = StringUtils.stripToEmpty(n);
            // Names listed after "*" are not added; useDbForAll already covers them.
            if ("*".equals(n)) {
                useDbForAll = true;
                return true;
            }
            useDbAttributeNames.add(n);
        }
        return useDbAttributeNames.contains(attrName);
    }

    /**
     * Removes all attributes of a session
     * @param session a session 
     * @throws Exception if any exception occurs while removing attributes
     */
    public void removeAllAttributes(Session session)
            throws Exception
    {
        // Remove DB containing data
        new DatabaseSessionQueryRunner().update("delete from TBL_HBK_SESSION_ATTR where session_id = ? ",
                Integer.valueOf(session.getSessionId()));
        // Remove files on disk
        String dirname = session.getObjectDirname();
        // File.list returns null when the directory does not exist or cannot be read; nothing is
        // then deleted.
        String[] filelist = new File(dirname).list();
        if (filelist != null) {
            for (String element : filelist) {
                String filename = dirname + "/" + element;
                // Same per-path lock used by reads and disk stores, so a pending asynchronous
                // write cannot interleave with the delete.
                ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(filename);
                try {
                    lock.writeLock();
                    lock.lock();
                    File file = new File(filename);
                    if (file.isFile()) {
                        log.debug("delete object file(" + filename + ")");
                        file.delete();
                    }
                } finally {
                    try {
                        lock.unlock();
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                }
            }
        }
    }

    /**
     * Remove a single attribute from the underlying persistent storage (disk or DB)
     */
    public void removeAttribute(Session session, String name) throws InterruptedException, SQLException
    {
        // The store is chosen by the name setting alone, not by where the value actually ended up.
        removeAttribute(session, name, useDb(name));
    }

    private void removeAttribute(Session session, String name, boolean useDb) throws InterruptedException, SQLException
    {
        // Attempt to remove attribute's from the category that it is expected to be located in
        if (useDb) {
            new DatabaseSessionQueryRunner().update(
                    "delete from TBL_HBK_SESSION_ATTR where session_id = ? and attr_name = ?",
                    Integer.valueOf(session.getSessionId()), name);
        } else {
            String filename = session.getObjectFilename(name);
            ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(filename);
            try {
                lock.writeLock();
                lock.lock();
                File f = new File(filename);
                if (f.exists()) {
                    f.delete();
                }
            } finally {
                try {
                    lock.unlock();
                } catch (Exception e) {
                    log.error(null, e);
                }
            }
        }
    }

    /**
     * Retrieves session attributes from either disk or the DB
     * @param session a session for which the value will be retrieved
     * @param name of the attribute
     * @return an attribute value or <code>null</code> if value does not exist
     */
    public Object getAttribute(Session session, String name)
        throws SQLException, InterruptedException, IOException
    {
        return getAttribute(session, name, useDb(name));
    }

    private Object getAttribute(Session session, String name, boolean useDB)
        throws SQLException, InterruptedException, IOException
    {
        if (useDB) {
            return getAttributeFromDb(session, name);
        } else {
            return getAttributeFromFile(session, name);
        }
    }

    /**
     * Missing file and unknown or invalid classes yield null; other I/O errors propagate.
     */
    private Object getAttributeFromFile(Session session, String name)
            throws InterruptedException, IOException
    {
        String filename = session.getObjectFilename(name);
        ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(filename);

        try {
            lock.readLock();
            // Read mode, so concurrent readers of the same file do not block each other but wait
            // for a writer.
            lock.lock();

            FileInputStream fin = null;
            ObjectInputStream oin = null;
            try {
                fin = FileUtil.getSafeInputStream(filename);
                oin = new ObjectInputStream (fin);
                return oin.readObject();
            } catch (ClassNotFoundException e) {
                log.error("'" + filename + "' indicates unknown class object");
                return null;
            } catch (InvalidClassException e) {
                log.error("'" + filename + "' indicates invalid class object");
                return null;
            } finally {
                if (oin != null)
                    oin.close();
                if (fin != null)
                    fin.close();
            }
        }
        catch (FileNotFoundException fnf) {
            // let session manager to handle it
            return null;
        }
        finally {
            try {
                lock.unlock();
            } catch (Exception e) {
                log.warn("failed to unlock session attribute lock " + filename, e);
            }
        }
    }

    private Object getAttributeFromDb(Session session, String name)
        throws SQLException, InterruptedException, IOException
    {
        final int sessionId = session.getSessionId();
        QueryRunner q = new DatabaseSessionQueryRunner();
        Object[] row = q.query(
                "select attr_value from TBL_HBK_SESSION_ATTR where session_id =? and attr_name = ?",
                new ArrayHandler(),
                new Object[] {Integer.valueOf(sessionId), name});
        // No row means the attribute was never stored in the DB.
        if (row == null) return null;
        Object r = row[0];
        // A row with NULL value means setAttribute found the value too long and wrote it to disk.
        if (r == null) {
            return getAttributeFromFile(session, name);
        }
        // read the data
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream((byte[])r));
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            log.error("'" + name + "' indicates unknown class object");
            // As with the file path, a class failure here returns null.
            return null;
        } catch (InvalidClassException e) {
            log.error("'" + name + "' indicates invalid class object");
            return null;
        } finally {
            if (ois != null)
                ois.close();
        }
    }

    /**
     * Stores session attribute to the DB or to disk
     * @param session a session for which the value will be stored
     * @param name of the attribute
     * @param value a value to be stored
     * @param asynch if <code>true</code>, the storage will be done asynchronously
     */
    public void setAttribute(Session session, String name, Object value, boolean asynch) 
        throws IOException, InterruptedException, SQLException
    {
        setAttribute(session, name, value, useDb(name), asynch);
    }

    private void setAttribute(Session session, String name, Object value, boolean useDB, boolean asynch) 
            throws IOException, InterruptedException, SQLException
    {
        final long beginTime = System.currentTimeMillis();
        // Serialized before choosing a store, because the decision depends on the byte length;
        // 2048 is only the initial capacity.
        final ByteArrayOutputStream fout = new ByteArrayOutputStream (2048);
        final ObjectOutputStream oout = new ObjectOutputStream (fout);
        oout.writeObject(value);
        oout.flush();
        final byte[] data = fout.toByteArray();
        boolean storeInDB = useDB;
        // E.g. 2500 serialized bytes exceed 2000, so the value goes to disk even for a DB
        // attribute.
        if (data.length > MAX_DB_LENGTH) {
            storeInDB = false;
        }

        // Only asynch access if we're going to disk
        if (useDB) asynch = false;

        if (! storeInDB) {
            if (useDB) {
                log.info(String.format("cannot store long attribute value %s in the DB (%d bytes), using disk", name, data.length));
                // Setting the row to NULL makes later reads fall back to the file instead of
                // returning older bytes still in the DB.
                updateDB(session.getSessionId(), name, null);
            }
            storeOnDisk(session, name, data, asynch);
        } else {
            updateDB(session.getSessionId(), name, data);
        }
        // Asynchronous stores finish later, so their timing would be meaningless here.
        if (!asynch && log.isTraceEnabled()) {
            log.trace("#setAttribute('" + name + "') took " +
                    String.valueOf(System.currentTimeMillis() - beginTime) +
                    "[ms]");
        }
    }

    private void updateDB(final int sessionId, final String name, byte[] data) throws SQLException
    {
        // Attempt to update first to avoid insert exception if possible
        QueryRunner q = new DatabaseSessionQueryRunner();
        int count = q.update("update TBL_HBK_SESSION_ATTR set attr_value = ? where session_id =? and attr_name = ?",
                new Object[] {data, Integer.valueOf(sessionId), name});
        // No row yet for this session and name.
        if (count == 0) {
            try {
                // A failure here is typically another writer inserting the same primary key first;
                // the update is retried once.
                q.update("insert into TBL_HBK_SESSION_ATTR values (?,?,?)",
                        new Object[] {Integer.valueOf(sessionId), name, data});
            } catch (SQLException e) {
                // The insert failed; retry the update in case the row exists by now
                count = q.update("update TBL_HBK_SESSION_ATTR set attr_value = ? where session_id =? and attr_name = ?",
                        new Object[] {data, Integer.valueOf(sessionId), name});
                if (count == 0) {
                    // Neither the update nor insert worked. throw the error.
                    throw e;
                }
            }
        }
    }

    private void storeOnDisk (Session session, String name, byte[] data, boolean asynch) 
        throws InterruptedException, IOException 
    {
        String filename = session.getObjectFilename(name);
        ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(filename);
        // The write lock is taken on the caller's thread, so a following read or write of the same
        // file waits for the store, even when it runs on another thread.
        lock.writeLock();            // let _storeOnDisk_unlock() unlock.
        lock.lock();
        if (asynch) {
            // Ownership of the held lock passes to the thread; _storeOnDisk_unlock releases it.
            new SetAttributeThread(lock, filename, data).start();
            // releasing of resources has been delegated to the thread
        } else {
            _storeOnDisk_unlock(filename, data, lock);
        }
    }

    /** Saves attributes to disk on a separate thread */ 
    private static class SetAttributeThread extends Thread
    {
        private final ReadWriteLock lock;
        private final String filename;
        private final byte[] data;
        private SetAttributeThread(ReadWriteLock lock, String filename, byte[] data) {
            super();
            this.lock = lock;
            this.filename = filename;
            this.data = data;
        }

        @Override
        public void run() {
            try {
                _storeOnDisk_unlock(filename, data, lock); 
            } catch (Exception e) {
                // Failures of an asynchronous store are only logged; the caller is never told.
                log.warn("failed to set attribute " + filename, e);
            }
        }
    }

    /**
     * Releases the lock in every case, including when opening or writing the file fails.
     */
    private static void _storeOnDisk_unlock(String filename, byte[] data, ReadWriteLock lock) 
                throws IOException {
        try {
            FileOutputStream fout = null;
            try {
                try {
                    fout = new FileOutputStream (filename);
                } catch (FileNotFoundException e) {
                    // Second attempt goes through FileUtil.getSafeFile; if that also throws, the
                    // exception propagates after the lock is released.
                    fout = new FileOutputStream (FileUtil.getSafeFile(filename));
                }
                fout.write(data);
                fout.flush();
            } finally {
                try {
                    if (fout != null) fout.close();
                } catch (IOException ioe) {
                    log.error("Failed to close stream to " + filename, ioe);
                }
            }
        } finally {
            // A null lock is tolerated and simply skipped.
            if (lock != null) try {
                lock.unlock();
            } catch (InterruptedException e) {
                log.warn("failed to unlock session attribute lock " + filename, e);
            }
        }
    }
}
