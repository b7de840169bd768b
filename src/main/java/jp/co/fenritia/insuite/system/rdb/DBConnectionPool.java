/*
 * Wraps a commons-dbcp data source over a commons-pool GenericObjectPool. initInstance builds the
 * pool, its connection factory and the PoolingDataSource from a DBConnectionPoolConfig, and
 * getConnection then borrows from that data source. When tracing is on, each connection is wrapped
 * in a TraceableConnection. The protected add and remove methods keep a shared set and a
 * per-thread set of such borrowed connections, both under this instance's monitor. Those sets feed
 * getStatus and the stack-trace dumps logged when a borrow fails or a thread's holdings are
 * dumped.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import oracle.jdbc.driver.OracleConnection;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * DBConnection Pool
 *
 */
public class DBConnectionPool {
	static Log log = LogFactory.getLog(DBConnectionPool.class);

    private String mDriverClass = null;
    /**
     * Set only by initInstance, which is the only way to create an instance since the constructor
     * is private.
     */
    private PoolingDataSource mDataSource = null;
    private GenericObjectPool pool = null;
    private String jdbcUrl = null;
    /**
     * Row prefetch forced on Oracle connections in getConnection; null or a non-positive value
     * leaves the driver's own setting untouched.
     */
    private Integer defaultRowPrefetch = null;
    /**
     * Every TraceableConnection currently registered as borrowed, across all threads; every read
     * or write of it here happens while holding this instance's monitor.
     */
    private final Set<TraceableConnection> borrowedConnectionSet = new HashSet<TraceableConnection>();
    /**
     * Decides whether getConnection wraps connections and whether getStatus and the dumps report
     * borrowings; copied from the config in initInstance and changeable afterwards through the
     * setter.
     */
    private boolean useTraceableConnection = false;
    public GenericObjectPool getPoolObject()
    {
    	return pool;
    }
    public String getJDBCUrl()
    {
    	return jdbcUrl;
    }

    public boolean isUseTraceableConnection() {
        return useTraceableConnection;
    }

    public void setUseTraceableConnection(boolean useTraceableConnection) {
        this.useTraceableConnection = useTraceableConnection;
    }
    
    public String getDriverClassName() {
    	return mDriverClass;
    }


    /**
     * Database Connection.
     */
    public Connection getConnection() throws SQLException {
        try {
            // With WHEN_EXHAUSTED_BLOCK the borrow waits up to the configured max wait when every
            // connection is active.
            Connection conn = mDataSource.getConnection() ;
            // DefaultRowPrefetchチューニング
            if (defaultRowPrefetch != null && defaultRowPrefetch > 0 && DatabaseSessionJDBC.isOracle(conn)) {
	            // This works because initInstance allows access to the underlying connection; the
	            // isOracle check before it is what makes the cast to the driver's connection type
	            // valid.
	            OracleConnection oracleConn = (OracleConnection)((DelegatingConnection)conn).getInnermostDelegate();
	        	// The prefetch is changed only when it differs, so a pooled connection that
	        	// already carries the value is neither reset nor logged again.
	        	if (oracleConn.getDefaultRowPrefetch() != defaultRowPrefetch) {
		        	oracleConn.setDefaultRowPrefetch(defaultRowPrefetch);
		            if (log.isInfoEnabled()) log.info("DBConnection using defaultRowPrefetch:" + defaultRowPrefetch);
	        	}
            }
            if (! this.useTraceableConnection) {
                return conn;
            }
            else {
                // Wraps the borrowed connection and passes this pool along with it.
                return new TraceableConnection(conn, this);
            }
        }
        catch (SQLException e) {
            if (! this.useTraceableConnection) {
                throw e;
            } else if (e.getCause() != null && e.getCause() instanceof NoSuchElementException) {
                // The monitor keeps add and remove from changing the set while it is iterated.
                synchronized(this) {
                    dumpTraceableConnections(borrowedConnectionSet);
                }
                throw e;
            } else {
                throw e;
            }
        }
    }

