package jp.co.fenritia.insuite.system;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.calendar.Holidays;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.AuthorityValidator;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.common.session.SessionManager;
import jp.co.fenritia.insuite.event.EventBucket;
import jp.co.fenritia.insuite.mq.MessageQueueManager;
import jp.co.fenritia.insuite.plugin.HibikiPluginManager;
import jp.co.fenritia.insuite.plugin.lw.PluginContainer;
import jp.co.fenritia.insuite.schedule.ScheduleFactory;
import jp.co.fenritia.insuite.system.conf.HibikiConfig;
import jp.co.fenritia.insuite.system.lock.LockManager;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPool;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.SequentialNumberMap;

/**
 * 
 * Hibiki全体設定へアクセスするためのインターフェイス
 * 
 */
public interface HibikiApplication {
    /**
     * Connection pool names for the poolName overloads of getDBConnection, getDatabaseSession and
     * getDatabaseProductName.
     */
    public static final String DBCP_HIBIKI = "hibikidb";
    public static final String DBCP_ISDB = "isdb";
    public static final String DBCP_HIBIKI_SEQ = "hibikiseq";


    /**
     * Build properties can be replaced after startup through the setter, so callers should not
     * cache the returned object.
     */
    public Properties getBuildProp();
    public void setBuildProp(Properties buildProp);

    /*
     * key-valueストアから各種パラメータを取得できる
     */
    public Properties getProperties();


    /**
     * システムのデフォルト設定値を返します
     * @return
     */
    public Configuration getSystemDefault();

    /**
     * システムのデフォルト設定とコンテキストパラメータによる設定などを組み合わせて
     * オーバーライドした設定値を返します
     * @return
     */
    public HibikiConfig getConfigurations();

    /**
     * Hibikiのシステムデフォルトのロケールを返します。
     * 通常のリクエストではセッションのロケールが利用されます。
     * 定時処理など、セッションの存在しない処理でのデフォルトのロケールとして利用します。
     * @return
     */
    public Locale getSystemLocale();


    /**
     * Hibikiのシステムデフォルトのタイムゾーンを返します。
     * 通常のリクエストではセッションのタイムゾーンが利用されます。
     * 定時処理など、セッションの存在しない処理でのデフォルトのタイムゾーンとして利用します。
     * @return
     */
    public TimeZone getSystemTimeZone();


    /*
     * INSUITEでデータファイルを配置するディレクトリのパスを得る
     */
    public String getDataDirectory();


    /*
     * コンフィグファイルが配置されたディレクトリを取得する
     */
    public File getConfDirectory();


    /**
     * 設定ファイルを取得します
     *
     * @param filename ファイル名
     *
     * @return 設定ファイルFileオブジェクト
     */
    public File getConfFile(String filename);


    /**
     * 設定ファイルを取得します
     *
     * @param filename ファイル名
     * @param hibiki_properties hibiki.propertiesオブジェクト
     * @param debugDir debugディレクトリのサブディレクトリ名
     *
     * @return 設定ファイルFileオブジェクト
     *
     * @deprecated use getConfFile(filename)
     */
    @Deprecated
    public File getConfFile(String filename, Properties hibiki_properties, String debugDir);


    /*
     * 各スレッドに取得済みのDBConnectionを表示
     */
    public void dumpDBConnectionPoolByThread();


    /*
     * Connectionプールから指定したプールのDBコネクションを取得する(テスト用)
     */
    public Connection getDBConnection(String poolName) throws SQLException;


    /*
     * ConnectionプールからDBコネクションを取得する
     */
    public Connection getDBConnection() throws SQLException;


    /**
     * DatabasesSessionオブジェクトを取得します
     *
     * @return DatabasesSessionオブジェクト
     */
    public DatabaseSession getDatabaseSession() throws DAOException;


    /**
     * DatabasesSessionオブジェクトを取得します
     *
     * @return DatabasesSessionオブジェクト
     */
    public DatabaseSession getDatabaseSession(String poolName) throws DAOException;


    /*
     * DBの製品名を取得する
     */
    public String getDatabaseProductName() throws SQLException;


    /*
     * DBの製品名を取得する(テスト用)
     */
    public String getDatabaseProductName(String poolName) throws SQLException;


