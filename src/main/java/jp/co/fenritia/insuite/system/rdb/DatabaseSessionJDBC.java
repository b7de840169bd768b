/*
 * Implements a database session over one JDBC connection. The constructor puts the connection into
 * auto-commit mode, beginTransaction turns auto-commit off and records a transaction number and
 * start time, and commit or rollback end the unit of work. Actions queued through
 * getOnCommitActions during a transaction run after a successful commit and are dropped on
 * rollback or close. Static helpers classify the database product from connection metadata or the
 * application, and recognise serialization, duplicate-key and constraint errors.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Database Session used by JDBC
 * inner class in DAO
 *
 */
public class DatabaseSessionJDBC implements DatabaseSession {
    /**
     * May be null; beginTransaction, getAutoCommit, commit, rollback and close check it first, so
     * such a session acts as permanently in auto-commit with nothing to commit.
     */
    private Connection conn = null ;
    /**
     * Start of the current transaction in epoch milliseconds; reset to 0 by commit and rollback,
     * which getBeginTransactionDate treats as no date.
     */
    private long beginTransaction;
    private static Log log = LogFactory.getLog(DatabaseSessionJDBC.class);
    private DBConnectionPoolConfig config = null;

    /**
     * getConnection
     * @return Connection
     */
    public Connection getConnection() {
        return conn;
    }

    /**
     * close
     * 利用者は連続してcloseがcallされるケースがあるので、
     * connection#isCloseで判断処理をプラス
     */
    public void close() throws DAOException {
        // Queued actions are dropped without running, and the flags are reset even if closing the
        // connection then fails.
        onCommit = null;
        inTransaction = false;
        try {
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        }
        catch (SQLException sqle) {
            throw new DAOException(sqle);
        }
    }
    private boolean inTransaction = false;
    /**
     * Shared by all sessions; each beginTransaction takes the next number, used only to tag trace
     * log lines.
     */
    private static int nextTransactionId = 1;
    private int transactionId = 0;

