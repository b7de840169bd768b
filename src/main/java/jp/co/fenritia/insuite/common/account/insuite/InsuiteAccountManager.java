/*
 * Resolves accounts and their hierarchy for the user and group id ranges, drawing on a robot
 * account built from robot.xml, a per-account cache, an optional in-memory copy of all accounts
 * (fastCache) and the DAO; when Alice is enabled, nearly every query is handed to it instead. The
 * constructor reads settings and builds the robot, and init must run afterwards to create the
 * caches, where Alice and the fast cache are never both active. Hierarchy queries first look in
 * accountListCache under string keys built from depth, findType and account id. On a miss they
 * compute through fastCache when fastCacheLoaded is set, or through dao otherwise, then sort,
 * store and return clones. expireCachedObject removes the same keys that preloadCachedObject
 * fills, then refills them.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryReader;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.cache.AccountCacheTime;
import jp.co.fenritia.insuite.common.account.cache.AccountListCache;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationChecker;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationCheckerImpl;
import jp.co.fenritia.insuite.common.account.cache.CacheGroup;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaConfig;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.SqlUtil;
import jp.co.fenritia.insuite.system.utils.crypt.MD5Crypt;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AccountManager interface implementation for Insuite account.
 */
public class InsuiteAccountManager implements AccountManager {
    private static Log log = LogFactory.getLog(InsuiteAccountManager.class);

    /**
     * Ids below ROOT_ACCOUNT_ID are handled as users by getAccountInstance, expireFastCacheAccount
     * and getAccountInstanceFromInsuite; this value is also the lower bound of the group range in
     * IDRANGE.
     */
    private static final int ROOT_ACCOUNT_ID = 2000000;
    private static final int ADMIN_ACCOUNT_ID = 2000001;
    /**
     * Returned by getRoleRootAccount in place of the root account id; any other id passes through
     * unchanged.
     */
    private static final int GRADE_ACCOUNT_ID = 2000002;
    /**
     * Falls inside the user range, so isMine accepts it, and getAccountInstance returns the robot
     * for it before any cache is consulted.
     */
    public final static int ROBOT_ACCOUNT_ID = 1000001;
    /**
     * Read once by getDataSource and kept in the static dataSource field; the default is "isdb".
     */
    private static final String CONF_ACCOUNT_DATA_SOURCE = "system.account.insuite.data-source";
    private static final String CONF_ACCOUNT_INFO_PAGE = "system.account.insuite.info-page";
    /**
     * Read in init with a default of true; when Alice is enabled the fast cache is switched off
     * regardless of this setting.
     */
    protected static final String CONF_ACCOUNT_FAST_CACHE_ENABLED = "system.account.fast-cache-enabled";
    protected static final String CONF_ACCOUNT_SUPERIOR_CACHE_ENABLED = "system.account.superior-cache-enabled";

    /**
     * Given in seconds and multiplied by 1000 before it is handed to fastCache; 0 leaves the cache
     * without an automatic expiry.
     */
    protected static final String CONF_ACCOUNT_FAST_CACHE_RECYCLE_TIME = "system.account.fast-cache-recycle-time";
    /**
     * This key and the next are read only when Alice is disabled, because accountListCache is
     * created only on that path.
     */
    protected static final String CONF_ENABLE_ACCOUNT_LIST_PRELOAD = "system.account.enable-account-list-preload";
    protected static final String CONF_ENABLE_ACCOUNT_LIST_CACHE = "system.account.enable-account-list-cache";

    /**
     * 31,556,927,980 ms is about 365.24 days; init applies it to the account and list caches while
     * the fast cache holds the full data.
     */
    protected static final long ONE_YEAR_MILLIS = 31556927980L;

    /**
     * 取得したpasswordの key name
     */
    private static final String PSWD = "password";

    /**
     * Set by init and used by getBaseDirectoryPath; it stays null until init has run.
     */
    protected String dataDirectory;

    /** Account cache instance */
    protected AccountCacheTime accountCache;
    /**
     * Stays null when Alice is enabled or when the list cache setting is false, so every use below
     * checks for null first.
     */
    protected AccountListCache accountListCache;
    /**
     * Created only when Alice is enabled and init receives a servlet context; otherwise it stays
     * null.
     */
    AliceCacheCleanChecker aliceCleaner;    

    /** MultiLang settings **/
    private static Locale[] availableLocales = new Locale[] { Locale.JAPAN, Locale.US, Locale.CHINA };

    /**
     * Holds trimmed, lower-cased keys from the comma-separated setting; it stays null when the
     * system default configuration is missing.
     */
    private Set<String> hiddenUserInfo;
    /**
     * Static and filled only while null, so the first instance built with a configuration fixes
     * the value for all later instances.
     */
    private static Boolean insuiteMultiLang = null;
    /**
     * Keeps false when the configuration is missing or the read fails; the configured default is
     * true.
     */
    private boolean includeDisabledAccounts = false;
    private final String CONF_HIDDEN_USER_INFO = "system.account.insuite.hidden-user-info";
    private final String CONF_ISE_MULTILANG_LEGACY = "system.insuite.multi-lang";
    private final String CONF_ISE_MULTILANG = "system.account.insuite.multi-lang";
    private final String CONF_ISE_INCLUDE_DISABLED = "system.account.insuite.include-disabled";

    // for insuite enviroment.
    /** Data access object for InsuiteAccount */
    protected InsuiteAccountDAO dao;

    /** Entire account data cache (enabled in fast cache mode only) */
    protected InsuiteFastCache fastCache;
    /**
     * Holds the configured flag, forced to false when Alice is on; it does not show whether
     * loading succeeded, which is tracked by fastCacheLoaded.
     */
    protected boolean fastCacheEnabled;
    /** DB computed AccountList cache table */
    protected AccountListSortCache accountSortCacheTable;
    protected boolean superiorCacheEnabled;
    /**
     * True only after loadFastCache has completed without error; every read from fastCache is
     * gated on this flag rather than on fastCacheEnabled.
     */
    protected boolean fastCacheLoaded;

    /** Alice */
    protected Alice alice;

    /**
     * Final and assigned once in each constructor branch; it is null when robot.xml is missing,
     * unreadable or has no password.
     */
    private final InsuiteAccount robot;

    /**
     * Indexed by orgType in getGroupOrgType: 0 maps to 0, 1 to 2, 2 to 3 and 3 to 4.
     */
    private static int IS_GROUP__ORG_TYPE[] = new int[] { 0, 2, 3, 4 };

    /**
     * Inclusive id bounds scanned by isMine(int); getIdRange returns this same list, and its
     * contract puts the user range first.
     */
    private static List<int[]> IDRANGE = new ArrayList<int[]>();
    static {
        IDRANGE.add(new int[] { 1000000, 1999999 }); // user; must be first
        IDRANGE.add(new int[] { 2000000, 2999999 }); // group
    }

