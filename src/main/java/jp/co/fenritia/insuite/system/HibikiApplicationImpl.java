/*
 * Bootstraps and then serves as the application-wide registry for configuration, database pools,
 * health checks and service components of the Hibiki framework. init must be called once, after
 * construction, with the loaded HibikiProperties and a Seasar2 container: it locates hibiki.xml
 * and the configuration directory, configures log4j, loads hibiki.xml and default.xml, builds the
 * connection pools, sets locale and time zone, starts file watchers and creates the Velocity
 * engine. Most getters either return state that init fills in or fetch components from the S2
 * container, several of them caching the result in a field on first use. terminate stops every
 * daemon thread registered through registerDaemonThread and then shuts down the message queue.
 */
package jp.co.fenritia.insuite.system;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.aggregate.AggregateAccountManager;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.action.NoSessionAction;
import jp.co.fenritia.insuite.common.calendar.Holidays;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.conf.impl.DefaultSettingsWatcher;
import jp.co.fenritia.insuite.common.conf.impl.XmlConfiguration;
import jp.co.fenritia.insuite.common.downloader.ContentType;
import jp.co.fenritia.insuite.common.itsukushima.RedirectToRefrector;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.AuthorityValidator;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.search.ContentMap;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.common.session.SessionManager;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.event.EventBucket;
import jp.co.fenritia.insuite.mq.MessageQueueManager;
import jp.co.fenritia.insuite.plugin.HibikiPluginManager;
import jp.co.fenritia.insuite.plugin.lw.PluginContainer;
import jp.co.fenritia.insuite.schedule.ScheduleFactory;
import jp.co.fenritia.insuite.system.conf.HibikiConfig;
import jp.co.fenritia.insuite.system.conf.SystemConfig;
import jp.co.fenritia.insuite.system.filters.AddOnFilter;
import jp.co.fenritia.insuite.system.lock.LockManager;
import jp.co.fenritia.insuite.system.logging.Log4jWatcher;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.message.impl.SimpleMessageQueue;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaConfig;
import jp.co.fenritia.insuite.system.ping.PingResponder;
import jp.co.fenritia.insuite.system.ping.Pong;
import jp.co.fenritia.insuite.system.ping.responder.DetachFromLBResponder;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPool;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPoolConfig;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.SequentialNumberMap;
import jp.co.fenritia.insuite.system.utils.ResourceUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;
import jp.co.fenritia.insuite.system.utils.XmlCache;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;
import org.seasar.framework.container.S2Container;
import org.w3c.util.UUID;

/**
 * アプリケーション構成要素のクエリインタフェースです。
 *
 */
public class HibikiApplicationImpl implements HibikiApplication {
    /**
     * The log category is the HibikiApplication interface, not this class, so log configuration
     * keyed on the interface name controls this output.
     */
    private static Log log = LogFactory.getLog(HibikiApplication.class);

    private static final String PROP_FILE = "hibiki.properties";

    /**
     * Same object that init receives as hibikiProps; init may overwrite its data, modules and
     * default-settings entries, so later readers see the effective values.
     */
    private Properties prop = null;

    /**
     * Set first in init; every component getter and getServletContext dereference it, so none of
     * them may be called before init.
     */
    private S2Container s2 = null;

    private Properties hibikiBuildProp = null; // Hibikiのビルドに関するPropertyを保持

    private String dataDirectory = null;

    private File confDirectory = null;

    /**
     * Parsed from hibiki.xml in init; initDBConnectionPool, setDefaultStartSessionHandler and
     * getDatabaseSession all read it afterwards.
     */
    private HibikiConfig config = null;

    /**
     * Null until initDBConnectionPool runs in init; keyed by pool name, with "hibikidb" as the
     * default pool used by the no-argument database methods.
     */
    private Map<String, DBConnectionPool> dbcp = null;

    private LockManager lockManager = null;

    private AccountManager accountManager = null;

    private ScheduleFactory scheduleFactory = null;

    private SessionManager sessionManager = null;

    private MessageQueueManager messageQueueManager = null;

    private HibikiVelocityEngine velocityEngine = null;

    private EventBucket eventBucket = null;

    /**
     * Parsed from default.xml in init via loadSystemDefault; locale, time zone, watcher switches,
     * SqlUtil and getInstance all read from it.
     */
    private Configuration systemDefault;

    /**
     * Starts as the JVM default and is replaced in init from the hibiki.system.locale system
     * property or the system.locale default setting.
     */
    private Locale systemLocale = Locale.getDefault();

    /**
     * Starts as the JVM default and is replaced in init from the system.timezone default setting.
     */
    private TimeZone systemTimeZone = TimeZone.getDefault();

    private MenuManager menuManager = null;

    private SideMenuManager sideMenuManager = null;