    public void beginTransaction() throws DAOException {
        try {
            if (conn != null) {
            	conn.setAutoCommit(false);
            }
            // Set even with a null conn, so getOnCommitActions still works for a session without a
            // connection.
            inTransaction = true;
            transactionId = nextTransactionId ++;
            if (log.isTraceEnabled()) {
                // The Throwable is logged only to capture the caller's stack, not as an error.
                log.trace(String.format("[%d] begin transaction", transactionId), new Throwable("caller:"));
            }
            beginTransaction = System.currentTimeMillis();
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }
    @Override
    public boolean getAutoCommit() {
        try {
            if (conn == null) {
                // A session without a connection is reported as auto-commit.
                return true;
            }
            return conn.getAutoCommit();
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }
    public void commit() throws DAOException {
        try {
            if (log.isTraceEnabled()) log.trace(String.format("[%d] commit", transactionId));
            if (conn != null) {
                conn.commit();
            }
            // Actions run only once the database commit has succeeded; a failed commit throws
            // first and leaves the queue in place. inTransaction stays true afterwards, so more
            // actions can be queued on this session.
            runOnCommits();
            beginTransaction = 0;
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }
    public void rollback() throws DAOException {
        try {
            if (log.isTraceEnabled()) log.trace(String.format("[%d] rollback", transactionId));
            if (conn != null) {
                conn.rollback();
            }
            // Queued actions are discarded, never run, on rollback.
            onCommit = null;
            beginTransaction = 0;
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    public boolean isSerializeError(SQLException e) {
        return isSerializeError(e,conn);
    }
    /**
     * The product is fetched from metadata on every call; Oracle is matched by vendor error code
     * 8177 and PostgreSQL by SQLSTATE 40001, the standard serialization-failure state; any other
     * product gives false.
     */
    public static boolean isSerializeError(SQLException e,Connection conn) {
        String product = getProduct(conn);
        if (isOracle(product)) {
	        //ORA-08177: can't serialize access for this transaction
	        if (e.getErrorCode() == ISSERIALIZEERROR_ORACLE_ERRORCODE) {
	            return true;
	        }
        } else if (isPostgresql(product)) {
            if (ISSERIALIZEERROR_POSTGRESQL_SQLSTATECODE.equals(e.getSQLState()))
                return true;
        }
        return false;
    }
    public boolean isDuplicatePrimaryKeyError(SQLException e) {
        return isDuplicatePrimaryKeyError(e,conn);
    }
    /**
     * Only the message prefix of Oracle's unique-constraint error is checked; the connection is
     * not consulted, and other databases give false.
     */
    public static boolean isDuplicatePrimaryKeyError(SQLException e,Connection conn) {
        String msg = e.getMessage();
        if (msg.startsWith("ORA-00001")) {
            return true;
        }
        return false;
    }
    public static boolean isUniqueConstraintViolatedError(SQLException e) {
        // SQLSTATE class 23 is the standard integrity-constraint-violation class, so foreign-key,
        // not-null and check failures match too, not only unique ones.
        return e.getSQLState().startsWith("23");
    }
    private static final int ISSERIALIZEERROR_ORACLE_ERRORCODE = 8177;
    private static final String ISSERIALIZEERROR_POSTGRESQL_SQLSTATECODE = "40001";

    public static final String ORACLE = "oracle";
    public static final String POSTGRES = "postgres";
    public static final String MYSQL = "mysql";
    public static final String H2 = "h2";

    /**
     * Oracle names become ORACLE and PostgreSQL names become POSTGRES; any other name, such as
     * MySQL or H2, is returned as reported, which the case-insensitive isX(String) checks still
     * match.
     */
    public static String getProduct(Connection conn) {
        try {
            String product = conn.getMetaData().getDatabaseProductName();

            if (isOracle(product)) {
                return ORACLE;
            }
            else if (isPostgresql(product)) {
                return POSTGRES;
            }
            else {
                return product;
            }
        } catch (SQLException e) {
            throw new DAOException("failed to get database product name", e);
        }
    }
    public static boolean isOracle(Connection conn) {
        return isOracle(getProduct(conn));
    }
    public static boolean isPostgresql(Connection conn) {
        return isPostgresql(getProduct(conn));
    }
    public static boolean isMysql(Connection conn) {
        return isMysql(getProduct(conn));
    }
    public static boolean isH2(Connection conn) {
        return "h2".equalsIgnoreCase(getProduct(conn));
    }

    public static boolean isOracle(String dbProductName) {
        return "oracle".equalsIgnoreCase(dbProductName);
    }
    public static boolean isPostgresql(String dbProductName) {
        // Accepts both the driver's reported name and the POSTGRES constant that getProduct
        // substitutes.
        return "postgresql".equalsIgnoreCase(dbProductName)
                || "postgres".equalsIgnoreCase(dbProductName);
    }
    public static boolean isMysql(String dbProductName) {
        return "mysql".equalsIgnoreCase(dbProductName);
    }
    public static boolean isH2(String dbProductName) {
        return "h2".equalsIgnoreCase(dbProductName);
    }
    
    public static boolean isOracle() throws SQLException {
    	// Checks the application-wide database product rather than a given connection.
    	return isOracle(Application.getHibikiApplication().getDatabaseProductName());
    }

    public static boolean isMysql() throws SQLException {
    	return isMysql(Application.getHibikiApplication().getDatabaseProductName());
    }

    public static boolean isH2() throws SQLException {
    	return isH2(Application.getHibikiApplication().getDatabaseProductName());
    }

    public DatabaseSessionJDBC(Connection conn, DBConnectionPoolConfig config) {
        this.conn = conn;
        this.config = config;
        // Every session starts in auto-commit mode; a SQLException here is swallowed, so a session
        // can still be built on a connection that refused the change.
        try {
            if (conn != null) {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
        }
    }
    @Deprecated
    public DatabaseSessionJDBC(Connection conn) {
        this.conn = conn;
        try {
            if (conn != null) {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
        }
    }
    public String getTypeString(String type) throws DAOException {
        try {
            // Uses the raw product name from metadata, not getProduct's normalised one; a null
            // conn ends in the catch as a DAOException.
            return TableDefinition.getColumnTypeString(conn.getMetaData().getDatabaseProductName(), type);
        } catch (Exception e) {
            log.fatal("failed to get type String for "+type,e);
            throw new DAOException(e);
        }
    }

    @Override
    public DBConnectionPoolConfig getPoolConfig() {
        return this.config;
    }

    private List<Runnable> onCommit;

    @Override
    public Collection<Runnable> getOnCommitActions() {
        // Actions can only be queued after beginTransaction, since auto-commit mode has no later
        // commit to run them.
        if (!inTransaction) {
            throw new IllegalStateException("cannot set on commit actions, because the session is in auto-commit mode!");
        }
        // Created lazily and returned live so callers add to it directly; commit, rollback and
        // close each clear it.
        if (onCommit == null) {
            onCommit = new ArrayList<>();
        }
        if (log.isTraceEnabled()) log.trace(String.format("[%d] getOnCommitActions, currently %s", transactionId, onCommit));
        return onCommit;
    }
    private void runOnCommits() {
        if (onCommit == null) {
            return;
        }
        // Each action runs in its own try, so a failing one is logged and the rest still run; no
        // failure reaches the caller of commit.
        for (Runnable action : onCommit) {
            try {
                if (log.isTraceEnabled()) log.trace(String.format("[%d] run commit action %s", transactionId, action));
                action.run();
            } catch (Exception e) {
            log.fatal("[ " + transactionId + "] onCommit action " + action.getClass().getName() + " failed!",e);
            }
        }
        // Cleared after running so this transaction's actions never run again on a later commit.
        onCommit = null;
    }

    @Override
    public Date getBeginTransactionDate() {
        // After commit or rollback the start time is 0, so null comes back until the next
        // beginTransaction.
        if (inTransaction && beginTransaction > 0) {
            return new Date(beginTransaction);
        } else {
            return null;
        }
    }
}
