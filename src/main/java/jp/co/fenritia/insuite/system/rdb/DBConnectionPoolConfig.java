package jp.co.fenritia.insuite.system.rdb;

/**
 * Settings of one database connection pool, read from a {@code <database name="...">} element of
 * hibiki.xml (each child element sets the property of the same name). Unset properties keep the
 * defaults below, which are those of commons-pool's GenericObjectPool except maxWait (30 s instead
 * of waiting forever) and testOnBorrow (on; DBConnectionPool switches every test off when no
 * pingSQL is given).
 */
public class DBConnectionPoolConfig {

    /** JDBC driver class name. */
    private String driverClass;
    /** JDBC URL. */
    private String url;
    private String user;
    private String password;
    /** Validation query; blank disables every connection test. */
    private String pingSQL;

    /** Maximum number of active connections. */
    private int numConnections = 8;
    /** Milliseconds to wait for a free connection when the pool is exhausted (negative = forever). */
    private long maxWait = 30000L;
    private int maxIdle = 8;
    private int minIdle = 0;
    private int numTestsPerEvictionRun = 3;
    private boolean testOnBorrow = true;
    private boolean testOnReturn = false;
    private boolean testWhileIdle = false;
    private long minEvictableIdleTimeMillis = 1800000L;
    /** Non-positive disables the evictor (DBConnectionPool uses 30 s when minIdle is positive). */
    private long timeBetweenEvictionRunsMillis = -1L;

    /** Wraps connections in TraceableConnection to track who borrowed them. */
    private boolean useTraceableConnection = false;
    /** Oracle only: default row prefetch; null leaves the driver's value. */
    private Integer defaultRowPrefetch;
    /** Milliseconds after which a query is logged as slow; null keeps the runner's default. */
    private Integer queryWarningTimelimit;

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPingSQL() {
        return pingSQL;
    }

    public void setPingSQL(String pingSQL) {
        this.pingSQL = pingSQL;
    }

    public int getNumConnections() {
        return numConnections;
    }

    public void setNumConnections(int numConnections) {
        this.numConnections = numConnections;
    }

    public long getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    public int getNumTestsPerEvictionRun() {
        return numTestsPerEvictionRun;
    }

    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
        this.numTestsPerEvictionRun = numTestsPerEvictionRun;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public boolean isTestOnReturn() {
        return testOnReturn;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public long getMinEvictableIdleTimeMillis() {
        return minEvictableIdleTimeMillis;
    }

    public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
        this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
    }

    public long getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }

    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    }

    public boolean isUseTraceableConnection() {
        return useTraceableConnection;
    }

    public void setUseTraceableConnection(boolean useTraceableConnection) {
        this.useTraceableConnection = useTraceableConnection;
    }

    public Integer getDefaultRowPrefetch() {
        return defaultRowPrefetch;
    }

    public void setDefaultRowPrefetch(Integer defaultRowPrefetch) {
        this.defaultRowPrefetch = defaultRowPrefetch;
    }

    public Integer getQueryWarningTimelimit() {
        return queryWarningTimelimit;
    }

    public void setQueryWarningTimelimit(Integer queryWarningTimelimit) {
        this.queryWarningTimelimit = queryWarningTimelimit;
    }
}