    /*
     * ロックマネージャを取得する
     */
    public LockManager getLockManager();


    /**
     * Accessors for shared managers created by the application; each call is expected to return
     * the same instance.
     */
    public AccountManager getAccountManager();
    public ScheduleFactory getScheduleFactory();


    /*
     * メニューマネージャを取得する
     */
    public MenuManager getMenuManager();


    /**
     * Side menu counterpart of getMenuManager.
     */
    public SideMenuManager getSideMenuManager();

    /**
     * Authority and role lookups; AuthorityValidator below checks against them.
     */
    public AuthorityManager getAuthorityManager();

    public RoleManager getRoleManager();


    /*
     * 全文検索インデクサを提供する。
     */
    public Indexer getIndexer();


    /*
     * 全文検索インデクサを提供する(Search parameters and file reader)。
     */
    public IndexWatcher getIndexWatcher();


    /**
     * Validates authorities held by accounts; see getAuthorityManager and getRoleManager.
     */
    public AuthorityValidator getAuthorityValidator();


    /*
     * シーケンシャル採番
     */
    public long getNextSequentialNumber(String numberName) throws SQLException;


    /**
     * Map view of the named sequences that getNextSequentialNumber advances.
     */
    public SequentialNumberMap getSequentialNumberMap();


    /**
     * Services shared by all requests; none of these accessors takes a request or a session.
     */
    public SessionManager getSessionManager();

    public PluginContainer getPluginContainer();

    public MessageQueueManager getMessageQueueManager();

    /**
     * The engine is initialized once and shared by all threads; per-thread state lives only in its
     * contexts.
     */
    public HibikiVelocityEngine getVelocityEngine();

    public Mail getMailManager();

    /**
     * Entry point to the event API, named unlike the other get* accessors.
     */
    public EventBucket eventBucketAPI();


    /**
     * Plugin manager; getPluginContainer above gives the lightweight plugin container.
     */
    public HibikiPluginManager getPluginManager();


    /**
     * 実験的な機能を有効化するか
     *
     * @return
     */
    public boolean getEnableExperimentalFeature();


    /**
     * True when running without a servlet container; getServletContext should not be relied on in
     * that case.
     */
    public boolean isStandAlone();

    public ServletContext getServletContext();


    /**
     * Holiday calendar used for date calculations in scheduled work that has no session.
     */
    public Holidays getHolidays();

    /**
     * Notifies the application that the registration of all modules is complete.
     *
     * @deprecated
     */
    @Deprecated
    public void moduleRegistrationComplete();


    /**
     * All configured pools keyed by pool name, such as the DBCP_* constants.
     */
    public Map<String, DBConnectionPool> getDBConnectionPool();


    /**
     * Retrieves an instance of a given class that is managed by the Hibiki container.
     * This is used by code running within the Hibiki container to retrieve references to
     * container-managed objects such as services and utilities.
     *
     * The instance to be returned must have been registered previously.
     *
     * @param clazz the class of the instance to be returned
     * @return an instance of the given class
     */
    public <T> T getInstance(Class<T> clazz);


    /**
     * Registers the given {@link DaemonThread} with the Hibiki container.
     * The instance should already have been instantiated and initialized, but not started yet.
     *
     * The instance shall be an object instantiated by the container. All constructor, setter
     * and initializer argument injection points shall have been injected.
     *
     * @param thread
     */
    public void registerDaemonThread(DaemonThread thread);


    /**
     * 設定ファイルが存在するかとファイルのパスを取得します。<br/>
     *
     * @param category directory name on Store/etc
     * @param filename file name on Store/etc or Store/etc/css or Store/etc/js
     * @return a File.
     *          When file exists in webapp/custom/etc, return it.
     *          when file exists in webapp/all/etc, return it.
     *          otherwise, return File instance of webapp/all/etc/filename.
     *          If webapp/all/etc/filename doesn't exists, or category is not neither
     *          css nor js, only return a File without existence check.
     */
    public File getConfigFile(String category, String filename);


    /**
     * Loads configuration from the given XML <code>file</code>
     * @param file XML File to read configuration from
     * @return the loaded {@link Configuration}
     */
	public Configuration loadXmlConfig(@Nonnull File file);
    }