    /**
     * Builds the dao, reads hidden-field, multi-language and include-disabled settings, then
     * builds the robot; caches are left for init.
     */
    public InsuiteAccountManager() {
        // The DAO is obtained first and is given this manager.
        dao = InsuiteAccountDAO.getInstance(this);

        HibikiApplication hibiki = Application.getHibikiApplication();
        Configuration conf = hibiki.getSystemDefault();
        if (conf != null) {
            hiddenUserInfo = new HashSet<String>();
            try {
                // A value such as " Email, ,TEL " yields the entries "email" and "tel"; blank
                // pieces are dropped by the length check below.
                final String tok[] = conf.getString(this.CONF_HIDDEN_USER_INFO, "").split(",");
                if (tok != null) {
                    for (String element : tok) {
                        final String t = element.trim().toLowerCase();
                        if (t.length() > 0) {
                            hiddenUserInfo.add(t);
                            if (log.isInfoEnabled()) {
                                log.info("let '" + t + "' be hidden.");
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                log.error("failed to get Insuite hidden user configuration " + this.CONF_HIDDEN_USER_INFO, e);
            }

            // The legacy key wins whenever it is set; otherwise the newer key is used, and when
            // neither is set the value is true.
            if (insuiteMultiLang == null) {
                insuiteMultiLang = conf.defaultBoolean(this.CONF_ISE_MULTILANG_LEGACY, conf.defaultBoolean(
                        this.CONF_ISE_MULTILANG,
                        true));
            }

            try {
                // A failing read is logged and leaves the field at false, not at the configured
                // default of true.
                includeDisabledAccounts = conf.getBoolean(this.CONF_ISE_INCLUDE_DISABLED, true);
            }
            catch (Exception e) {
                log.error("failed to get Insuite configuration " + this.CONF_ISE_INCLUDE_DISABLED, e);
            }
        }


        // initialize robot
        final File robotConfig = hibiki.getConfigFile("robot.xml", "robot.conf");
        // When no config file exists, the robot is left null without a log entry, unlike the two
        // warning branches below.
        if (robotConfig.exists()) {
            final Configuration config = hibiki.loadXmlConfig(robotConfig);
            if (config != null) {
                // A password entry is required to enable the robot; name, email, locale and
                // timezone all have fallbacks.
                if (config.defaultString(PSWD, null) != null) {
                    robot = new InsuiteAccount(this);
                    robot.setId(ROBOT_ACCOUNT_ID);
                    // The robot's primary assigned account is the root group, and it is typed as a
                    // user (1) with status 0.
                    robot.setPrimaryAssignedAccount(ROOT_ACCOUNT_ID);
                    robot.setType(1);
                    robot.setStatus(0);
                    robot.setName(config.defaultString("name", "ロボット"));
                    robot.setEmail(config.defaultString("email", "root@localhost"));
                    // Only the crypted form of the configured password is kept on the account.
                    robot.setPassword(MD5Crypt.crypt(config.defaultString(PSWD, null), "Sm@rtDB"));
                    final String localeSetting = config.defaultString("locale", null);
                    // A setting such as "en" builds a language-only Locale; an empty or missing
                    // setting falls back to the system locale.
                    final Locale locale = StringUtils.isNotEmpty(localeSetting) ? new Locale(localeSetting) : hibiki
                            .getSystemLocale();
                    robot.setLocale(locale);

                    final String timezoneSetting = config.defaultString("timezone", null);
                    // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a
                    // mistyped timezone quietly becomes GMT.
                    final TimeZone timezone = StringUtils.isNotEmpty(timezoneSetting) ? TimeZone
                            .getTimeZone(timezoneSetting) : hibiki.getSystemTimeZone();
                    robot.setTimeZone(timezone);
                    log.info("robot enabled.");
                }
                else {
                    log.warn("robot disabled because there is no password setting in robot.xml.");
                    robot = null;
                }
            }
            else {
                log.warn("robot disabled because of mal formatted robot.xml.");
                robot = null;
            }
        }
        else {
            robot = null;
        }
    }

    /**
     * Must run after the constructor and before any lookup, because it creates the caches that the
     * query methods read.
     */
    @Override
    public void init(String dataDir, ServletContext servletContext) throws Exception {
        HibikiApplication app = Application.getHibikiApplication();
        Configuration conf = app.getSystemDefault();
        dataDirectory = dataDir;

        // The sort cache table object is created and its schema checked before the fast cache
        // load, which may write to it.
        this.accountSortCacheTable = new AccountListSortCache();

        // 先にテーブルの整合性チェック
        this.accountSortCacheTable.checkSchema();

        this.fastCacheEnabled = conf.defaultBoolean(CONF_ACCOUNT_FAST_CACHE_ENABLED, true);
        this.superiorCacheEnabled = conf.defaultBoolean(CONF_ACCOUNT_SUPERIOR_CACHE_ENABLED, true);
        // When Alice is on, the fast cache is disabled here, before any fast-cache setup is
        // attempted.
        aliceEnabled = conf.defaultBoolean("system.account.enable-alice", true);
        // fastCacheとAliceが同時にOnになった場合は片方を無効にします
        if (aliceEnabled == true) {
            this.fastCacheEnabled = false;
        }

        // Every cache created below is added to this group, and the group is registered for expiry
        // checks only when a servlet context exists.
        final CacheGroup cacheGroup = new CacheGroup(this);

        if (this.fastCacheEnabled == true) {
            log.info("FastCache enabled.");
            fastCache = InsuiteFastCache.getInstance(this);

            // Cache age
            try {
                // cacheAge 0 means infinity cache.
                final long recycleTime = conf.getLong(CONF_ACCOUNT_FAST_CACHE_RECYCLE_TIME, 0l);
                if (recycleTime == 0) {
                    log.info("FastCache recycle time set to 0, it will never expire automatically");
                }
                else {
                    // cacheAge is in ms
                    fastCache.setCacheAge(recycleTime * 1000);
                }
            }
            catch (final Exception e) {
                log.error("failed to get FastCache config " + CONF_ACCOUNT_FAST_CACHE_RECYCLE_TIME, e);
            }

            // Load cache
            try {
                // On SQLException, fastCacheLoaded stays false, so all reads go to the dao and the
                // fast cache is not added to the cache group.
                fastCache.loadFastCache(dao);
                cacheGroup.add(fastCache);
                this.fastCacheLoaded = true;

                // DB上のキャッシュテーブルを更新する
                if (this.accountSortCacheTable.isEnabled()) {
                    // The database sort table is rebuilt from the freshly loaded data, but only
                    // after the load succeeded.
                    updateAccountSortCacheTable();
                }
            }
            catch (final SQLException e) {
                // ユーザーの情報取得に失敗した場合は無視し、FastCacheの動作をOFFにする
                this.fastCacheLoaded = false;
                log.error("Failed loading FastCache, FastCache disabled.", e);
            }
        }

        accountCache = app.getInstance(AccountCacheTime.class);
        // Only an instance whose class is exactly AccountCacheTime is swapped for
        // AccountHistoryReader; a subclass returned by the application is kept as it is.
        if (accountCache != null && accountCache.getClass().getSimpleName().equals("AccountCacheTime")) {
            accountCache = new AccountHistoryReader();
        }
        if (accountCache != null) {
            // The cache is initialised before it joins the group, so the expiry checker never sees
            // an uninitialised cache.
            accountCache.init(this, servletContext);
            cacheGroup.add(accountCache);
        }

        if (aliceEnabled) {
            log.info("Alice is enabled.");
            alice = new Alice();
            alice.init(this);

            // The cleaner thread runs only inside a servlet container and is registered as a
            // daemon with the application.
            if (servletContext != null) {
            	aliceCleaner = new AliceCacheCleanChecker(this);
        		aliceCleaner.start();
        		Application.getHibikiApplication().registerDaemonThread(aliceCleaner);
            }

            cacheGroup.add(alice);
        }
        else {
            // Both list-cache settings default to true, and a failed read is logged and keeps that
            // default.
            boolean useListCache = true;
            try {
                useListCache = conf.getBoolean(CONF_ENABLE_ACCOUNT_LIST_CACHE, useListCache);
            }
            catch (final Exception e) {
                log.error("Failed read config " + CONF_ENABLE_ACCOUNT_LIST_CACHE + ", use default " + useListCache, e);
            }

            boolean usePreload = true;
            try {
                usePreload = conf.getBoolean(CONF_ENABLE_ACCOUNT_LIST_PRELOAD, usePreload);
            }
            catch (final Exception e) {
                log.error("Failed read config " + CONF_ENABLE_ACCOUNT_LIST_PRELOAD + ", use default.", e);
            }

            // Preload with the fast cache on gives PRELOAD_SYNC, preload without it gives
            // PRELOAD_ASYNC, and preload off gives PASSIVE; this tests the enabled flag, not
            // whether loading succeeded.
            final AccountListCache.LoadMode mode = usePreload ? (fastCacheEnabled
                    ? AccountListCache.LoadMode.PRELOAD_SYNC : AccountListCache.LoadMode.PRELOAD_ASYNC)
                    : AccountListCache.LoadMode.PASSIVE;

            if (useListCache) {
                accountListCache = new AccountListCache();
                accountListCache.setLoadMode(mode);
                accountListCache.init(this, servletContext);
                cacheGroup.add(accountListCache);
            }

            // FastCache holds everything, so keep the other caches for a year
            if (fastCacheEnabled) {
                if (accountCache != null) {
                    accountCache.setCacheAge(ONE_YEAR_MILLIS);
                }
                if (accountListCache != null) {
                    accountListCache.setCacheAge(ONE_YEAR_MILLIS);
                }
            }
        }

        // Register caches to cache manager.
        if (servletContext != null) {
            final CacheExpirationChecker checker = getCacheExpirationChecker();
            checker.addAccountCacheGroup(cacheGroup);
        }
    }

    /**
     * 同じ時にupdateAccountSortCacheTableメソッドを呼んだ場合に、分散で動くようにします。
     */
    private void updateAccountSortCacheTable() {
        // The lock is named after the sort cache class, so every holder of that name shares one
        // update at a time.
        final ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(
                this.accountSortCacheTable.getClass().getName());

        try {
            // tryLock does not wait; if another holder has the lock, this update is skipped and
            // only logged.
            if (lock.tryLock()) {
                try {
                    final long start = System.currentTimeMillis();
                    AccountList alist = createAccountList();
                    final Collection<InsuiteAccount> users = this.fastCache.getAllUserAccounts();
                    final Collection<InsuiteAccount> groups = this.fastCache.getAllGroupAccounts();

                    // Users and groups from the fast cache are combined into one collection before
                    // filtering.
                    final Collection<InsuiteAccount> accounts = CollectionUtils.union(users, groups);

                    // null のものと 非表示のユーザーは除く
                    alist.addAll((Collection) Collections2.filter(accounts, new Predicate<Account>() {
                        @Override
                        public boolean apply(Account input) {
                            return (input != null && !input.isInvisible());
                        }
                    }));

                    // The ids are written to the sort table in the order produced by
                    // AccountList.sort.
                    alist = AccountList.sort(alist, true);
                    this.accountSortCacheTable.updateAccountSortCacheTable(alist.getIdList());
                    final long end = System.currentTimeMillis();
                    log.info(String.format("Update account sort cache table, %d accounts, took %d ms", alist.size(),
                            (end - start)));

                }
                finally {
                    // Unlocking happens in finally and only after tryLock succeeded, so a failed
                    // update still releases the lock.
                    lock.unlock();
                }
            }
            else {
                log.info("Account sort cache table is left without touch because the update lock is occupied");
            }

        }
        catch (final InterruptedException e) {
            log.error("Lock has failed, the account sort cache table may be out dated.", e);
        }
        catch (final SQLException e) {
            log.error("Failed on update, account sort cache table may be out dated", e);
        }
    }

    /**
     * Does nothing unless the fast cache is enabled. During the reload fastCacheLoaded is false,
     * so concurrent lookups use the dao; a failed load leaves it false.
     */
    public void reloadFastCache() {
        if (this.fastCacheEnabled == true) {
            long start = System.nanoTime();
            try {
                fastCacheLoaded = false;
                fastCache.clearFastCache();

                fastCache.loadFastCache(dao);
                fastCacheLoaded = true;
            }
            catch (final SQLException e) {
                // ユーザーの情報取得に失敗した場合は無視し、FastCacheの動作をOFFにする
                log.error("Failed reload FastCache, ignore.", e);
            }

            if (log.isTraceEnabled()) {
                traceLog("reloadFastCache()", start, fastCache.getSize());
            }

            // 計算系Cacheをアップデートする
            if (this.accountSortCacheTable != null && this.accountSortCacheTable.isEnabled()) {
                updateAccountSortCacheTable();
            }
        }
    }

    /**
     * Expired only when the fast cache is enabled, its age is positive and more than that age has
     * passed since it was built; for example, with an age of 600000 ms it expires 600001 ms after
     * birth.
     */
    public boolean isFastCacheExpired() {
        boolean isExpired;
        if (this.fastCacheEnabled && fastCache.getCacheAge() > 0) {
            isExpired = (System.currentTimeMillis() - fastCache.getBornTime() > fastCache.getCacheAge());
        }
        else {
            isExpired = false;
        }
        return isExpired;
    }
        
    public void expireFastCacheAccount(int accountId, boolean expireHierarchy) {
    	if (this.fastCacheEnabled) {
	    	// Positive ids below ROOT_ACCOUNT_ID without a hierarchy change refresh a single user;
	    	// groups or hierarchy changes reload the whole fast cache.
	    	if (accountId > 0 && accountId < ROOT_ACCOUNT_ID
	    			&& !expireHierarchy) {
	    		fastCache.expireFastCasheUser(dao, accountId);
	    	}
	    	else {
    			reloadFastCache();
	    	}
    	}
    }

    /**
     * Returns the live set, which is null when the constructor had no configuration.
     */
    public Set<String> getHiddenUserInfo() {
        return hiddenUserInfo;
    }

    public boolean isMultiLang() {
        return insuiteMultiLang;
    }

    protected AccountListCache getAccountListCache() {
        return accountListCache;
    }

    boolean includeDisabledAccounts() {
        return includeDisabledAccounts;
    }

    /**
     * A null locale gives "ja"; Locale.US gives "en".
     */
    protected static String getLocaleLang(final Locale locale) {
        return (locale != null) ? locale.getLanguage().toLowerCase() : "ja";
    }

    /**
     * 与えられたIDのデータを格納しているベースディレクトリの絶対Pathを得る。 注) 指定したIDの実ディレクトリが存在しなくてもPathは返される。
     *
     * @param accountId 対象アカウントID
     * @return ベースディレクトリの絶対Path
     */
    public String getBaseDirectoryPath(final int accountId) {
        // With dataDirectory "/data" and id 1000123, the path is "/data/accounts/1000/1000123",
        // since 1000123 / 1000 is 1000.
        return String.format("%s/accounts/%d/%d", dataDirectory, accountId / 1000, accountId);
    }

    /**
     * Create new Account instance from specified accountId.
     * If specified account not found in database, returns invalid account instance.
     *
     * @param accountId Account id
     * @return Instance (or null if accountId is out of range)
     * @throws SQLException database error
     */
    @Override
    public Account getAccountInstance(int accountId) throws SQLException {
        // Ids outside both IDRANGE entries return null before the robot or any cache is consulted.
        if (!isMine(accountId)) {
            return null;
        }

        Account account = null;
        // The robot is returned directly and never stored in accountCache.
        if (accountId == ROBOT_ACCOUNT_ID && robot != null) {
            return robot;
        }

        // A cache hit can be an invalid placeholder stored by an earlier miss.
        if (accountCache != null) {
            account = accountCache.get(accountId);
            if (account != null) {
                return account;
            }
        }

        if (accountId > 0) {
            if (accountId < ROOT_ACCOUNT_ID) {
                // Userの場合
                if (fastCacheLoaded) {
                    // For users, a fast-cache miss falls back to the database; for groups, a miss
                    // becomes an invalid placeholder without a database query.
                    account = fastCache.getUserAccountInstance(accountId);
                    if (account == null) {
                        log.info("No account found in fastCache, load from database. accountId:" + accountId);
                        account = dao.getUserAccountInstance(accountId);
                    }
                }
                else {
                    account = dao.getUserAccountInstance(accountId);
                }
            }
            else {
                // Groupの場合
                if (fastCacheLoaded) {
                    account = fastCache.getGroupAccountInstance(accountId);
                }
                else {
                    account = dao.getGroupAccountInstance(accountId);
                }
            }

            // If the account is invalid.
            if (account == null) {
                // A missing account becomes a placeholder instead of null, so callers get a
                // non-null result for any in-range id.
                account = makeInvalidateAccount(accountId);
            }
        }

        // Note: invalid accountId is also stored in cache.
        if (accountCache != null && account != null) {
            // Placeholders are cached too, so repeated lookups of missing ids avoid the database
            // until clearCache removes the entry.
            accountCache.put(account);
        }
        return account;
    }

    /**
     *
     * makeInvalidateAccount.
     * @param accountId accountId
     * @return Account
     */
    public Account makeInvalidateAccount(int accountId) {
        // If the account is invalid.
        if (accountId <= 0) {
            return null;
        }
        // Any positive id gets an InvalidateAccount with type 7 and status 9; ids of 0 or less
        // return null.
        InvalidateAccount acInvalid = new InvalidateAccount();
        acInvalid.setId(accountId);
        acInvalid.setType(7);
        acInvalid.setStatus(9);
        return acInvalid;
    }

    /** Geta account id of the tree root. */
    public int getRootAccount() {
        return ROOT_ACCOUNT_ID;
    }

    @Override
    public int[] getRootAccounts() {
        // This manager reports a single tree root.
        final int[] root = {getRootAccount()};
        return root;
    }

    @Override
    public int getRoleRootAccount(int rootAccountId) throws Exception {
        // Only the root id is mapped to GRADE_ACCOUNT_ID; every other id is returned unchanged.
        if (rootAccountId == getRootAccount()) {
            return GRADE_ACCOUNT_ID;
        }
        return rootAccountId;
    }

    @Override
    public void terminate() {
        // Only the list cache and account cache are terminated; the fast cache and Alice are left
        // as they are.
        if (accountListCache != null) accountListCache.terminate();
        if (accountCache != null) accountCache.terminate();
    }

    /**
     * Remembers per table whether it exists, including false results, so each table name is
     * queried at most once per instance.
     */
    private final Map<String, Boolean> multilangTableChecks = new HashMap<String, Boolean>();

    protected boolean hasMultiLangTable(final String tableName) throws SQLException {
        Boolean b = multilangTableChecks.get(tableName);
        if (b != null) return b;

        // The lookup result is stored and assigned to b in one step; the first check for a table
        // queries the data source from getDataSource.
        multilangTableChecks.put(tableName, b = TableUtils.tableExistsInDataSource(tableName, getDataSource()));

        // The warning is logged once per missing table, because later calls return the stored
        // result.
        if (!b && isMultiLang()) {
            log.warn("Insuite does not have the multiLang table " + tableName + ". You should set '"
                    + CONF_ISE_MULTILANG + "' to false.");
        }
        return b;
    }

    /**
     * After SQL escaping, "**" becomes "%"; otherwise method 1 gives a prefix pattern ("abc%"),
     * method 2 a contains pattern ("%abc%"), and any other value leaves the keyword as is.
     */
    protected String escapeKeyword(String keyword, int searchMethod) {
        String sk = SqlUtil.escapeSqlConditionalString(keyword);
        if (sk.equals("**")) { // '**' is the glob for all
            sk = "%";
        }
        else {
            switch (searchMethod) {
            case 1:
                sk += "%";
                break;

            case 2:
                sk = "%" + sk + "%";
                break;

            default:
                break;
            }
        }

        return sk;
    }

    @Override
    public AccountList findByName(final String keywords[], final int condition, final int type) {
        // Uses search method 1, which escapeKeyword turns into a prefix match.
        return findByName(keywords, condition, type, 1);
    }

    @Override
    public AccountList findByName(final String keywords[], final int condition, final int type, final int searchMethod) {
        if (alice != null) {
            return alice.findByName(keywords, condition, type, searchMethod);
        }

        // An empty or null first keyword returns an empty list without a query; later keywords are
        // not checked.
        if (keywords == null || keywords.length == 0 || keywords[0] == null || keywords[0].length() == 0) {
            return createAccountList();
        }

        AccountList result;
        try {
            // Type 1 searches users; every other type goes to the group search with the type
            // passed along.
            if (type == 1) {
                result = dao.findUserByName(keywords, condition, searchMethod);
            }
            else {
                result = dao.findGroupByName(keywords, condition, type, searchMethod);
            }
        }
        catch (final SQLException e) {
            result = createAccountList();
        }
        return returnSortedAccountList(result);
    }

    /**
     * Find account by account type.
     */
    @Override
    public AccountList findByType(final int type) throws Exception {
        if (alice != null) {
            return alice.findByType(type);
        }

        // Unlike findByName, this passes an empty keyword straight to the DAO, so the
        // empty-keyword guard above does not apply.
        final String[] nullKeywords = { "" };
        AccountList result;
        if (type == 1) {
            result = dao.findUserByName(nullKeywords, 0, 1);
        }
        else {
            result = dao.findGroupByName(nullKeywords, 0, type, 1);
        }

        return returnSortedAccountList(result);
    }

    /**
     * A null or empty list is returned as is; otherwise the accounts are sorted by their natural
     * order and wrapped in a new list marked as sorted.
     */
    private AccountList returnSortedAccountList(final AccountList unsorted) {
        if (unsorted == null || unsorted.size() <= 0) {
            return unsorted;
        }

        final List<Account> objList = unsorted.getObjectList();
        Collections.sort(objList);

        final AccountList sorted = createAccountList(objList);
        sorted.setSorted(true);

        return sorted;
    }

    /**
     * Get account instance by login id.
     */
    @Override
    public Account findByLoginId(final String loginId) throws Exception {
        // Alice answers when enabled; otherwise the DAO looks up the login id directly, with no
        // cache involved.
        if (alice != null) {
            return alice.findUserByLoginId(loginId);
        }

        return dao.findUserByLoginId(loginId);
    }

    /**
     * get UserIdRange list, first element is for Insuite Users.
     */
    @Override
    public List<int[]> getIdRange() {
        // Every call returns the same static list.
        return IDRANGE;
    }

    /**
     * Get URL for information page.
     */
    @Override
    public String getInfoUrl(final int accountId) {
        // Chooses between the external info card URL and the local AccountInfo page, based on
        // isUseInsuiteInfoUrl.
        if (isUseInsuiteInfoUrl()) {
            return getInsuiteInfoUrl(accountId);
        }
        return getHibikiInfoUrl(accountId);
    }

    /**
     * Null means the setting has not been read yet; isUseInsuiteInfoUrl fills it lazily.
     */
    private Boolean useInsuiteInfoUrl = null;
    private boolean aliceEnabled;
    /**
     * Static, so one data source name is shared by all instances once getDataSource has filled it.
     */
    private static String dataSource = null;

    /**
     * 名刺URLにInsuiteを適応するかのチェック
     */
    protected boolean isUseInsuiteInfoUrl() {
        // When the feature is disabled, false is returned without reading configuration.
        if (!DefaultConfig.isInsuiteEnabled()) {
            return false;
        }

        if (useInsuiteInfoUrl == null) {
            // Double-checked so that only one thread reads the setting; if the read throws, the
            // field stays null, the next call tries again, and true is returned meanwhile.
            synchronized (this) {
                if (useInsuiteInfoUrl == null) {
                    final Configuration config = Application.getHibikiApplication().getSystemDefault();
                    try {
                        useInsuiteInfoUrl = config.getBoolean(CONF_ACCOUNT_INFO_PAGE, true);
                    }
                    catch (final Exception e) {
                        log.error(null, e);
                    }
                }
            }
        }

        return (useInsuiteInfoUrl != null) ? useInsuiteInfoUrl : true;
    }

    private String getHibikiInfoUrl(final int accountId) {
        // A relative URL with the id appended, for example
        // "AccountInfo.do?func=info&accountId=1000005".
        return "AccountInfo.do?func=info&accountId=" + accountId;
    }

    /**
     * getInsuiteInfoUrl.
     * @param accountId accountId to get Insuite URL
     * @return
     */
    protected String getInsuiteInfoUrl(int accountId) {
        ItsukushimaConfig itsukushimaConfig = Application.getHibikiApplication().getConfigurations()
                .getItsukushimaConfig();
        StringBuilder buf = new StringBuilder();
        // Built from the configured base URL, then the card path, then the query string.
        buf.append(itsukushimaConfig.getBaseUrl());
        buf.append("/cgi-bin/info_card.cgi");
        buf.append("?");

        // アカウントが取れないものを検索した場合はnullを返す
        InsuiteAccount account = null;
        try {
            // Any exception from the lookup or the cast is logged and treated as a missing
            // account, which makes this method return null.
            account = (InsuiteAccount) getAccountInstance(accountId);
        }
        catch (Exception e) {
            account = null;
            log.error("Specified account is not found. accountId=" + accountId, e);
        }

        if (account == null) {
            return null;
        }

        // type指定
        if (account.getType() == 1) {
            buf.append("type=addr");
        }
        else {
            buf.append("type=group");
        }

        buf.append("&id=");
        buf.append(accountId);
        return buf.toString();
    }

    /**
     * InsuiteAccountManager does not support this API.
     */
    @Override
    public void changePassword(final Account target, final String password) {
        // The new Throwable records the caller's stack in the log; the password is left unchanged.
        log.error("InsuiteAccountManager does not support #changePassword() method.", new Throwable());
    }

    @Override
    public boolean isMine(Account target) {
        // Decides by the account's class, while the private overload below decides by id range.
        return (target instanceof InsuiteAccount);
    }

    private boolean isMine(int accountId) {
        // Bounds are inclusive: 2999999 is accepted and 3000000 is rejected.
        for (int i = 0; i < IDRANGE.size(); i++) {
            final int range[] = IDRANGE.get(i);
            if (range[0] <= accountId && accountId <= range[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove cache enrty for the specified account id.
     */
    @Override
    public void clearCache(final int accountId) {
        // Removes only the per-account entry; cached hierarchy lists that contain this account
        // remain.
        if (accountCache != null) {
            accountCache.remove(accountId);
        }
    }

    protected CacheExpirationChecker getCacheExpirationChecker() {
        // Returns the shared checker instance; it is a separate protected method so a subclass can
        // supply a different checker.
        return CacheExpirationCheckerImpl.getInstance();
    }

    /**
     * isdbの場合のdataSource名の取得をしその名前をキャッシュします。
     * @return isdbの場合はDataSource名 isdbではない場合はその名前を返します。
     */
    public synchronized static String getDataSource() {
        // Synchronized and static; the first call reads the setting, and later calls return the
        // stored name even if configuration changes.
        if (dataSource == null) {
            final Configuration config = Application.getHibikiApplication().getSystemDefault();
            dataSource = config.defaultString(CONF_ACCOUNT_DATA_SOURCE, "isdb");
            if (!dataSource.equals("isdb")) {
                log.info("Using InsuiteAccount's data source: " + dataSource);
            }
        }
        return dataSource;
    }

    /**
     * getAvailableLocales.
     * @return Locale[]
     */
    protected Locale[] getAvailableLocales() {
        return availableLocales;
    }

    /**
     * getGroupOrgType.
     * @param orgType orgType
     * @return
     */
    protected int getGroupOrgType(int orgType) {
        // Maps orgType 0 to 3 through IS_GROUP__ORG_TYPE; other values are outside the array.
        return IS_GROUP__ORG_TYPE[orgType];
    }

    /**
     * getSubordinateGroupAccountList.
     * @param account account
     * @param depth 深さ
     * @param findType AccountManager.FIND_TYPE_*
     * @return AccountList
     */
    protected AccountList getSubordinateGroupAccountList(final Account account, int depth, final int findType)
            throws Exception {
        // Alice answers when enabled; otherwise results come from accountListCache or are computed
        // here and cached, with findType bit 1 for members and bit 2 for groups (3 for both).
        if (alice != null) {
            return alice.getSubordinateAccountList(account, depth, findType);
        }

        AccountList accountList = null;
        final long started = System.nanoTime();
        // For example, depth 0, findType 3 and id 2000010 give the key "sub-0-3-2000010"; the key
        // uses depth before it is normalised below.
        final String cacheKey = makeSubordinateCacheKey(depth, findType, account.getId());
        try {
            if (accountListCache != null) {
                accountList = accountListCache.get(cacheKey);
                if (accountList != null) {
                    // A clone is returned so callers cannot change the cached list.
                    return accountList.clone();
                }
            }

            // findType 1 and 2 are derived from the combined findType 3 result for the same depth,
            // which is itself cached, and are then stored under their own key.
            if (findType != 3) {
                final AccountList both = getSubordinateGroupAccountList(account, depth, 3);
                if (findType == 1) {
                    // Users are taken from the combined list and sorted again before caching.
                    final AccountList result = returnSortedAccountList(both.getUserAccountList());
                    if (accountListCache != null) {
                        accountListCache.put(cacheKey, result);
                    }
                    return result;
                }
                else if (findType == 2) {
                    final AccountList result = createAccountList();
                    result.setSorted(true);
                    // Every non-user entry is kept in the combined list's already sorted order,
                    // which is why the list is marked sorted before it is filled.
                    for (int i = 0; i < both.size(); i++) {
                        final Account a = both.getAccount(i);
                        if (a != null && a.getType() != 1) {
                            result.add(a);
                        }
                    }

                    if (accountListCache != null) {
                        accountListCache.put(cacheKey, result);
                    }

                    return result;
                }
            }
            // Zero or negative depth means all levels and is normalised to -1.
            if (depth <= 0) {
                depth = -1;
            }

            accountList = createAccountList();

            // For all levels, direct members are fetched first; users go in for findType 1 or 3,
            // type 2 groups are expanded through their own subordinate lists, type 3 is added
            // unexpanded for findType 2 or 3, and other types are left out.
            if (depth == -1) {
            	final AccountList direct = getSubordinateGroupAccountList(account, 1, 3);
                for (int i = 0; i < direct.size(); i++) {
            		final Account a = direct.getAccount(i);
                	if (a != null) {
	                    final int type = a.getType();
	                    if (type == 1) {
	                        if (findType == 3
	                            || findType == 1) {
	                            accountList.add(a);
	                        }
	                    }
	                    else if (type == 2) {
		                    if (findType == 3) {
		                    	// For findType 3 the group's full subtree is added first and the
		                    	// group itself after it.
		                    	accountList.addAll(a.getSubordinateAccounts(0));
		                    	accountList.add(a);
		                    }
		                    else if (findType == 1) {
		                    	accountList.addAll(a.getSubordinateUserAccounts(0));
		                    }
		                    else if (findType == 2) {
		                    	accountList.addAll(a.getSubordinateGroupAccounts(0));
		                    	accountList.add(a);
		                    }
	                    }
	                    else if (type == 3) {
	                        if (findType == 3
	        	            	|| findType == 2) {
	        	                accountList.add(a);
	        	            }
	                    }
                	}
                }
            }
            else {
	            // For a positive depth, members are added first, then subgroups recursively;
	            // findType 1 is filtered afterwards because member traversal can also add groups.
	            addSubordinateMembers(accountList, account.getId(), depth, findType);
	            addSubordinateGroups(accountList, account.getId(), depth, findType, true);
	            if (findType == 1) {
	                accountList = accountList.getUserAccountList();
	            }
            }

            // Sorted before caching, so later cache hits return the sorted order.
            accountList = returnSortedAccountList(accountList);
            if (accountListCache != null) {
                accountListCache.put(cacheKey, accountList);
            }
            
            return accountList.clone();
        }
        finally {
            // Timing is logged in finally, so cache hits and exceptions are traced too.
            if (log.isTraceEnabled()) {
                traceLog("getSubordinateGroupAccountList(" + cacheKey + ")", started, accountList == null ? 0
                        : accountList.size());
            }
        }
    }

    /**
     * アカウントの直属の上位を取得
     */
    protected AccountList getAssignedAccountList(final Account account, final int condition) throws Exception {
        if (alice != null) {
            return alice.getAssignedAccountList(account, condition);
        }

        AccountList assignedAccountList = null;
        final long started = System.nanoTime();
        // For example, condition 2 and id 1000005 give "assigned-2-1000005"; expireCachedObject
        // removes the keys for conditions 1 and 2.
        final String cacheKey = makeCacheKey("assigned-"+condition, account.getId());
        try {
            if (accountListCache != null) {
                assignedAccountList = accountListCache.get(cacheKey);
                if (assignedAccountList != null) {
                    return assignedAccountList.clone();
                }
            }

            // Users use the user lookup, types 2, 3 and 4 use the group lookup, and any other type
            // gets an empty list.
            switch (account.getType()) {
                case 1:
                    assignedAccountList = getAssignedUserAccountList(account, condition);
                    break;

                case 2:
                case 3:
                case 4:
                    assignedAccountList = getAssignedGroupAccountList(account, condition);
                    break;
                default:
                    assignedAccountList = createAccountList();
                    break;
            }

            assignedAccountList = returnSortedAccountList(assignedAccountList);
            // The null check is needed because returnSortedAccountList passes a null list through
            // unchanged.
            if (assignedAccountList != null && accountListCache != null) {
                accountListCache.put(cacheKey, assignedAccountList);
            }

            return assignedAccountList;
        }
        finally {
            if (log.isTraceEnabled()) {
                traceLog("getAssignedAccountList(" + cacheKey + ")", started, assignedAccountList == null ? 0
                        : assignedAccountList.size());
            }
        }
    }

    /**
     * accountList is passed to the direct-superior lookup; then, for each group found, the type 3
     * accounts above it are appended to accountList, which is what this method returns.
     */
    protected AccountList getAssignedUserAccountList(final Account account, final int condition) throws Exception {
        if (alice != null) {
            return alice.getAssignedAccountList(account, condition);
        }

        final long t1 = System.nanoTime();
        final AccountList accountList = createAccountList();

        try {
            AccountList groupList;
            if (fastCacheLoaded) {
                groupList = this.fastCache.getDirectSuperAccountListForUser(account.getId(), accountList, condition);
            }
            else {
                groupList = dao.getDirectSuperAccountListForUser(account.getId(), accountList, condition);
            }

            if (!groupList.isEmpty()) {
                for (final Integer gid : groupList.getIdList()) {

                    AccountList projectList;
                    if (fastCacheLoaded) {
                        projectList = this.fastCache.getSuperProjectAccountListForGroup(gid);
                    }
                    else {
                        projectList = dao.getSuperProjectAccountListForGroup(gid);
                    }

                    for (final Account project : projectList.getObjectList()) {
                        if (project.getType() == 3) {
                            accountList.add(project);
                        }
                    }
                }
            }

            return accountList;
        }
        finally {
            if (log.isTraceEnabled()) {
                traceLog("#getAssignedUserAccountList()", t1, accountList == null ? 0 : accountList.size());
            }
        }
    }

    /**
     * Superior accounts of a group come from the fast cache or the database, depending on
     * fastCacheLoaded.
     */
    private AccountList getAssignedGroupAccountList(final Account account, final int condition) throws Exception {
        AccountList accountList;
        if (fastCacheLoaded) {
            accountList = fastCache.getSuperAccountListForGroup(account.getId(), condition);
        }
        else {
            accountList = dao.getSuperAccountListForGroup(account.getId(), condition);
        }

        // For type 3, the primary assigned account is added when it is nonzero and not already
        // present, even if the lookup did not return it.
        if (account.getType() == 3) {
            final int pgid = account.getPrimaryAssignedAccount();
            if (!accountList.contains(pgid) && pgid != 0) {
                accountList.add(pgid);
            }
        }

        return accountList;
    }

    /**
     * 操作対象可能なアカウント一覧を取得します
     */
    protected AccountList getAdministratableUserAccountList(final Account account) throws Exception {
        // Joins the accounts the user administers directly with those administrable through every
        // superordinate group, then sorts and caches the result under "administratable-<id>".
        if (alice != null) {
            return alice.getAdministratableUserAccountList(account);
        }

        final long t1 = System.nanoTime();
        AccountList result = null;
        final String cacheKey = makeCacheKey("administratable", account.getId());

        try {
            if (accountListCache != null) {
                result = accountListCache.get(cacheKey);
                if (result != null) {
                    return result.clone();
                }
            }

            if (fastCacheLoaded) {
                result = this.fastCache.getDirectAdministratableAccountListForUser(account.getId());
            }
            else {
                result = dao.getDirectAdministratableAccountListForUser(account.getId());
            }

            // Depth 0 with the default condition 2 gives all superordinate levels, and the cached
            // result for that key is reused here.
            final AccountList assignedGroups = getSuperordinateAccountList(account, 0);

            if (assignedGroups.size() > 0) {
                AccountList alist;
                if (fastCacheLoaded) {
                    alist = this.fastCache.getAdministratableAccountListForGroupList(assignedGroups);
                }
                else {
                    alist = dao.getAdministratableAccountListForGroupList(assignedGroups);
                }

                result.addAll(alist);
            }

            result = returnSortedAccountList(result);

            if (accountListCache != null) {
                accountListCache.put(cacheKey, result);
            }
            return result;
        }
        finally {
            if (log.isTraceEnabled()) {
                traceLog("#getAdministratableUserAccountList(" + cacheKey + ")", t1, result == null ? 0 : result.size());
            }
        }
    }

    /**
     * アカウントの上位アカウントをすべて取得します
     *
     * @param account
     * @param depth
     * @return
     * @throws Exception
     */
    private AccountList getSuperordinateAccountList(final Account account, final int depth) throws Exception {
        // Uses assignment condition 2.
        return getSuperordinateAccountList(account, depth, 2);
    }

    /**
     * アカウントの上位アカウントをすべて取得します
     *
     * @param account
     * @param depth 1 for direct superiors only, otherwise all levels
     * @param condition assignment condition
     * @return アカウントの上位アカウント
     * @throws Exception
     */
    protected AccountList getSuperordinateAccountList(final Account account, final int depth, final int condition)
            throws Exception {
        if (alice != null) {
            return alice.getSuperordinateAccountList(account, depth, condition);
        }

        // Depth 1 returns the direct assigned list, which is cached under its own "assigned-" key.
        if (depth == 1) {
            return getAssignedAccountList(account, condition);
        }

        final long t1 = System.nanoTime();
        // For example, depth 0, id 1000005 and condition 2 give the key "sup-0-1000005-2".
        final String cacheKey = makeSuperordinateCacheKey(depth, account.getId()) + "-" + condition;
        AccountList superOrdinateAccounts = null;
        try {
            if (this.accountListCache != null) {
                superOrdinateAccounts = accountListCache.get(cacheKey);
                if (superOrdinateAccounts != null) {
                    return superOrdinateAccounts.clone();
                }
            }

            // Starts from the direct assignments and appends, for each, all of its superior
            // groups.
            superOrdinateAccounts = getAssignedAccountList(account, condition);

            // 直属グループの上位グループをすべて取得
            for (final Account parent : superOrdinateAccounts.getObjectList()) {
                if (parent == null) continue;
                AccountList superGroupList;
                if (fastCacheLoaded) {
                    superGroupList = this.fastCache.getSuperGroupAccountListForGroup(parent.getId());
                }
                else {
                    superGroupList = dao.getSuperGroupAccountListForGroup(parent.getId());
                }
                superOrdinateAccounts.addAll(superGroupList);
            }

            // プロジェクトは兼務先の上位プロジェクトを含めて返すようにします。
            for (final Account a : superOrdinateAccounts.getObjectList()) {
                final int type = a.getType();

                // グループまたは部署アカウント以外は対象外とする
                if (!(2 == type || 4 == type)) {
                    continue;
                }

                // プロジェクト取得
                AccountList superProjectList;
                if (fastCacheLoaded) {
                    superProjectList = this.fastCache.getSuperProjectAccountListForGroup(a.getId());
                }
                else {
                    superProjectList = dao.getSuperProjectAccountListForGroup(a.getId());
                }

                superOrdinateAccounts.addAll(superProjectList);
            }

            // Sorted and cached before a clone is returned, as in the subordinate lookup.
            superOrdinateAccounts = returnSortedAccountList(superOrdinateAccounts);

            if (accountListCache != null) {
                accountListCache.put(cacheKey, superOrdinateAccounts);
            }

            return superOrdinateAccounts.clone();
        }
        finally {
            if (log.isTraceEnabled()) {
                traceLog("#getSuperordinateAccountList(" + cacheKey + ")", t1, superOrdinateAccounts == null ? 0
                        : superOrdinateAccounts.size());
            }
        }
    }

    /**
     * Get all subordinate accounts; users have none.
     */
    protected AccountList getSubordinateAccountList(final Account account, final int depth) throws Exception {
        // Users have no subordinates, so an empty list is returned without touching any cache.
        if (account.getType() == 1) {
            return createAccountList();
        }

        return getSubordinateGroupAccountList(account, depth, 3);
    }

    /**
     * Walks down from groupId; ids already in acctList are skipped, so shared subtrees are visited
     * once and a cycle cannot recurse forever.
     */
    private void addSubordinateGroups(final AccountList acctList, final int groupId, final int depth,
            final int findType, final boolean addProject) throws SQLException {
        AccountList groupAccountList;

        if (fastCacheLoaded) {
            groupAccountList = this.fastCache.getDirectSubordinateGroupAccountList(groupId);
        }
        else {
            groupAccountList = dao.getDirectSubordinateGroupAccountList(groupId);
        }

        // Depth -1 stays -1 (unbounded); any other depth drops by one for the children, so depth 1
        // adds the direct children without expanding them.
        final int newDepth = depth != -1 ? depth - 1 : depth;

        for (int i = 0; i < groupAccountList.size(); i++) {
            final Account account = (Account) groupAccountList.get(i);
            if (!addProject && account.getType() == 3) {
                continue;
            }

            if (acctList.contains(account.getId())) {
                continue;
            }

            // Type 3 accounts are never expanded, and expansion stops once newDepth reaches 0.
            if (newDepth != 0 && account.getType() != 3) {
                addSubordinateMembers(acctList, account.getId(), newDepth, findType);
                addSubordinateGroups(acctList, account.getId(), newDepth, findType, addProject);
            }
            // A group is added after its descendants, and only when findType has the group bit
            // (2).
            if ((findType & 2) != 0) {
                acctList.add(account.getId());
            }
        }
    }

    /**
     * Adds nothing unless findType has the member bit (1).
     */
    private void addSubordinateMembers(final AccountList acctList, final int groupId, final int depth, final int findType)
            throws SQLException {

        if ((findType & 1) == 0) {
            return;
        }

        AccountList queryResult1;
        if (fastCacheLoaded) {
            queryResult1 = this.fastCache.getDirectProjectMemberGroup(groupId);
        }
        else {
            queryResult1 = dao.getDirectProjectMemberGroup(groupId);
        }

        // Project member groups are added whatever the group bit is, and are expanded with the
        // same depth, and without projects, when depth is above 1 or unbounded.
        for (final int mid : queryResult1.getIdList()) {
            if (acctList.contains(mid)) {
                continue;
            }
            acctList.add(mid);

            if (depth > 1 || depth == -1) {
                addSubordinateGroups(acctList, mid, depth, findType, false);
            }
        }

        AccountList queryResult2;
        if (fastCacheLoaded) {
            queryResult2 = this.fastCache.getDirectGroupMemberUser(groupId);
        }
        else {
            queryResult2 = dao.getDirectGroupMemberUser(groupId);
        }

        // Direct user members that were already returned as project members are removed before the
        // rest are appended.
        queryResult2.removeAll(queryResult1);
        acctList.addAll(queryResult2);
    }

    protected AccountList getSystemAdministratorAccountList() throws Exception {
        final long t1 = System.nanoTime();
        AccountList administratorList = null;
        try {
            // Lists the direct members of the admin group; getAccountInstance gives a placeholder
            // for a missing in-range id, so the result is normally a list, not null.
            final Account admingroup = this.getAccountInstance(ADMIN_ACCOUNT_ID);
            if (admingroup != null) {
                administratorList = admingroup.getSubordinateAccountList(1);
            }
            return administratorList;
        }
        finally {
            if (log.isTraceEnabled()) {
                traceLog("#getSystemAdministratorAccountList()", t1, administratorList == null ? 0
                        : administratorList.size());
            }
        }
    }

    /**
     * Alice answers when enabled; otherwise the fast cache or database decides, depending on
     * fastCacheLoaded.
     */
    protected boolean hasGroupMember(int accountId) throws SQLException, ExecutionException {
        if (alice != null) {
            return alice.hasGroupMember(accountId);
        }

        boolean hasSubordinate;
        if (fastCacheLoaded) {
            hasSubordinate = fastCache.hasGroupMember(accountId);
        }
        else {
            hasSubordinate = dao.hasGroupMember(accountId);
        }
        return hasSubordinate;
    }

    /** フラグ付きグループ一覧
     *
     * if the given group has permitFlag=2 then list the flag owner group and parents.
     * @param groupId group id
     * @return group list, group.parent is set if the group has permitFlag=2.
     * @throws Exception SQLException
     */
    public AccountList getMyAdministratorsGroup(int groupId) throws Exception {
        if (alice != null) {
            return alice.getMyAdministratorsAccountListForGroup(groupId);
        }

        AccountList accountList;
        if (fastCacheLoaded) {
            // Same source choice as the other lookups: Alice, then the fast cache once loaded,
            // otherwise the database.
            accountList = fastCache.getMyAdministratorsGroup(groupId);
        }
        else
            accountList = dao.getMyAdministratorsGroup(groupId);
        return accountList;
    }

    /**
     * Get the accounts that can administrate the specified group.
     * @see #getMyAdministratorsGroup(int)
     */
    protected AccountList getAdministratableAccountListForGroup(int groupId) throws Exception {
        if (alice != null) {
            return alice.getAdministratableAccountListForGroup(groupId);
        }

        AccountList accountList;
        // Same source choice as getMyAdministratorsGroup.
        if (fastCacheLoaded) {
            accountList = fastCache.getAdministratableAccountListForGroup(groupId);
        }
        else {
            accountList = dao.getAdministratableAccountListForGroup(groupId);
        }
        return accountList;
    }

    /**
     * Preload account cached object by invoking functor methods.
     */
    protected void preloadCachedObject(final Account account) {
        // Fills the same keys that expireCachedObject removes: the all-level superordinate list
        // and, for non-users, subordinate lists for depths 1 and 0 with findType 3, 2 and 1;
        // errors are logged and swallowed.
        try {
            getSuperordinateAccountList(account, 0);
            if (account.getType() != 1) {
                getSubordinateGroupAccountList(account, 1, 3);
                getSubordinateGroupAccountList(account, 0, 3);
                getSubordinateGroupAccountList(account, 1, 2);
                getSubordinateGroupAccountList(account, 0, 2);
                getSubordinateGroupAccountList(account, 1, 1);
            }
        }
        catch (final Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Expire account cached object.
     * If expireHierashy is true, explicitly expire all account lists.
     */
    protected synchronized void expireCachedObject(final Account account, final boolean expireHierarchy) {
        // Synchronized, and it does nothing when expireHierarchy is false; only this account's own
        // keys are removed before they are rebuilt by the preload.
        if (expireHierarchy) {
            if (accountListCache != null) {
                // This key matches what getSuperordinateAccountList(account, 0) stores with its
                // default condition 2.
                accountListCache.remove(makeSuperordinateCacheKey(0, account.getId()) + "-"
                        + 2);
                if (account.getType() != 1) {
                    accountListCache.remove(makeSubordinateCacheKey(1, 3, account.getId()));
                    accountListCache.remove(makeSubordinateCacheKey(0, 3, account.getId()));
                    accountListCache.remove(makeSubordinateCacheKey(1, 2, account.getId()));
                    accountListCache.remove(makeSubordinateCacheKey(0, 2, account.getId()));
                    accountListCache.remove(makeSubordinateCacheKey(1, 1, account.getId()));
                }

                // Both assigned keys are dropped, although preloading rebuilds only the condition
                // 2 one.
                accountListCache.remove(makeCacheKey("assigned-2", account.getId()));
                accountListCache.remove(makeCacheKey("assigned-1", account.getId()));
                // getAdministratableUserAccountList()
                accountListCache.remove(makeCacheKey("administratable", account.getId()));
            }
            preloadCachedObject(account);
        }
    }

    private String makeSubordinateCacheKey(final int depth, final int findType, final int accountId) {
        // For example, depth 1, findType 2 and id 2000003 give "sub-1-2-2000003".
        return makeCacheKey("sub-" + depth + "-" + findType, accountId);
    }

    private String makeSuperordinateCacheKey(final int depth, final int accountId) {
        // For example, depth 0 and id 1000005 give "sup-0-1000005"; callers append the condition.
        return makeCacheKey("sup-" + depth, accountId);
    }

    private String makeCacheKey(final String key, final int accountId) {
        // Every key ends with "-" and the account id.
        return key + "-" + accountId;
    }

    /**
     * ログ
     */
    private void traceLog(final String name, final long t1, final int size) {

        // Nanoseconds are divided by 1000 to log microseconds; 2,500,000 ns is logged as 2500 µs.
        final long t2 = System.nanoTime();
        log.trace(String.format("%s took %d \u00b5s (size: %d).", name, (t2 - t1) / 1000, size));
    }

    public String getIS_MEMBER(final String tableName, final String columnName, final int accountId)
            throws SQLException {
        // These three methods pass straight to the DAO without caching.
        return dao.getIS_MEMBER(tableName, columnName, accountId);
    }

    public String[] getIS_MEMBER_INFO(final String dbName, final int accountId) throws SQLException {
        return dao.getIS_MEMBER_INFO(dbName, accountId);
    }

    public String[] getIS_GROUP_EXT(final String tableName, final int gid) throws SQLException {
        return dao.getIS_GROUP_EXT(tableName, gid);
    }
    
    public InsuiteFastCache getFastCache() {
    	return fastCache;
    }

    public int getAccountCacheSize() {
        // Sizes report 0 when the corresponding cache was not created.
        return accountCache == null ? 0 : accountCache.getSize();
    }

    public int getAccountListCacheSize() {
        return accountListCache == null ? 0 : accountListCache.getSize();
    }

    /**
     * create new instance of AccountList.
     */
    @Override
    public AccountList createAccountList() {
        // Every list in this class is created through these factory methods.
        return new AccountList();
    }

    public AccountList createAccountList(final List<?> objList) {
        return new AccountList(objList);
    }

    public AccountList getSuperior(final Account.SuperiorType type, final int accountId) {
        int id = accountId;

        // The account is looked up through the application's account manager, and a failed lookup
        // is ignored.
        final AccountManager am = Application.getHibikiApplication().getAccountManager();
        Account user = null;
        try {
            user = am.getAccountInstance(accountId);
        }
        catch (final Exception e) {
        }

        // For a user, the id is replaced by its primary assigned account; on failure the original
        // id is kept.
        if (user != null && user.getType() == 1) {
            try {
                id = user.getPrimaryAssignedAccount();
            } catch (final Exception e) {
            }
        }

        AccountList list;
        // Superiors come from the fast cache only when it is loaded and the superior cache setting
        // is on.
        if (alice != null) {
            list = alice.getSuperior(type, id);

        } else if (this.fastCacheLoaded && this.superiorCacheEnabled) {
            list = this.fastCache.getSuperior(type, id);

        } else {
            list = this.dao.getSuperior(type, id);
        }

        // An empty PRINCIPAL result gets the DAO's exception id as its single entry.
        if (list.size() == 0 && type == Account.SuperiorType.PRINCIPAL) {
            list.add(dao.getSuperiorExceptionMid());
        }

        return list;
    }

    public AccountList getOwnerGroupsBySuperior(final Account.SuperiorType type, final int mid) {
        // Uses the same source order as getSuperior: Alice, then the fast cache when loaded and
        // enabled, then the database.
        if (alice != null) {
            return alice.getOwnerGroupsBySuperior(type, mid);

        } else if (this.fastCacheLoaded && this.superiorCacheEnabled) {
            return this.fastCache.getOwnerGroupsBySuperior(type, mid);

        }

        return this.dao.getOwnerGroupsBySuperior(type, mid);
    }

    public int getSuperiorExceptionMid() {
        return dao.getSuperiorExceptionMid();
    }

    /**
     * Get project accounts the account is assigned to.
     * @deprecated
     */
    @Deprecated
    protected AccountList getAssignedProject(final Account account) throws Exception {
        if (alice != null) {
            return alice.getAssignedProjectAccountList(account);
        }

        final long t1 = System.nanoTime();
        final AccountList accountList = new AccountList();

        try {

            AccountList projectList;
            // With the fast cache loaded any account type is queried; with the database only types
            // 2 and 4 are, and others return an empty list.
            if (this.fastCacheLoaded) {
                projectList = this.fastCache.getSuperProjectAccountListForGroup(account.getId());
            }
            else {
                if (account.getType() == 2
                        || account.getType() == 4) {
                    projectList = dao.getSuperProjectAccountListForGroup(account.getId());
                }
                else {
                    return accountList;
                }
            }

            for (final Account project : projectList.getObjectList()) {
                if (project.getType() == 3) {
                    accountList.add(project);
                }
            }

            return accountList;
        }
        finally {
            // traceLog is called on every exit here; whether anything is written depends on the
            // trace level.
            traceLog("#getAssignedProject()", t1, accountList.size());
        }
    }

    /**
     * Create an AccountList containing the given ids.
     * @param accountIds account ids
     * @return AccountList
     */
    public AccountList createAccountList(int... accountIds) {
        // Builds a list from the given ids.
        return new AccountList(accountIds);
    }

    /**
     * Flattens a selection into user recipients: users are kept, visible groups add their subtree,
     * and types 3 and 4 contribute their direct members; a null viewer sees everything.
     */
    public AccountList getDirectorySubAccount(final AccountList accountList, Account viewer) {
        if (alice != null) {
            return alice.getDirectorySubAccount(accountList, viewer);
        }

        AccountList sub = createAccountList();
        AccountList recipientsList = createAccountList();

        for (final Account g : accountList.getObjectList()) {

            switch (g.getType()) {
            case 1:
                recipientsList.add(g);
                break;
            case 2:
                try {
                    if (viewer == null || g.canSeeSubordinate(viewer)) {
                        sub.addAll(g.getSubordinateGroupAccountList(0));
                        sub.add(g);
                    }
                } catch (final Exception e) {
                    log.error("unable to getSubordinateGroupAccountList during prepare SendMessage ID ... " + g.getId(), e);
                }
                break;
            case 3:
            case 4:
                try {
                    if (viewer == null || g.canSeeSubordinate(viewer)) {
                        // Direct members of a type 3 or 4 account: groups are queued with their
                        // subgroups, users are kept, and type 4 members add their direct users.
                        for (final Account a : g.getSubordinateAccountList(1).getObjectList()) {
                            if (a.getType() == 2) {
                                sub.add(a);
                                sub.addAll(a.getSubordinateGroupAccountList(0));
                            } else if (a.getType() == 1) {
                                recipientsList.add(a);
                            } else if (a.getType() == 4) {
                                recipientsList.addAll(a.getSubordinateUserAccountList(1));
                            }
                        }
                    }
                } catch (final Exception e) {
                    log.error(e.getMessage(), e);
                }
                break;
            default:
                break;
            }
        }

        // expand the user members of the collected groups
        for (final Account a : sub.getObjectList()) {
            if (a.getType() == 2) {
                try {
                    recipientsList.merge(a.getSubordinateUserAccountList(1));
                } catch (final Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        return recipientsList;
    }

    /**
     * Like getDirectorySubAccount, but the result also holds groups: type 2 groups are queued even
     * when hidden, and type 4 members are added themselves as well as their users.
     */
    public AccountList getDirectorySubAccountWithGroups(final AccountList accountList, Account viewer) {
        if (alice != null) {
            return alice.getDirectorySubAccountWithGroups(accountList, viewer);
        }

        AccountList sub = createAccountList();
        AccountList recipientsList = createAccountList();

        for (final Account g : accountList.getObjectList()) {

            switch (g.getType()) {
                case 1:
                    recipientsList.add(g);
                    break;
                case 2:
                    try {
                        if (viewer == null || g.canSeeSubordinate(viewer)) {
                            sub.addAll(g.getSubordinateGroupAccountList(0));
                        }
                        sub.add(g);
                    }
                    catch (final Exception e) {
                        log.error("unable to getSubordinateGroupAccountList during prepare SendMessage ID ... "
                                + g.getId(), e);
                    }
                    break;
                case 3:
                case 4:
                    try {
                        if (viewer == null || g.canSeeSubordinate(viewer)) {
                            AccountList tmp = g.getSubordinateAccountList(1);
                            for (final Account a : tmp.getObjectList()) {
                                if (a.getType() == 2) {
                                    sub.add(a);
                                    sub.addAll(a.getSubordinateGroupAccountList(0));
                                } else if (a.getType() == 1) {
                                    recipientsList.add(a);
                                } else if (a.getType() == 4) {
                                    recipientsList.add(a);
                                    recipientsList.addAll(a.getSubordinateUserAccountList(1));
                                }
                            }
                        }
                    }
                    catch (final Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    break;
                default:
                    break;
            }
        }


        // Every queued type 2 group is added to the result, but its users are merged in only when
        // the viewer can see them.
        for (final Account a : sub.getObjectList()) {
            if (a.getType() == 2) {
                try {
                    if (viewer == null || a.canSeeSubordinate(viewer)) {
                        recipientsList.merge(a.getSubordinateUserAccountList(1));
                    }
                    recipientsList.add(a);
                }
                catch (final Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        return recipientsList;
    }

    /**
     * check if the accountId is visible to the Viewer.
     * @param account Account to view
     * @param viewer Account to view Account.
     * @return
     */
    public boolean canSeeSubordinate(InsuiteAccount account, Account viewer) throws Exception {
        // Accounts whose permitFlag is not 2 are visible to anyone; with flag 2, the viewer must
        // have the account among its superordinates at any depth or among the accounts it
        // administers.
        if (alice != null) {
            return alice.canSeeSubordinate(account, viewer);
        }

        if (account.getPermitFlag() != 2)
            return true;
        if (viewer == null)
            return false;

        AccountList sup = viewer.getSuperordinateAccountList(0);
        if (sup.contains(account.getId()))
            return true;
        AccountList adm = viewer.getAdministratableAccountList();
        if (adm.contains(account.getId()))
            return true;
        return false;
    }

    /**
     * return accountList cache entries
     * @return
     */
    public Map<String, Integer> getAccountListCacheAsMap() {
        // Only Alice keeps such a map; without Alice the result is null.
        if (alice != null) {
            return alice.cloneCacheAsMap();
        }
        return null;
    }

    /**
     * return account cache entries as id/type list
     * @return
     */
    public List<Integer> getAccountCacheAsIdTypeList() {
        if (accountCache != null) {
            return accountCache.cloneCacheAsIdTypeList();
        }
        return null;
    }

    public int clearAccountListCacheMemory() {
        // Returns -1 when Alice is not enabled.
        if (alice != null) {
            return alice.clearCache();
        }
        return -1;
    }

    public int clearAccountCacheMemory() {
        // Returns -1 when no account cache exists.
        if (accountCache != null) {
            return accountCache.clearCache();
        }
        return -1;
    }

    public void setAccountListCacheMemory(final Map<String, long[]> map) {
        // Ignored unless Alice is enabled.
        if (alice != null) {
            alice.setCache(map);
        }
    }

    public void setAccountCacheMemory(Iterable<? extends Account> accounts) {
        // Ignored when no account cache exists.
        if (accountCache != null) {
            accountCache.setCache(accounts);
        }
    }
    
    public void fireCacheClear() {
    	// Signals the Alice cache cleaner thread that init started.
    	aliceCleaner.fire();
    }
    
    public boolean isAliceEnabled() {
        return aliceEnabled;
    }

    /**
     * Reads straight from the DAO, skipping the robot, range checks and all caches; ids of 0 or
     * less return null.
     */
    public Account getAccountInstanceFromInsuite(int accountId) throws SQLException {
		Account account = null;
		if (accountId > 0) {
            if (accountId < ROOT_ACCOUNT_ID) {
            	account = dao.getUserAccountInstance(accountId);
            } else {
            	account = dao.getGroupAccountInstance(accountId);
            }
        }
		return account; 
    }
    
    @Override
    public Account verifyPassword(String loginId, String password) throws Exception {
        Account account = null;

        // The DAO is used when Alice is off or when both password-verification flags are set;
        // otherwise Alice finds the user.
        if (alice == null || (DefaultConfig.isInsuiteEnabled() && DefaultConfig.isVerifyPasswordByInsuite())) {
            account = dao.findUserByLoginId(loginId);
        } else {
        	account = alice.findUserByLoginId(loginId);
        }

        // Returns null for an unknown login id or a wrong password.
        if (account != null && account.verifyPassword(password)) {        	
            return account;
        }

        return null;
    }

    @Override
    public Map<Integer, String[]> getUserInfoInfo(Collection<Integer> gids, Locale locale, int[] indices)
            throws SQLException {
        // These locale-aware lookups all pass straight to the DAO.
        return dao.getUserInfoInfo(gids, locale, indices);
    }

    @Override
    public Map<Integer, String[]> getUserInfoProf(Collection<Integer> gids, Locale locale, int[] indices)
            throws SQLException {
        return dao.getUserInfoProf(gids, locale, indices);
    }

    @Override
    public Map<Integer, String[]> getGroupExtText(Collection<Integer> gids, Locale locale, int[] indices)
            throws SQLException {
        return dao.getGroupExtText(gids, locale, indices);
    }

    @Override
    public Map<Integer, String[]> getGroupExtOpt(Collection<Integer> gids, Locale locale, int[] indices)
            throws SQLException {
        return dao.getGroupExtOpt(gids, locale, indices);
    }

    @Override
    public Map<Integer, String[]> getGroupExtCheck(Collection<Integer> gids, Locale locale, int[] indices)
            throws SQLException {
        return dao.getGroupExtCheck(gids, locale, indices);
    }

    @Override
    public Map<Integer, String[]> getGroupExtTextarea(Collection<Integer> gids, Locale locale, int[] indices)
            throws SQLException {
        return dao.getGroupExtTextarea(gids, locale, indices);
    }

    @Override
    public String getExternalKey(final Account account) {
        String externalKey = null;
        try {
            // A database error is logged and gives null instead of an exception.
            externalKey = dao.getExternalKey(account);
        }
        catch (final SQLException e) {
            log.error("failed to get Account :" + account.getId() + "'s External Key." + this , e);
        }
        return externalKey;
    }

    @Override
    public Map<Integer, String> getExternalKey(final List<Account> accountList) {
        Map<Integer, String> externalKeyList = null;
        try {
            // On a database error the map is null.
            externalKeyList = dao.getExternalKey(accountList);
        }
        catch (final SQLException e) {
            log.error("failed to get AccountList`s External Key." + this , e);
        }
        return externalKeyList;
    }

    @Override
    public AccountList find(int parentId, String[] keywords
            , int keywordCondition, int matchMode
            , List<Integer> status, List<Integer> types
            , int offset, Integer limit) throws Exception {
	
        if (alice != null) {
            return alice.find(parentId, keywords
                    , keywordCondition, matchMode
                    , status, types
                    , offset, limit);
        } 
        // The DAO takes matchMode after the status and type lists, a different order from this
        // method's parameters.
        AccountList result = dao.find(parentId, keywords
                , keywordCondition
                , status, types, matchMode
                , offset, limit);

        return result;
    }

    /**
     * Check if the given account is robot.
     * @param account given account
     * @return true if given account is robot.
     */
    @Override
    public boolean isRobot(final Account account) {
        // Checks only the id, so this is true for ROBOT_ACCOUNT_ID even when no robot was
        // configured.
        return (account != null) && (account.getId() == ROBOT_ACCOUNT_ID);
    }

    public Account getRobot() {
        // Null when robot.xml is missing, malformed or has no password.
        return robot;
    }
}