    /**
     * Filled from system.experimental-feature by loadSystemDefault; stays false if reading that
     * setting throws.
     */
    private boolean enableExperimentalFeature = false;

    private static final String CONF_EXPERIMENTAL_FEATURE = "system.experimental-feature";

    private Holidays holidays = null;

    private Log4jWatcher log4jWatcher;

    private DefaultSettingsWatcher defaultSettingsWatcher;

    /**
     * Hibikiのビルドに関するProperty(hibiki-build.properties)を返します。<br>
     * @return hibiki-build.properties に記述された設定値を返します
     */
    @Override
    public Properties getBuildProp() {
        return hibikiBuildProp;
    }

    @Override
    public void setBuildProp(Properties hibikiBuildProp) {
        this.hibikiBuildProp = hibikiBuildProp;
    }

    @Override
    public Properties getProperties() {
        return prop;
    }

    @Override
    public Configuration getSystemDefault() {
        return systemDefault;
    }

    @Override
    public HibikiConfig getConfigurations() {
        return config;
    }

    public void setConfigurations(HibikiConfig conf) {
        this.config = conf;
    }

    @Override
    public Locale getSystemLocale() {
        return systemLocale;
    }

    @Override
    public TimeZone getSystemTimeZone() {
        return systemTimeZone;
    }

    @Override
    public String getDataDirectory() {
        return dataDirectory;
    }

    @Override
    public File getConfDirectory() {
        return confDirectory;
    }

    @Override
    public File getConfFile(String fileName) {
        // Without a configuration directory there is nothing to resolve against, so null is
        // returned; the three-argument overload relies on that null to fall back to other sources.
        if (confDirectory == null || fileName == null)
            return null;
        return new File(confDirectory, fileName);
    }

    @Override
    public File getConfFile(String fileName, Properties nonDefaultValues, final String propertyKey) {
        File confFile;
        String propertyValue = System.getProperty(propertyKey);
        if (propertyValue == null) {
            confFile = getConfFile(fileName);
            if (confFile == null) {
                propertyValue = ResourceUtil.getString(nonDefaultValues, propertyKey);
                if (propertyValue != null) {
                    log.warn("the deprecated hibiki.property '" + propertyKey + "' has been set to '"
                                    + propertyValue + "'. Consider removing this setting.");
                    confFile = new File(propertyValue);
                } else {
                    confFile = new File("/etc/hibiki", fileName);
                }
            }
        } else {
            // The system property wins over every other source, even when a configuration
            // directory is known.
            if (log.isTraceEnabled()) {
                log.trace("the property '" + propertyKey + "' has been set to '"
                                + propertyValue + "' according to System.property.");
            }
            confFile = new File(propertyValue);
        }
        return confFile;
    }

    /**
     * Builds one pool per non-null entry of the hibiki.xml pool map, sorted by name in a TreeMap,
     * and registers a ping check for each, so health checks cover every configured database.
     */
    private void initDBConnectionPool() throws Exception {
        dbcp = new TreeMap<String, DBConnectionPool>();
        Map<String, DBConnectionPoolConfig> dbConfigMap = config.getDbConnectionPoolConfigMap();
        if (dbConfigMap != null) {
            for (Map.Entry<String, DBConnectionPoolConfig> configEntry : dbConfigMap.entrySet()) {
                DBConnectionPoolConfig dbConfig = configEntry.getValue();
                if (dbConfig != null) {
                    dbcp.put(configEntry.getKey(), DBConnectionPool.initInstance(dbConfig));

                    //DBConnectionPoolの状態をPing
                    PingResponder.register(new CheckDatabase(configEntry.getKey()));
                }
            }
            // Adds an extra pool named "hibikiseq" from the hibikidb settings, cut down to 2
            // connections, at most 1 idle and none kept idle. The settings object is changed in
            // place after the hibikidb pool was built from it.
            DBConnectionPoolConfig dbConfig = dbConfigMap.get("hibikidb");
            dbConfig.setNumConnections(2);
            dbConfig.setMaxIdle(1);
            dbConfig.setMinIdle(0);
            dbcp.put("hibikiseq", DBConnectionPool.initInstance(dbConfig));
            PingResponder.register(new CheckDatabase("hibikiseq"));
        }
    }

    /**
     * 指定のデータベース接続の疎通状態を診断
     */
    private static class CheckDatabase extends PingResponder {
        private final String dbcpName;

        private CheckDatabase(String dbcpName) {
            super("Database " + dbcpName);
            this.dbcpName = dbcpName;
        }

        @Override
        public Pong check() throws Exception {
            try {
                DatabaseSession db = Application.getHibikiApplication().getDatabaseSession(dbcpName);
                db.close();
                return new Pong(true, "Database " + dbcpName);
            } catch (Exception e) {
                return new Pong(false, "Database " + dbcpName + " is down.");
            }
        }
    }