    /**
     * Get DBCP status
     * @param name DBCP name
     * @return DBCP status
     */
    public DBCPStatus getStatus(String name) throws ConcurrentModificationException{
        DBCPStatus status = new DBCPStatus();
        status.setDbcpName(name);
        status.setJdbcUrl(getJDBCUrl());
        // maxActive is the dbcp_num passed as the pool's size when it was built.
        status.setMaxConnections(pool.getMaxActive());
        // The active count is read once so the pooled total (active plus idle) and the active
        // figure agree; the idle count is a separate read, so the result is a snapshot only.
        int act = pool.getNumActive();
        status.setNumPooledConnections( act + pool.getNumIdle());
        status.setNumActiveConnections(act);
        if (this.useTraceableConnection) {
            // Iterating under the monitor stops add and remove from modifying the set mid-loop,
            // which would throw ConcurrentModificationException.
            synchronized(this) {
                for (TraceableConnection conn : borrowedConnectionSet) {
                    DBCPStatus.Connection connStatus = new DBCPStatus.Connection();
                    connStatus.setStackTrace(conn.getStackTrace());
                    connStatus.setBorrowDate(conn.getGeneratedDate());
                    connStatus.setRequestAccount(conn.getRequestAccount());
                    connStatus.setRequestedURI(conn.getRequestedURI());
                    connStatus.setLastSQL(conn.getLastSQL());
                    status.getBorrowedConnections().add(connStatus);
                }
            }
            // Sorted after the lock is released, by the natural order of DBCPStatus.Connection.
            Collections.sort(status.getBorrowedConnections());
        }
        return status;
    }

    /**
     * Constructor.
     */
    private  DBConnectionPool() {
    }

    /**
     * Create DBPool. * @return instance of DBPool
     */
    public static DBConnectionPool initInstance(DBConnectionPoolConfig conf)
            throws ClassNotFoundException{

        DBConnectionPool dbcp = null;

        String dbcp_driver = conf.getDriverClass();
        String dbcp_url = conf.getUrl();
        String dbcp_user = conf.getUser();
        String dbcp_pass = conf.getPassword();
        int dbcp_num = conf.getNumConnections();
        String dbcp_ping = conf.getPingSQL();

        long dbcpMaxWait = conf.getMaxWait();
        int dbcpMaxIdle = conf.getMaxIdle();
        int dbcpMinIdle = conf.getMinIdle();
        int numTestsPerEvictionRun = conf.getNumTestsPerEvictionRun();
        boolean testOnBorrow = conf.isTestOnBorrow();
        boolean testOnReturn = conf.isTestOnReturn();
        boolean testWhileIdle = conf.isTestWhileIdle();
        long minEvictableIdleTimeMillis = conf.getMinEvictableIdleTimeMillis();
        long timeBetweenEvictionRunsMillis = conf.getTimeBetweenEvictionRunsMillis();

        // A non-positive interval disables GenericObjectPool's evictor, which is also what
        // maintains minIdle. For example, interval 0 with minIdle 2 becomes 30000 ms, while
        // interval 0 with minIdle 0 stays 0.
        if (timeBetweenEvictionRunsMillis <= 0 && dbcpMinIdle > 0) {
            //有効なコネクションを維持する場合は自動で有効度チェックを実施する間隔を30秒とする
            timeBetweenEvictionRunsMillis = 30000;
        }

        // Driver Name & URL
        Class.forName(dbcp_driver);

        // Create Pool
        GenericObjectPool pool = new GenericObjectPool(
                null,
                dbcp_num,
                GenericObjectPool.WHEN_EXHAUSTED_BLOCK,
                dbcpMaxWait,
                dbcpMaxIdle,
                dbcpMinIdle,
                testOnBorrow,
                testOnReturn,
                timeBetweenEvictionRunsMillis,
                numTestsPerEvictionRun,
                minEvictableIdleTimeMillis,
                testWhileIdle);

        // Create Connection
        ConnectionFactory conFactory = new DriverManagerConnectionFactory(
                dbcp_url, dbcp_user, dbcp_pass);

        // Building the PoolableConnectionFactory registers it as the pool's object factory, which
        // is why the pool was created with a null factory; the arguments after the pool are no
        // statement pool, no validation query yet, read-only false and auto-commit true.
        PoolableConnectionFactory poolableConnectionFactory =
            new PoolableConnectionFactory(conFactory,
                    pool, null, null, false, true);


        // Without a ping query connections cannot be validated, so every test flag from the config
        // is switched off whatever its value.
        if (StringUtils.isNotBlank(dbcp_ping)) {
            poolableConnectionFactory.setValidationQuery(dbcp_ping);
        } else {
            pool.setTestOnBorrow(false);
            pool.setTestOnReturn(false);
            pool.setTestWhileIdle(false);
        }

        PoolingDataSource dataSource =
            new PoolingDataSource(pool);

        if (dataSource != null) {
            dbcp = new DBConnectionPool();
            dbcp.mDriverClass = dbcp_driver;
            dbcp.mDataSource = dataSource;
            dbcp.pool = pool;
            dbcp.jdbcUrl = dbcp_url;
            dbcp.useTraceableConnection = conf.isUseTraceableConnection();
            dbcp.defaultRowPrefetch = conf.getDefaultRowPrefetch();

            // getConnection relies on this to reach the driver connection through
            // getInnermostDelegate.
            dataSource.setAccessToUnderlyingConnectionAllowed(true);
        }

        // A driver class that cannot be loaded throws ClassNotFoundException from Class.forName
        // before any pool is built.
        return dbcp;
    }

