/*
 * Models a user session as a row in TBL_HBK_SESSION plus a directory on disk that holds attribute
 * objects and temporary files. createNewSession takes an id from a sequence, creates the
 * directory, writes the row and clears leftovers; loadSession and getExistingStandardSession
 * rebuild an instance from a row. updateDatabase inserts or updates the row, and delete clears the
 * files and then the row. The stored session key carries the style bits after a dash. lock holds a
 * row lock on its own connection until unlock rolls it back; removeAllTemporaryFiles takes that
 * lock, and removeAllAttributes releases it.
 */
package jp.co.fenritia.insuite.common.session;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.DatabaseBusyException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.crypt.MD5Crypt;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Session {

    private static Log log = LogFactory.getLog(Session.class);

    // Session lifetime for default (sec).
    public static final int DEFAULT_LIFETIME = 12 * 60 * 60;

    // Sequential number for session id.
    public static final String SEQ_SESSION = "session_id";

    // Session ID
    private int sessionId;

    // Session base directory
    private String baseDir;

    // Session key
    private String sessionKey;

    // Owner's account ID
    private int owner;

    // Preferred locale
    private Locale locale;

    // Preferred time zone
    private TimeZone timeZone;

    // Session expire date
    private String expDateString;
    /**
     * Each date is kept both as a Date and as its serialized string. Rows read from the database
     * fill only the string, and the getter parses it on first use.
     */
    private Date expDate;

    // Session register date
    private String regDateString;
    private Date regDate;

    // Session update date
    private String updDateString;
    private Date updDate;

    // Sessionレコードにて保持する表示関係の設定値
    private int style = STYLE_FIXED;
    // 表示項目/メニュー関連
    // 固定品目
    public static final int STYLE_FIXED = 0x00;
    // ショートカットメニュー
    public static final int STYLE_SHORTCUT = 0x01;
    // 新・標準メニュー
    public static final int STYLE_AQUA = 0x02;
    //下位4ビット(0xF)を表示項目/メニュー関連の設定ビットとする。
    //上位4ビットは未使用のままとする。

    // フォント
    public static final int FONT_VARIABLE = 0x10;
    //0x10はフォントの設定ビット。OFFなら固定、ONなら可変。

    protected void clearThreadLocalValues() {
    }

    /**
     * Empty here, like clearThreadLocalValues; a subclass can override either one.
     */
    protected void joinBackgroundThreads() {
    }

    // /////////////////////
    // Getter / Setter
    // /////////////////////
    public String getBaseDirectory() {
        return baseDir;
    }

    public void setBaseDirectory(final String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Parses the stored string lazily and caches the Date, so later changes to expDateString alone
     * are not seen once this has run.
     */
    public Date getExpDate() {
        if (expDate == null) {
            expDate = DateUtil.parseDateString(expDateString);
        }
        return expDate;
    }

    /**
     * Updates the Date and its string together, because updateDatabase writes only the string
     * form.
     */
    public void setExpDate(final Date expDate) {
        this.expDate = expDate;
        expDateString = DateUtil.serializeDate(expDate);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(final Locale locale) {
        this.locale = locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(final TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(final int owner) {
        this.owner = owner;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(final int sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(final String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public Date getRegDate() {
        if (regDate == null) {
            regDate = DateUtil.parseDateString(regDateString);
        }
        return regDate;
    }

    public void setRegDate(final Date regDate) {
        this.regDate = regDate;
        regDateString = DateUtil.serializeDate(regDate);
    }

    public Date getUpdDate() {
        if (updDate == null) {
            updDate = DateUtil.parseDateString(updDateString);
        }
        return updDate;
    }

    public void setUpdDate(final Date updDate) {
        this.updDate = updDate;
        updDateString = DateUtil.serializeDate(updDate);
    }

    /**
     * The expiry is counted from the update date, not from now, so getUpdDate must be non-null. A
     * value out of range only logs a warning and is still applied. DEFAULT_LIFETIME, 43200 s,
     * becomes 43,200,000 ms, so the session expires 12 hours after its update date; anything above
     * Integer.MAX_VALUE ms, about 24.8 days, logs the warning.
     */
    public void setLifetime(final int sec) {
        final long millis = 1000L * sec;
        if (millis <= 0 || millis > Integer.MAX_VALUE) {
            log.warn("session life-time value is not valid. please check setting default value in default.xml file. (setting value: " + sec + "(second))");
        }
        expDate = new Date(getUpdDate().getTime() + millis);
        expDateString = DateUtil.serializeDate(expDate);
    }

    // sessionKeyにstyleを付加した文字列をDBに格納する。
    private String packSessionKey() {
        // The style is appended in decimal: key "aB3dE5fG" with style 0x12 is stored as
        // "aB3dE5fG-18".
        return sessionKey + "-" + String.valueOf(style);
    }

    /**
     * Splits at the last dash, so a dash inside the key survives. With no dash, tmpStyle stays
     * null, parseInt throws NumberFormatException, and the style keeps its default.
     */
    private void unpackSessionKey(final String dbSessionKey) {
        String tmpKey = dbSessionKey;
        String tmpStyle = null;
        final int idx = dbSessionKey.lastIndexOf("-");
        if (idx != -1) {
            tmpKey = dbSessionKey.substring(0, idx);
            tmpStyle = dbSessionKey.substring(idx + 1);
        }
        setSessionKey(tmpKey);

        try {
            setStyle(Integer.parseInt(tmpStyle));
        } catch (final NumberFormatException e) {
            // Do nothing
        }
    }

    /**
     * update db record.
     */
    public void updateDatabase() throws SQLException, InterruptedException {
        // When retry is false the loop exits at once, tries is not advanced, and nothing is
        // thrown. On repeated serialization errors the check runs with tries 0..50, so there are
        // at most 51 attempts; the 51st failure leaves tries at 51, which raises
        // DatabaseBusyException.
        int tries = 0;
        boolean retry = false;
        do {
            retry = false;

            // Each attempt gets its own connection, which the finally block closes.
            final Connection conn = Application.getHibikiApplication().getDBConnection();
            try {
                // Auto-commit is off so the FOR UPDATE lock lasts until commit or rollback and
                // covers both the probe and the write.
                conn.setAutoCommit(false);

                boolean upd = false;
                // Locks an existing row so concurrent writers of the same session queue up. If no
                // row comes back, the INSERT branch is taken.
                String sql = "SELECT 'x' FROM TBL_HBK_SESSION WHERE SESSION_ID=? FOR UPDATE";
                PreparedStatement st = conn.prepareStatement(sql);
                st.setInt(1, sessionId);
                ResultSet rset = st.executeQuery();
                if (rset.next()) {
                    upd = true;
                }
                rset.close();
                st.close();

                // Both statements list the columns in the same order, with SESSION_ID last, so the
                // same eleven parameter bindings below serve either branch.
                if (upd) {
                    sql = "UPDATE TBL_HBK_SESSION SET " +
                            "BASE_DIR=?,SESSION_KEY=?,OWNER_AID=?,LOCALE=?,TIMEZONE=?," +
                            "EXP_DATE=?,UPD_ACCOUNT=?,UPD_DATE=?,REG_ACCOUNT=?,REG_DATE=?," +
                            "DEL_FLAG=0 WHERE SESSION_ID=?";
                }
                else {
                    sql = "INSERT INTO TBL_HBK_SESSION(" +
                            "BASE_DIR,SESSION_KEY,OWNER_AID,LOCALE,TIMEZONE," +
                            "EXP_DATE,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG," +
                            "SESSION_ID) VALUES(?,?,?,?,?,?,?,?,?,?,0,?)";
                }
                st = conn.prepareStatement(sql);
                st.setString(1, baseDir);
                st.setString(2, packSessionKey());
                st.setInt(3, owner);
                // locale and timeZone must be set before this point. A Locale whose toString is
                // empty falls back to the system locale, and then to the literal default if that
                // is also blank.
                String loc = locale.toString();

                // Fall back to the system locale when the session locale is blank.
                if(StringUtils.isBlank(loc)) {
                    loc = Application.getHibikiApplication().getSystemLocale().toString();
                    if(StringUtils.isBlank(loc)) {
                        loc = "ja_JP";
                    }
                    log.error("failed to get session locale for user " + owner + ", assuming " + loc);
                }

                st.setString(4, loc);
                st.setString(5, timeZone.getID());
                st.setString(6, expDateString);
                st.setInt(7, owner);
                st.setString(8, updDateString);
                // The registering account is written as the owner as well, on update as well as
                // insert.
                st.setInt(9, owner);
                st.setString(10, regDateString);
                st.setInt(11, sessionId);
                st.executeUpdate();
                st.close();

                conn.commit();
            } catch (final SQLException e) {
                // Rolling back releases the row lock before the pause, so another writer can
                // finish first.
                conn.rollback();
                if (DatabaseSessionJDBC.isSerializeError(e, conn)) {
                    log.info("Serialization Retry. Attempt: " + tries);
                    retry = true;
                    Thread.sleep(500);
                } else {
                    final StringWriter sw = new StringWriter();
                    final PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    log.error(sw.toString());
                    // Any other SQL failure is logged with its stack trace and rethrown unchecked,
                    // with no retry.
                    throw new RuntimeException(e);
                }
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
        } while (retry && tries++ < 50);
        if (tries > 50) {
            throw new DatabaseBusyException();
        }
    }

    /**
     * Attributes and temporary files go first; if that fails, the row is kept and SessionException
     * code 5 is thrown. Afterwards the id and owner are -1 and the directory is null, so
     * temporary-file and attribute calls on this object throw UnsupportedOperationException.
     */
    public void delete() throws SessionException, SQLException {
        Connection conn;
        try {
            removeAllTemporaryFiles();
            removeAllAttributes();
            conn = null;
        } catch (final Exception e) {
            final String msg = "failed to remove session's attribute";
            log.error(msg, e);
            throw new SessionException(msg, 5);
        }
        try {
            conn = Application.getHibikiApplication().getDBConnection();
            final String sql = "DELETE FROM TBL_HBK_SESSION WHERE SESSION_ID=?";
            PreparedStatement st;
            st = conn.prepareStatement(sql);
            st.setInt(1, sessionId);
            st.executeUpdate();
            st.close();
        }
        finally {
            if (conn != null) {
                conn.close();
            }
        }
        sessionId = -1;
        baseDir = null;
        owner = -1;
    }

    // ////////////////////////////
    // Session search
    // ////////////////////////////

    /**
     * 指定ユーザーの現時点で最も新しい標準セッションを取得します。
     *
     * @param owner_aid オーナーアカウントID
     * @return セッション
     * @throws Exception SessionやAccountの読み込みに問題がある場合に投げられる
     */
    public static Session getExistingStandardSession(final int owner_aid) throws Exception {
        // Matches only rows whose base directory is the account directory plus "/session", the
        // path used by createNewSession(Account). Sessions created in the default sharded
        // directory are not found. The newest row by REG_DATE wins, and null comes back for an
        // unknown account or when no row matches.
        Session session = null;
        final Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(owner_aid);
        if(account == null) {
            return null;
        }
        final String dir = account.getBaseDirectory() + "/session";
        Connection conn = null;
        PreparedStatement st;
        try {
            conn = Application.getHibikiApplication().getDBConnection();
            final String sql = "SELECT session_id, base_dir, session_key, owner_aid, locale, " +
                    "timezone, exp_date, reg_date, upd_date FROM TBL_HBK_SESSION " +
                    "WHERE OWNER_AID=? AND BASE_DIR=? ORDER BY REG_DATE DESC";
            st = conn.prepareStatement(sql);
            st.setInt(1, owner_aid);
            st.setString(2, dir);
            final ResultSet rset = st.executeQuery();
            if (rset.next()) {
                session = loadSessionRecord(rset);
            }
            rset.close();
            st.close();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return session;
    }

    /**
     * Load the existing session.
     *
     * @param sessionId Session ID.
     * @return Session instance, or null if the session is not found
     */
    public static Session loadSession(final int sessionId)
            throws SessionException, SQLException {
        // Returns null when no row has the id; SQL errors propagate after the resources are
        // closed.
        Session session = null;
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rset = null;
        try {
            conn = Application.getHibikiApplication().getDBConnection();
            final String sql = "SELECT session_id, base_dir, session_key, owner_aid, locale, " +
                    "timezone, exp_date, reg_date, upd_date FROM TBL_HBK_SESSION " +
                    "WHERE SESSION_ID=?";
            st = conn.prepareStatement(sql);
            st.setInt(1, sessionId);
            rset = st.executeQuery();
            if (rset.next()) {
                session = loadSessionRecord(rset);
            } else {
                if(log.isTraceEnabled()) {
                    log.trace("Specified sessionId=" + String.valueOf(sessionId) +
                            " is not found on TBL_HBK_SESSION table.");
                }
            }
        } finally {
            if (rset != null) {
                rset.close();
            }
            if (st != null) {
                st.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return session;
    }

    /**
     * Fills fields directly instead of through the setters, so only the date strings are set and
     * the Date fields are parsed later on demand.
     */
    private static Session loadSessionRecord(final ResultSet rset) throws SQLException {
        final Session session = new Session();

        session.sessionId = rset.getInt("SESSION_ID");
        session.baseDir = rset.getString("BASE_DIR");
        session.unpackSessionKey(rset.getString("SESSION_KEY"));
        session.owner = rset.getInt("OWNER_AID");
        final String locale = rset.getString("LOCALE");

        // The limit of 3 keeps underscores inside a variant, so "ja_JP" becomes Locale("ja", "JP")
        // and "ja_JP_JP" gives a three-part locale.
        final String[] loctok = locale.split("_", 3);
        if (loctok.length == 1) {
            session.locale = new Locale(loctok[0]);
        }
        else if (loctok.length == 2) {
            session.locale = new Locale(loctok[0], loctok[1]);
        }
        else if (loctok.length == 3) {
            session.locale = new Locale(loctok[0], loctok[1], loctok[2]);
        }

        // TimeZone returns GMT for an ID it does not recognise.
        session.timeZone = TimeZone.getTimeZone(rset.getString("TIMEZONE"));
        session.expDateString = rset.getString("EXP_DATE");
        session.regDateString = rset.getString("REG_DATE");
        session.updDateString = rset.getString("UPD_DATE");

        return session;
    }

    /**
     * Spreads directories over two levels of 100 buckets. For id 123456, low is 56 and high is
     * 3456 / 100 = 34, so the path is ".../session/34/56/123456".
     */
    private static String getDefaultSessionDirectory(final int sessionId) {
        final int low = sessionId % 100;
        final int high = ( sessionId % 10000 ) / 100;
        return Application.getHibikiApplication().getDataDirectory() +
            "/session/" + StringFormatter.zeroPadding(high, 2) + "/" + StringFormatter.zeroPadding(low, 2) + '/' + String.valueOf(sessionId);
    }

    /**
     * A null dir selects the sharded default. The order matters: setLifetime needs the update
     * date, the row must exist before cleanup, and cleanup clears anything left in a reused
     * directory.
     */
    public static Session createNewSession( final Account ownerAccount, String dir ) throws Exception {
        if( ownerAccount == null ){
            log.error( "cannot create a session for a null Account." );
            return null;
        }
        final Session session = new Session();
        session.sessionId = (int)Application.getHibikiApplication().getNextSequentialNumber( Session.SEQ_SESSION );
        if(dir == null){
            dir = getDefaultSessionDirectory(session.sessionId);
        }

        File sessionDir = new File(dir);
        if(!sessionDir.exists()) {
            sessionDir.mkdirs();
        }
        session.baseDir = dir;
        session.sessionKey = StringUtil.getRandomString(8);
        session.owner = ownerAccount.getId();
        // セッション生成時の言語設定、タイムゾーン設定は作成者要求に依存する。
        // その後に作成者の言語やタイムゾーンが変更されたとしても、作成済みセッションの情報はその
        // 影響を受けない。
        session.locale = ownerAccount.getLocale();
        session.timeZone = ownerAccount.getTimeZone();
        session.regDate = new Date();
        session.regDateString = DateUtil.serializeDate(session.regDate);
        session.updDate = session.regDate;
        session.updDateString = session.regDateString;
        // Relies on updDate being set just above.
        session.setLifetime(DEFAULT_LIFETIME);

        // DBに書き出し
        session.updateDatabase();

        // 古いアトリビューションが残っていれば消す
        session.removeAllAttributes();
        // Runs after removeAllAttributes has released any lock, then takes and releases the row
        // lock itself.
        session.removeAllTemporaryFiles();
        if (log.isInfoEnabled()) {
            log.info("Create new session for accountId=" + String.valueOf(ownerAccount.getId()) +
                    ", sessionId=" + String.valueOf(session.getSessionId()));
        }
        return session;
    }

    /**
     * Create a new session
     *
     * @param account Account of owner account
     * @return A new session object
     * @throws Exception
     */
    public static Session createNewSession(final Account account)
            throws Exception {
        // Uses the same directory that getExistingStandardSession searches.
        if (account == null) {
            log.error("cannot create a session for a null Account.");
            return null;
        }
        return createNewSession(account, account.getBaseDirectory() + "/session");
    }

    /**
     * Non-null exactly while this object holds the row lock. The connection stays open between
     * lock and unlock.
     */
    private Connection connLock = null;

    /**
     * Calling it again while the lock is held does nothing. synchronized keeps threads sharing
     * this object from opening two lock connections. The FOR UPDATE query blocks until other
     * holders of the row release it. On failure the connection is rolled back, closed and cleared,
     * so a later call can try again.
     */
    public synchronized void lock() throws SQLException{
        if (connLock != null) {
            // LOCK済みなら何もしない
            return;
        }
        connLock = Application.getHibikiApplication().getDBConnection();
        try {
            connLock.setAutoCommit(false);
            final String sql = "SELECT SESSION_ID FROM TBL_HBK_SESSION WHERE SESSION_ID=? FOR UPDATE";
            final PreparedStatement st = connLock.prepareStatement(sql);
            st.setInt(1, sessionId);
            final ResultSet rset = st.executeQuery();
            rset.close();
            st.close();
        } catch (final SQLException e) {
            final Connection conn = connLock;
            connLock = null;
            try {
                conn.rollback();
            } finally {
                conn.close();
            }
            throw e;
        }
    }

    /**
     * Rollback rather than commit, because the lock connection only read; ending the transaction
     * frees the row. Does nothing when no lock is held.
     */
    public synchronized void unlock() throws SQLException {
        if(connLock != null) {
            connLock.rollback();
            connLock.close();
            connLock = null;
        }
    }

    // ///////////////////////////////////////////////////
    // Session Attribution management
    // Each session have own directory for storing some
    // attribution data.
    // ///////////////////////////////////////////////////
    String getObjectDirname() {
        // Creates the objects directory if it is absent, so callers can write into the returned
        // path.
        if (baseDir == null) {
            throw new UnsupportedOperationException("no session directory");
        }
        final String dirname = baseDir + "/objects";
        final File dir = new File(dirname);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirname;
    }

    /**
     * Slashes become underscores so every name maps to one flat file: "a/b" maps to
     * "<base>/objects/a_b.obj".
     */
    String getObjectFilename(final String name) {
        final String dirname = getObjectDirname();
        return dirname + "/" + name.replace('/', '_') + ".obj";
    }

    protected void refreshOjectDirectoryEntry() {
        // オブジェクトディレクトリが存在する場合、あえてディレクトリのみ再作成し
        // 作成日時を更新してみる。
        final String dirname = getObjectDirname();
        // The returned File is discarded; the call to getObjectDirname is what recreates the
        // directory if it is missing.
        FileUtil.getSafeFile(dirname + "/.dummy");
    }

    /**
     * One shared instance serves every session; each call passes the session itself.
     */
    private static final SessionAttributesDAO DAO = new SessionAttributesDAO();

    /**
     * Package-private and false by default; while it is false, addCSRFToken returns every URL
     * unchanged.
     */
    boolean hibikiCSRFEnabled;  // use hibiki csrf

    /**
     * Set an attribution to this session.
     *
     * @param name Attribution name
     * @param o Object to be stored
     */
    public void setAttribute(final String name, final Object o)
    {
        // Defaults to async mode.
        setAttribute(name, o, true);
    }

    /**
     * Any DAO failure is logged with name, owner and mode, then rethrown unchecked.
     */
    public void setAttribute(final String name, final Object o, final boolean async)
    {
        try {
            DAO.setAttribute(this, name, o, async);
        } catch (final Exception e) {
            log.error(String.format("Error on set session attribute %s for owner %d with %s mode", name, getOwner(), (async? "async" : "sync")), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Get an attribution from this session.
     *
     * @param name Attribution name
     * @return Stored object
     * @throws Exception
     */
    public Object getAttribute(final String name) throws Exception {
        return DAO.getAttribute(this, name);
    }

    /**
     * Remove an attribution from this session.
     *
     * @param name Attribution name
     * @throws Exception
     */
    public void removeAttribute(final String name) throws Exception {
        if(baseDir == null) {
            throw new UnsupportedOperationException("no session directory");
        }

        DAO.removeAttribute(this, name);
    }

    /**
     * Remove all attributions in this session.
     *
     * @throws Exception
     */
    public void removeAllAttributes() throws Exception{
        // The finally block releases any row lock this object holds, including one a caller took
        // before this call.
        try {
            DAO.removeAllAttributes(this);
        }
        finally {
            unlock();
        }
    }

    // ///////////////////////////////////////////////////
    // Temporary directory and files.
    // Each session have own temporary directory. It will
    // be used for storing temporary files during request
    // processing is running.
    // ///////////////////////////////////////////////////
    /**
     * Get temporary file directory name.
     */
    public String getTemporaryDirname() {
        // Creates the tmp directory on demand, the same way as the objects directory.
        if(baseDir == null) {
            throw new UnsupportedOperationException("no session directory");
        }

        final String dirname = getBaseDirectory() + "/tmp";
        final File dir = new File(dirname);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirname;
    }

    /**
     * Remove all temporary files
     *
     * @throws Exception
     */
    public void removeAllTemporaryFiles() throws Exception {
        // Holds the row lock while deleting. It empties tmp, recursing into subdirectories, but
        // keeps tmp itself.
        if(baseDir == null) {
            throw new UnsupportedOperationException("no session directory");
        }

        lock();
        try {
            final String dirname = getTemporaryDirname();
            final String[] filelist = new File(dirname).list();
            if (filelist != null) {
                for (final String element : filelist) {
                    final String filename = dirname + "/" + element;
                    final File file = new File(filename);
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteDirectory(file);
                    }
                }
            }
        }
        finally {
            unlock();
        }
    }

    /**
     * Depth-first, so each directory is empty by the time it is deleted.
     */
    private void deleteDirectory(final File dir) {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteDirectory(file);
                }
            }
        }
        dir.delete();
    }

    /**
     * Get temporary file object.
     *
     * @param filename File name
     * @return File object
     */
    public File getTemporaryFile(final String filename) {
        return FileUtil.getSafeFile(getTemporaryDirname() + "/" + filename);
    }

    /**
     * Sessionのstyleを取得する。
     *
     * @return style bitsの値
     */
    public int getStyle() {
        return this.style;
    }

    /**
     * Sessionのstyleを設定する。DBへの登録は行わない。
     *
     * @param style 表示項目/メニュー関連の指定。style bitsの値
     */
    public void setStyle(final int style) {
        this.style = style;
    }

    /**
     * 指定されたstyleと合致するsessionなら、trueを返す
     * @param checkStyle 確認するstyle bitsの値
     * @return 合致したらtrue。そうでなければfalse。
     */
    public boolean isSelectedStyle(final int checkStyle) {
        if ((this.style & checkStyle) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Instances come only from the factory methods and FakeSession.
     */
    private Session() {
        // Do nothing
    }

    @Override
    public String toString() {
        return "[Session #" + sessionId +
                " key=" + sessionKey +
                " owner=" + owner +
                " created=" + regDateString +
                " updated=" + updDateString +
                " expires=" + expDateString + "]";
    }

    /**
     * The same id and key always give the same token, so it stays stable for the session's life
     * and changes only with the key. substring(1) drops the first character of the crypt output.
     */
    public String getCSRFToken() {
        // Created from the digest hash of the session ID and the session key,
        // without salt to make the same session ID and session key always
        // getting the same hash.
        return MD5Crypt.crypt(getSessionId() + "-" + getSessionKey(), "", "").substring(1);
    }

    public boolean isHibikiCSRFEnabled() {
        return hibikiCSRFEnabled;
    }

    /**
     * Fragment-only and javascript: URLs, and URLs that already carry the token, are returned as
     * is. "list.do#top" becomes "list.do?csrfToken=T#top", and "list.do?a=1" becomes
     * "list.do?a=1&csrfToken=T". The token goes before any fragment.
     */
    public String addCSRFToken(final String url) {
        if (!hibikiCSRFEnabled || url == null || url.startsWith("#") || url.startsWith("javascript:")) {
            return url;
        }
        final String token = "csrfToken=" + getCSRFToken();
        if (url.contains(token)) {
            return url;
        }
        final int hash = url.indexOf('#');
        final String base = hash < 0 ? url : url.substring(0, hash);
        final String fragment = hash < 0 ? "" : url.substring(hash);
        if (!base.contains("?") && !base.contains("&")) {
            return base + "?" + token + fragment;
        }
        return base + "&" + token + fragment;
    }

    /**
     * The session returned is never written to the database.
     */
    public static FakeSession createFakeSession(final Account account, final String sessionBaseDirectory)
    {
        return new FakeSession(account, sessionBaseDirectory);
    }

    /**
     * Uses the account id as the session id and puts its base directory under the given directory
     * per account. The session key stays null, so its CSRF token is built from "<id>-null".
     */
    private static class FakeSession extends Session {

        private FakeSession(final Account account, final String sessionBaseDirectory) {
            super();

            // All three dates are the epoch, so the expiry is already in the past.
            final Date zeroDate = new Date(0);

            setExpDate(zeroDate);
            setRegDate(zeroDate);
            setUpdDate(zeroDate);

            setOwner(account.getId());
            setSessionId(account.getId());
            setBaseDirectory(String.format("%s/%d", sessionBaseDirectory, account.getId()));

            setLocale(account.getLocale());
            setTimeZone(account.getTimeZone());
        }

    }

}