    @Override
    public Map<String, DBConnectionPool> getDBConnectionPool() {
        return dbcp;
    }

    @Override
    public void dumpDBConnectionPoolByThread() {
        // Asks each pool to dump its connections per thread; requires init to have built the pool
        // map.
        for (DBConnectionPool pool : dbcp.values()) {
            pool.dumpConnectionsByThread();
        }
    }

    @Override
    public Connection getDBConnection(String poolName) throws SQLException {
        DBConnectionPool cp = dbcp.get(poolName);
        if (cp != null) {
            Connection conn = cp.getConnection();
            if (null != conn) {
                // a connection left in manual-commit mode is rolled back and reset to autocommit
                if (!conn.getAutoCommit()) {
                    try {
                        conn.rollback();
                    } catch (SQLException e) {
                        // A failed rollback is only logged; autocommit is still switched on below
                        // so the connection is returned usable.
                        log.error("cannot rollback a dirty connection of pool='" + poolName + "'", e);
                    }
                    conn.setAutoCommit(true);
                }
                // the transaction isolation is reset to read-committed
                if (conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED)
                    conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                return (conn);
            } else {
                // A pool that yields no connection is treated as fatal and surfaced as
                // SQLException, so callers never receive null.
                log.fatal("Can't get DB Connection for " + poolName);
                throw new SQLException("Can't get DB Connection for " + poolName);
            }
        } else {
            log.fatal("Unknown connection pool " + poolName);
            throw new SQLException("Unknown connection pool " + poolName);
        }
    }

    @Override
    public Connection getDBConnection() throws SQLException {
        return getDBConnection("hibikidb");
    }

    @Override
    public DatabaseSession getDatabaseSession() throws DAOException {
        return getDatabaseSession("hibikidb");
    }

    @Override
    public DatabaseSession getDatabaseSession(String dbname) throws DAOException {
        try {
            return new DatabaseSessionJDBC(this.getDBConnection(dbname),
                (DBConnectionPoolConfig) config.getDbConnectionPoolConfigMap().get(dbname));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return getDatabaseProductName("hibikidb");
    }

    /**
     * Per-pool cache of product names; Hashtable gives synchronized access so concurrent callers
     * can share it.
     */
    private final Map<String, String> databaseProductNames = new Hashtable<String, String>();

    @Override
    public String getDatabaseProductName(String poolName) throws SQLException {
        String product = databaseProductNames.get(poolName);
        if (product != null) {
            return product;
        } else {
            Connection conn = this.getDBConnection(poolName);
            if (conn != null) {
                try {
                    product = DatabaseSessionJDBC.getProduct(conn);
                    databaseProductNames.put(poolName, product);
                    return product;
                } finally {
                    conn.close();
                }
            }
        }
        return null;
    }

    @Override
    public LockManager getLockManager() {
        // Fetched from the S2 container on first use and kept; this check is unsynchronized, so
        // concurrent first calls may each perform the lookup.
        if (lockManager == null) {
            lockManager = (LockManager) s2.getComponent(LockManager.class);
        }
        return lockManager;
    }

    @Override
    public AccountManager getAccountManager() {
        // Double-checked under the instance lock so the container lookup happens once even when
        // several threads make the first call together.
        if (accountManager == null) {
            synchronized (this) {
                if (accountManager == null) {
                    accountManager = (AccountManager) s2.getComponent(AccountManager.class);
                }
            }
        }
        return accountManager;
    }

    @Override
    public ScheduleFactory getScheduleFactory() {
        if (scheduleFactory == null) {
            scheduleFactory = (ScheduleFactory) s2.getComponent(ScheduleFactory.class);
        }
        return scheduleFactory;
    }

    @Override
    public MenuManager getMenuManager() {
        if (menuManager == null) {
            menuManager = (MenuManager) s2.getComponent(MenuManager.class);
        }
        return menuManager;
    }

    @Override
    public SideMenuManager getSideMenuManager() {
        if (sideMenuManager == null) {
            sideMenuManager = (SideMenuManager) s2.getComponent(SideMenuManager.class);
        }
        return sideMenuManager;
    }

    @Override
    public AuthorityManager getAuthorityManager() {
        // Unlike the cached getters above, this and the following several getters ask the
        // container on every call and keep no reference.
        return (AuthorityManager) s2.getComponent(AuthorityManager.class);
    }

    @Override
    public RoleManager getRoleManager() {
        return (RoleManager) s2.getComponent(RoleManager.class);
    }

    @Override
    public Indexer getIndexer() {
        return (Indexer) s2.getComponent(Indexer.class);
    }

    @Override
    public IndexWatcher getIndexWatcher() {
        return (IndexWatcher) s2.getComponent(IndexWatcher.class);
    }

    @Override
    public AuthorityValidator getAuthorityValidator() {
        return (AuthorityValidator) s2.getComponent(AuthorityValidator.class);
    }

    @Override
    public long getNextSequentialNumber(String seqName) throws SQLException {
        // Delegates to the process-wide SequentialNumberMap instance rather than to anything held
        // by this object.
        return SequentialNumberMap.getInstance().getNextSequentialNumber(seqName);
    }

    @Override
    public SequentialNumberMap getSequentialNumberMap() {
        return SequentialNumberMap.getInstance();
    }

    @Override
    public SessionManager getSessionManager() {
        if (sessionManager == null) {
            sessionManager = (SessionManager) s2.getComponent(SessionManager.class);
        }
        return sessionManager;
    }

    /**
     * Lucene setup hook with a public init method that clears stale lock files and loads the
     * content map.
     */
    public static class Lucene {
        public void init() throws Exception {
            // だめ押しでここでもクリーンアップしとく
            File tmpdir = new File(System.getProperty("java.io.tmpdir"));
            File[] to_del = tmpdir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.matches("lucene.*\\.lock");
                }
            });
            for (File element : to_del) {
                element.delete();
            }