    /**
     * Removes from the shared set and from the calling thread's set, so the per-thread set only
     * empties when removal happens on the thread that added the connection.
     */
    protected synchronized void removeFromBorrowedConnectionList(TraceableConnection conn) {
        borrowedConnectionSet.remove(conn);
        borrowedConnectionSetLocal.get().remove(conn);
    }

    /**
     * The shared set needs the monitor; the per-thread set is updated in the same step.
     */
    protected synchronized void addBorrowedConnectionList(TraceableConnection conn) {
        borrowedConnectionSet.add(conn);
        borrowedConnectionSetLocal.get().add(conn);
    }

    /**
     * スレッドごとの貸出中コネクション。
     */
    private static ThreadLocal<Set<TraceableConnection>> borrowedConnectionSetLocal
        = new ThreadLocal<Set<TraceableConnection>>() {
            // Each thread starts with its own empty set; the ThreadLocal is static, so a thread's
            // set collects borrowings from every pool instance.
            protected Set<TraceableConnection> initialValue() {
                return new HashSet<TraceableConnection>();
            }
    };

    /**
     * Does nothing when tracing is off or the current thread holds no tracked connection.
     */
    public void dumpConnectionsByThread() {
        if (!useTraceableConnection) {
            return;
        }
        // Read without the monitor: only the current thread's own set is involved.
        Set<TraceableConnection> localSet = borrowedConnectionSetLocal.get();
        if (localSet.size()>0) {
            dumpTraceableConnections(localSet);
        }
    }

    /**
     * Entries are numbered from 0 in the set's iteration order, which a HashSet does not fix;
     * callers passing the shared set must hold the monitor.
     */
    private void dumpTraceableConnections(Set<TraceableConnection> connset) {
        int c = 0;
        for (Iterator<TraceableConnection> i = connset.iterator();i.hasNext();) {
            TraceableConnection conn = i.next();
            log.info("BorrowedConnectionList[" + (c++) + "]");
            conn.dumpStackTrace(log);
        }
    }

    public String toString()
    {
    	// Never returns null.
    	if (jdbcUrl != null) return jdbcUrl;
    	return "";
    }
}