            // Lucene関連の初期化
            InputStream prop = Application.class.getResourceAsStream("/lucen.properties");
            if (prop == null) {
                throw new IllegalStateException("cannot initialize Lucene, missing compiled-in properties 'lucen.properties'");
            }
            ContentMap.init(prop);
        }
    }

    @Override
    public PluginContainer getPluginContainer() {
        return (PluginContainer) s2.getComponent(PluginContainer.class);
    }

    /**{@inheritDoc}*/
    @Override
    public MessageQueueManager getMessageQueueManager() {
        if (messageQueueManager == null) {
            messageQueueManager = (MessageQueueManager)s2.getComponent(MessageQueueManager.class);
        }
        return messageQueueManager;
    }

    /** {@inheritDoc} */
     @Override
     public HibikiVelocityEngine getVelocityEngine() {
         // Created at the end of init by createHibikiVelocityEngine; null before init completes.
         return velocityEngine;
     }

    /** {@inheritDoc} */
    @Override
    public Mail getMailManager() {
        return (Mail) s2.getComponent(Mail.class);
    }

    @Override
    public EventBucket eventBucketAPI() {
        if (eventBucket == null) {
            eventBucket = (EventBucket) s2.getComponent(EventBucket.class);
        }
        return eventBucket;
    }

    @Override
    public HibikiPluginManager getPluginManager() {
        return (HibikiPluginManager) s2.getComponent(HibikiPluginManager.class);
    }

    /**
     * WEB-INF 配下に配置されている hibiki-build.properties を検索し、
     * プロパティロードを行います
     *
     * @throws IOException 
     */
    private void loadSvnRevision() throws IOException {
        // Read through the servlet context, so in stand-alone mode nothing is loaded and
        // getBuildProp stays null.
        String PROP_FILENAME = "/WEB-INF/hibiki-build.properties";
        InputStream propStream = null;
        ServletContext servletContext = this.getServletContext();
        if (servletContext != null) {
            propStream = servletContext.getResourceAsStream(PROP_FILENAME);
        }
        // 存在する場合のみ、hibikiBuildPropにロードします
        if (propStream != null) {
            // A fresh Properties is created only when the file exists, so a missing file leaves
            // any earlier value in place.
            hibikiBuildProp = new Properties();
            hibikiBuildProp.load(propStream);
            propStream.close();
        }
    }


    /**
     * Stores the defaults first, then reads derived settings; any error while reading them is
     * logged and swallowed, so systemDefault is still set even if the experimental flag or the
     * cache size could not be read.
     */
    private void loadSystemDefault(Configuration defaults) {
        systemDefault = defaults;
        try {
            enableExperimentalFeature = systemDefault.defaultBoolean(CONF_EXPERIMENTAL_FEATURE, false);

            // キャッシュサイズを読み込み
            XmlCache.loadDefaultCacheSize();
        } catch (Exception e) {
            log.error("error interpreting system defaults", e);
        }
    }

    @Override
    public boolean getEnableExperimentalFeature() {
        return(enableExperimentalFeature);
    }

    /**
     * Threads to stop in terminate, in registration order; filled by registerDaemonThread.
     */
    private final List<DaemonThread> daemons = Lists.newArrayList();

    /**
     * Set in init: true when the S2 container has no servlet context, i.e. running outside a web
     * container.
     */
    private boolean isStandAlone;

    @Override
    public boolean isStandAlone() {
        return isStandAlone;
    }

    public boolean isNotStandAlone() {
        return !isStandAlone;
    }

    @Override
    public ServletContext getServletContext() {
        // Reads from the S2 container each time, so it is null in stand-alone mode and fails
        // before init has supplied the container.
        return (s2.getServletContext());
    }

    /**
     * The hibiki.properties settings with typed accessors for the data, modules and
     * default-settings entries.
     */
    public static class HibikiProperties extends Properties {
        private static final long serialVersionUID = -232825526432539590L;

        /**
         * Appliciationの設定値を読み込み。
         * context がnullでなければ、クラスリソースの /hibiki.properties から設定値を読み込みます
         * nullの場合はシステムリソースから hibiki.properties を読み込みます。
         *
         * @param context
         * @throws IOException
         */
        public HibikiProperties(ServletContext context) throws IOException {
            // The resource path differs by mode: with a servlet context it is looked up as
            // "/hibiki.properties" relative to the Application class, otherwise through the system
            // class loader. A missing file throws IOException, so an instance always holds loaded
            // values.
            InputStream propStream = null;
            if (context == null) {
                propStream = ClassLoader.getSystemResourceAsStream(PROP_FILE);
            } else {
                propStream = Application.class.getResourceAsStream("/" + PROP_FILE);
            }
            if (propStream != null) {
                load(propStream);
                propStream.close();
            } else {
                throw new IOException("hibiki properties could not be found, should have been in resource " + PROP_FILE);
            }
        }

        public String getDataDirectory() {
            // Falls back to /var/hibiki/data when hibiki.dataDirectory is absent; init compares
            // against this value before overriding it.
            return ResourceUtil.getString(this, "hibiki.dataDirectory",
                "/var/hibiki/data");
        }

        public String getDefaultSettings() {
            // Returns null when unset, which init uses to decide whether to record the resolved
            // default.xml path.
            return ResourceUtil.getString(this, "hibiki.defaultSettings");
        }

        public String getModulesDirectory() {
            return ResourceUtil.getString(this, "hibiki.modules", "/var/hibiki/modules");
        }
    }

    /**
     * アプリケーションを初期化し、各種シングルトンを初期化します。
     *
     * @param hibikiProps 設定
     * @throws java.lang.Exception
     */
    public void init(HibikiProperties hibikiProps, S2Container s2) throws Exception {
        this.s2 = s2;
        ServletContext servletContext = s2.getServletContext();
        isStandAlone = null == servletContext; // not within a web-container

        /*
         * Hibikiのビルドに関するPropertyのロード(失敗した場合はそのまま)
         */
        try {
            loadSvnRevision();
        } catch (IOException e) {
            // 意図的に空にしてます、hibiki-build.propertiesのロードに失敗しても
            // 特に何もしません
        }

        prop = hibikiProps;

        // 設定ファイル群のディレクトリの特定
        String confDir = System.getProperty("hibiki.confDirectory");
        // An explicit -Dhibiki.confDirectory must name an existing directory; otherwise init stops
        // with IOException instead of falling back.
        if (null != confDir) {
            confDirectory = new File(confDir);
            if (!confDirectory.isDirectory()) {
                log.fatal("Bad setting on hibiki configuration directory: hibiki.confDirectory=" + confDir);
                throw new IOException("Invalid hibiki.confDirectory=" + confDir);
            }
        }

        // With confDirectory still null, this resolves through the hibiki.conf system property,
        // the hibiki.conf entry in hibiki.properties, or /etc/hibiki/hibiki.xml.
        File confXmlFile = getConfFile("hibiki.xml", prop, "hibiki.conf");

        if (!confXmlFile.exists()) {
            throw new IOException("Config file(hibiki.xml) not found: " + confXmlFile);
        }
        // When no directory was given, the directory holding hibiki.xml becomes the configuration
        // directory, e.g. /etc/hibiki for /etc/hibiki/hibiki.xml, so later lookups such as
        // log4j.xml and default.xml resolve beside it.
        if (confDirectory == null) {
            try {
                confDirectory = confXmlFile.getParentFile();
                if ((confDirectory == null) || !confDirectory.exists()) {
                    log.fatal("failed to derive hibiki configuration directory from " + confXmlFile);
                    throw new IOException("failed to derive hibiki configuration directory from " + confXmlFile);
                }
            } catch (Exception e) {
                log.fatal("failed to derive hibiki configuration directory from " + confXmlFile, e);
                throw new IOException("failed to derive hibiki configuration directory from " + confXmlFile);
            }
        }

        // 既存の設定(hibiki.properties)はいったん vararg として利用します
        File log4j = getConfFile("log4j.xml", prop, "log4j.conf");
        // log4j is configured only when the file exists; a parse failure is reported on both the
        // log and stderr but does not stop init.
        if (log4j.exists()) {
            try {
                DOMConfigurator.configure(log4j.getAbsolutePath());
            } catch (Exception e) {
                log.error("failed to initialize log4j", e);
                System.err.println("failed to initialize log4j:");
                e.printStackTrace(System.err);
            }
        }

        // アプリケーションの設定の読み込み
        try {
            config = HibikiConfig.load(confXmlFile);
            // NOTE:
            // 互換性が回復されるまでの間は、hibikiPropertiesの値も上書きします。
            // 設定XMLのdataDirectoryにホームディレクトリ以外が指定されてるとき
            // Framework内部でdataDirectoryの値がホームディレクトリで
            // 設定されているとおかしいことになるので、上書き。
            String dataDirectoryValue = config.getDataDirectory();
            // Example: hibiki.xml sets /data/hibiki while hibiki.properties has no entry, so
            // getDataDirectory returns /var/hibiki/data; the values differ and the property is
            // overwritten so framework code reading hibiki.properties sees /data/hibiki.
            if (StringUtils.isNotBlank(dataDirectoryValue) && !hibikiProps.getDataDirectory().equals(dataDirectoryValue)) {
                log.info("setting non-standard hibiki.dataDirectory " + dataDirectoryValue);
                hibikiProps.setProperty("hibiki.dataDirectory", dataDirectoryValue);
            }
            String moduleDirectoryValue = config.getModuleDirectory();
            if (StringUtils.isNotBlank(moduleDirectoryValue) && !hibikiProps.getModulesDirectory().equals(moduleDirectoryValue)) {
                log.info("setting non-standard hibiki.modules " + moduleDirectoryValue);
                hibikiProps.setProperty("hibiki.modules", moduleDirectoryValue);
            }
        } catch (Exception e) {
            log.fatal("failed to load the Hibiki configuration file; '" + confXmlFile + "'");
            throw e;
        }

        // システム全体のデフォルト設定の読み込み
        File defaults = null;
        try {
            // default.xml resolves like the other files, but its property key is
            // hibiki.defaultSettings; when that key was unset, the absolute resolved path is
            // stored back so getDefaultSettings reports the file actually used.
            defaults = getConfFile("default.xml", hibikiProps, "hibiki.defaultSettings");
            String defaultSettingsValue = hibikiProps.getDefaultSettings();
            if (defaultSettingsValue == null) {
                hibikiProps.setProperty("hibiki.defaultSettings", defaults.getAbsolutePath());
            }
            // A failure here is logged and stops init, because later steps of init read
            // systemDefault.
            loadSystemDefault(new XmlConfiguration(defaults));
        } catch (Exception e) {
            log.fatal("Failed to load system configuration settings. " + hibikiProps.getDefaultSettings(), e);
            throw e;
        }

        // Read after the possible override from hibiki.xml, so the shared-area check and the
        // Velocity template paths use the effective directory.
        dataDirectory = hibikiProps.getDataDirectory();
        PingResponder.register(new CheckSharedArea(new File(dataDirectory)));

        // ContentType設定の読み込み
        ContentType.init(getConfFile("content_type.xml", prop, "contentTypeMap"));

        // データベースコネクションプールの作成 configはこの時点でロード済みの想定
        try {
            this.initDBConnectionPool();
        } catch (Exception e) {
            log.fatal("failed to create DB connection pool", e);
            throw e;
        }

        // フレームワークDBスキーマチェック
        if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
            try {
                HbkTables.checkDatabaseSchema();
            } catch (Exception e) {
                log.fatal("failed to check the database schema", e);
                throw e;
            }
        } else if (log.isInfoEnabled()) {
            log.info("skip Framework database schema check on startup");
        }

        // システムロケールの設定の反映
        String strLocale = null;
        try {
            strLocale = System.getProperty("hibiki.system.locale");
            if (strLocale == null) {
                // The value must be language and country joined by an underscore, e.g. "ja_JP"
                // gives Locale("ja", "JP"); a value such as "ja" has no second part, so parts[1]
                // throws and init fails.
                strLocale = systemDefault.defaultString("system.locale", "ja_JP"); // デフォルトは日本語
            }
            String[] parts = strLocale.split("_"); // FIXME RFC3066 に反しているかも？
            systemLocale = new Locale(parts[0], parts[1]);
            log.info("Set system locale to '" + systemLocale.getDisplayName() + "'");
        } catch (Exception e) {
            log.fatal("failed to set system locale: " + strLocale, e);
            throw e;
        }

        // システムタイムゾーンの設定の反映
        systemTimeZone = TimeZone.getTimeZone(systemDefault.defaultString("system.timezone", "JST"));
        log.info("Set system timezone to '" + systemTimeZone.getDisplayName() + "'");

        // The debug settings panel is loaded only inside a web container; a failure is logged and
        // init continues.
        if (!isStandAlone) {
            // デバッグ用設定画面の追加
            try {
                SettingPanelsContainer.getInstance().loadPanel("debug.xml");
            } catch (Exception e) {
                log.error("failed to load debug setting panel", e);
            }
        }

        try {
            // Registration failure is logged as fatal but, unlike the database and configuration
            // steps, does not abort init.
            PingResponder.register(new DetachFromLBResponder(confDirectory));
        } catch (Exception e) {
            log.fatal("failed to register DetachFromLBResponder", e);
        }

        try {
            // The filter that suppresses stack traces is installed only when stack traces are not
            // to be shown.
            if (!LoggingExceptionHandler.showStackTraces()) {
                AddOnFilter.registFilter(LoggingExceptionHandler.makeFilter());
            }
        } catch (Exception e) {
            log.fatal("failed to install exception stack trace display filter", e);
        }

        // StartSessionHandlerの初期化
        try {
            setDefaultStartSessionHandler();
        } catch (Exception e) {
            log.fatal("failed to set default start session handler", e);
            throw e;
        }

        // log4j.xmlが存在する場合、自動再読み込み
        if (!isStandAlone && log4j != null && log4j.exists()
                && systemDefault.defaultBoolean("system.log4j.enable-auto-reload", true)) {
            log4jWatcher = new Log4jWatcher(log4j, systemDefault);
            log4jWatcher.start();
            registerDaemonThread(log4jWatcher);
        }

        // default.xmlが存在する場合、自動再読み込み(XmlConfigのみ)
        if (!isStandAlone && defaults != null && defaults.exists()
                && systemDefault.defaultBoolean("system.default-settings.enable-auto-reload", true)
                && systemDefault instanceof XmlConfiguration) {
            defaultSettingsWatcher = new DefaultSettingsWatcher(defaults, (XmlConfiguration) systemDefault);
            defaultSettingsWatcher.start();
            registerDaemonThread(defaultSettingsWatcher);
        }

        // Placed after systemDefault and dataDirectory are final, since SqlUtil and the Velocity
        // engine are built from them.
        SqlUtil.init(systemDefault);

        velocityEngine = createHibikiVelocityEngine(servletContext);

        ChiwawaConfig.init();

        log.info("Hibiki Application Framework is successfully initialized !");
    }

    /**
     * Velocityエンジンを生成します。
     * テンプレート設定は一時ファイルにコピーして読み込み、終了後に削除します。
     *
     * @param servletContext
     * @return 初期化済みのVelocityエンジン
     * @throws Exception
     */
    private HibikiVelocityEngine createHibikiVelocityEngine(ServletContext servletContext) throws Exception {
        // Template roots are searched in list order: custom-templates under the data directory
        // first, when it exists, then the data directory itself.
        List<File> resources = Lists.newArrayList();
        File customDir = new File(dataDirectory, "custom-templates");
        if (customDir.exists() && customDir.isDirectory()) {
            resources.add(customDir);
        }
        resources.add(new File(dataDirectory));

        ClassLoader classLoader = getClass().getClassLoader();

        List<Path> autoDelFiles = Lists.newArrayList();
        try {
            // The classpath velocity.properties is copied to a temp file because the engine is
            // initialised from files; the path is listed for deletion before copying so it is
            // removed even if the copy fails.
            Path properties = Files.createTempFile("velocity.properties", null);
            autoDelFiles.add(properties); // reserve to delete
            try (InputStream in = classLoader.getResourceAsStream("template/velocity.properties")) {
                Files.copy(in, properties, StandardCopyOption.REPLACE_EXISTING);
            }

            Path toolbox = null;
            // A custom toolbox.xml under custom-templates is used as is and is not scheduled for
            // deletion; only the temp copy of the bundled template/toolbox.xml is.
            File customToolbox = new File(customDir, "toolbox.xml");
            if (customToolbox.exists() && customToolbox.isFile()) {
                toolbox = customToolbox.toPath();
            } else {
                toolbox = Files.createTempFile("toolbox.xml", null);
                autoDelFiles.add(toolbox); // reserve to delete
                try (InputStream in = classLoader.getResourceAsStream("template/toolbox.xml")) {
                    Files.copy(in, toolbox, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            HibikiVelocityEngine velocityEngine = new HibikiVelocityEngine();
            velocityEngine.init(properties.toFile(), toolbox.toFile()
                , resources.toArray(new File[resources.size()]), servletContext, true);
            return velocityEngine;
        } finally {
            // Temp files are deleted whether init succeeded or threw; a deletion error is only
            // logged so it cannot hide the engine or the original exception.
            for (Path path : autoDelFiles) {
                try {
                    Files.deleteIfExists(path);
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }
    }

    /**
     * Uses the handler class named in the system section of hibiki.xml, or RedirectToRefrector
     * when none is set; the class needs a public no-argument constructor. Load and creation
     * failures are logged here and not rethrown, so init continues without a handler.
     */
    private void setDefaultStartSessionHandler() {
        String className = null;
        SystemConfig systemConfig = getConfigurations().getSystemConfig();
        if (null != systemConfig) {
            className = systemConfig.getStartSessionHandlerClass();
        }

        if (null == className)
            className = RedirectToRefrector.class.getName();
        try {
            Class<?> handlerClass = Class.forName(className);
            NoSessionAction.addHandler((NoSessionAction.StartSessionHandler) handlerClass.newInstance());
        } catch (ClassNotFoundException e) {
            log.warn("default StartSessionHandler class '" + className + "' is not found.");
        } catch (Exception e) {
            log.fatal("failed to set up default StartSessionHandler class " + className, e);
        }
    }

    /**
     * Health check proving the shared data area is writable, using a tmp subdirectory of the data
     * directory.
     */
    private static class CheckSharedArea extends PingResponder {
        private final File sharedArea;

        private CheckSharedArea(File f) {
            super(f.getAbsoluteFile());
            sharedArea = new File(f, "tmp");
        }

        @Override
        public Pong check() throws Exception {
            try {
                //tempディレクトリができていなかった場合に備えて作成しておく
                if (!this.sharedArea.exists()) {
                    this.sharedArea.mkdir();
                }
                File f = new File(sharedArea, new UUID().toString());
                OutputStream out = null;
                try {
                    out = new FileOutputStream(f);
                    out.write(new byte[0]);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
                if (f.exists()) {
                    f.delete();
                }
                return new Pong(true, "Shared area");
            } catch (Exception e) {
                return new Pong(false, "Shared area is not accessible");
            }
        }
    }

    @Override
    public void registerDaemonThread(DaemonThread daemon) {
        daemons.add(daemon);
    }

    /**
     * アプリケーションを終了します。
     */
    public void terminate() {
        for (DaemonThread daemon : daemons) {
            daemon.terminate();
        }
        SimpleMessageQueue.destory();
    }

    @Override
    public Holidays getHolidays() {
        if (holidays == null) {
            holidays = (Holidays) s2.getComponent(Holidays.class);
        }
        return holidays;
    }

    @Override
    @Deprecated
    public void moduleRegistrationComplete() {
    }

    @Override
    public <T> T getInstance(Class<T> clazz) {
        try {
            // stripToNull turns a blank or whitespace-only setting into null, which means no
            // custom class.
            String className = StringUtils.stripToNull(getSystemDefault().getString(clazz.getName()));
            if (null != className) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends T> customClass = (Class<? extends T>) Class.forName(className);
                    if (!clazz.isAssignableFrom(customClass)) {
                        log.error(String.format("illegal class '%s' for '%s'", className, clazz.getName()));
                    } else {
                        try {
                            log.info(String.format("creating custom instance '%s' for '%s'", className, clazz.getName()));
                            return customClass.newInstance();
                        } catch (Exception e) {
                            log.error(String.format("failed to instantiate class '%s' for  '%s'", className, clazz.getName()), e);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    log.error(String.format("failed to load class '%s' for  '%s'", className, clazz.getName()), e);
                }
            }
        } catch (Exception e) {
            log.error(String.format("failed to check for custom class setting  for  '%s'", clazz.getName()), e);
        }
        // カスタムクラスを設定していない場合、もしくは、不適切なカスタムクラスの場合
        // デフォルトのクラスを生成する
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            // デフォルトも生成できない場合、ここでおとす
            throw new RuntimeException(String.format("failed to instantiate default class '%s", clazz.getName()), e);
        }
    }

    public InsuiteAccountManager findInsuiteAccountManager() {
        // Takes the account manager directly, or the Insuite member of an aggregate manager;
        // lookup errors are ignored and a new InsuiteAccountManager is created when none is found,
        // so the result is never null.
        InsuiteAccountManager iam = null;
        try {
            AccountManager manager = getAccountManager();
            if (manager instanceof InsuiteAccountManager) {
                iam = (InsuiteAccountManager)manager;
            } else if (manager instanceof AggregateAccountManager) {
                iam = (InsuiteAccountManager)((AggregateAccountManager)manager).getAccountManager(InsuiteAccountManager.class);
            }
        } catch (Exception e) {
        }
        if (iam == null) {
            iam = new InsuiteAccountManager();
        }
        return iam;
    }

    @Override
    public File getConfigFile(String fileName, String propertyKey) {
        File file;
        if (StringUtils.isNotEmpty(propertyKey)) {
            file = getConfFile(fileName, prop, propertyKey);
        } else {
            file = getConfFile(fileName);
        }
        return file;
    }

    @Override
    public Configuration loadXmlConfig(@Nonnull File file) {
        try {
            return new XmlConfiguration(file);
        } catch (Exception e) {
            log.error(String.format("Failed reading %s.", file.getAbsolutePath()), e);
            return null;
        }
    }

}
