/*
 * Caches Account objects by id in one of two modes chosen by init. When the manager is an
 * InsuiteAccountManager with Alice enabled and no fast cache, a size-bounded Guava LoadingCache
 * fills itself on a miss: first from AliceDAO, then from Insuite, then with an invalidated
 * placeholder. In that mode put and remove do nothing. Otherwise accounts live in ludMap, stamped
 * when put, dropped on get once older than cacheAge, and trimmed oldest-first when put finds the
 * map full. The cache field is the mode switch, so init must run first for the Guava path to be
 * used; ludMap access is guarded by this object's monitor.
 */
package jp.co.fenritia.insuite.common.account.cache;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.insuite.AliceDAO;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccount;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.bean.GuavaCache;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Time limit based object cache.
 *
 */
public class AccountCacheTime implements AccountCache {
    private static Log log = LogFactory.getLog(AccountCacheTime.class);
    /** Default value of cache age (10min). */
    private static final long DEFAULT_CACHE_AGE = 10 * 60 * 1000;
    /** Default value of cache size. */
    private static final int DEFAULT_CACHE_SIZE = 70000;

    /**
     * Size limit for the Guava cache; init uses it in place of cacheSize when it builds that
     * cache.
     */
    private static final int DEFAULT_ALICE_CACHE_SIZE = 100000;

    /** Config key of cache age. */
    private static final String CONF_CACHE_AGE = "system.account.account-cache-age";
    /** Config key of cache  size. */
    private static final String CONF_CACHE_SIZE = "system.account.account-cache-size";
    private static final String CONF_ALICE_CACHE_SIZE = "system.account.alice.account-cache-size";
    /**
     * When true, init loads every account from AliceDAO into the Guava cache before any lookup.
     */
    private static final String CONF_ENABLE_CACHE_PRELOAD = "system.account.enable-account-cache-preload";
    private static final boolean DEFAULT_ENABLE_CACHE_PRELOAD = false;

    /** Cache age in millisecond. */
    protected long cacheAge = DEFAULT_CACHE_AGE;
    /** Maximum cache size. */
    private int cacheSize = DEFAULT_CACHE_SIZE;

    /**
     * Entry of ludMap that pairs an account with the time it was put. get never refreshes lud, so
     * an account expires cacheAge after its last put, however often it is read.
     */
    static class AccountCacheEntry {
        long lud; // last updated (or modified) time
        Account account;
    }

    /** ludMap = last updated Map. */
    private final HashMap<Integer, AccountCacheEntry> ludMap = Maps.newHashMap();
    /**
     * Null unless init built the Guava cache; while it is non-null, get, put, remove, clear and
     * the size methods take the Guava path.
     */
    private LoadingCache<Integer, Account> cache;

    /**
     * Reads cacheAge and cacheSize from the system configuration, then builds the Guava cache only
     * when every check below passes. Any earlier return keeps the ludMap path; with no
     * configuration the defaults stay in force.
     */
    public void init(AccountManager am, ServletContext servletContext) {
        final Configuration conf = Application.getHibikiApplication().getSystemDefault();
        if (conf == null) {
            return;
        }
        cacheAge = conf.defaultLong(CONF_CACHE_AGE, DEFAULT_CACHE_AGE);
        cacheSize = conf.defaultInt(CONF_CACHE_SIZE, DEFAULT_CACHE_SIZE);

        if (am == null || !(am instanceof InsuiteAccountManager)) {
            return;
        }
        final InsuiteAccountManager iam = (InsuiteAccountManager) am;
        if (!iam.isAliceEnabled() || iam.getFastCache() != null) {
            return;
        }
        final AliceDAO dao = new AliceDAO(iam);
        CacheLoader<Integer, Account> loader = new CacheLoader<Integer, Account>() {
            @Override
            public Account load(Integer accountId) throws java.sql.SQLException {
                Account a = dao.loadAccount(accountId);
                // The fallback runs only for positive ids. For id 0 or below, a null from the DAO
                // is returned; Guava rejects it with InvalidCacheLoadException, and get turns that
                // into null.
                if (a == null && accountId > 0) {
                    // load object from insuite for null object
                    try {
                        a = iam.getAccountInstanceFromInsuite(accountId);
                    } catch (Exception e) {
                        // A failure from insuite is passed on and nothing is cached, so a later
                        // get loads the account again.
                        throw e;
                    }
                    // Caching a placeholder means an id unknown to both sources is not loaded
                    // again until it is evicted or invalidated.
                    if (a == null) {
                        // Hibiki object is not created
                        a = iam.makeInvalidateAccount(accountId);
                    }
                }
                return a;
            }

        };

        // Overrides the size read above, so getCacheSize reports the Guava limit, which is 100000
        // by default.
        cacheSize = conf.defaultInt(CONF_ALICE_CACHE_SIZE, DEFAULT_ALICE_CACHE_SIZE);
        // Bounded by size only: Guava entries have no age limit, and cacheAge plays no part on
        // this path.
        cache = CacheBuilder.newBuilder().maximumSize(cacheSize).recordStats().build(loader);
        GuavaCache.registerGuavaCacheAsMBean("SmartDB:type=AccountCache", cache, cacheSize);

        boolean preload = conf.defaultBoolean(CONF_ENABLE_CACHE_PRELOAD, DEFAULT_ENABLE_CACHE_PRELOAD);
        if (preload) {
            long t1 = System.currentTimeMillis();
            try {
                List<InsuiteAccount> accounts = dao.loadAllAccounts();
                // uniqueIndex keys each account by its id. A duplicate id makes it throw
                // IllegalArgumentException, which the SQLException handler below does not catch.
                cache.putAll(Maps.uniqueIndex(accounts, new Function<InsuiteAccount, Integer>() {
                    public Integer apply(InsuiteAccount input) {
                        return input.getId();
                    }
                }));
                // Elapsed time in whole seconds, so a 900 ms load is logged as 0 sec.
                long delta = (System.currentTimeMillis() - t1) / 1000;
                log.info(String.format("Loaded %d InsuiteAccount into cache, took %d sec", accounts.size(), delta));
            } catch (SQLException e) {
                // A failed preload is only logged; the cache then fills on demand through the
                // loader.
                log.warn(String.format("Failed preload InsuiteAccount,  ignored"), e);
            }
        }
    }

    public void terminate() {
        // nop.
    }

    public long getCacheAge() {
        return cacheAge;
    }

    public void setCacheAge(long cacheAge) {
        this.cacheAge = cacheAge;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * Returns true if that last updated time is out of limit.<br/>
     *
     * @param entry
     *            cache entry holding the time the account was last updated.
     * @return True if the last updated time is out of limit.
     */
    private boolean isExpired(AccountCacheEntry entry) {
        // The test is strictly greater. With cacheAge 600000, an entry put at time 1000 is still
        // valid at 601000 and expired at 601001.
        return System.currentTimeMillis() - entry.lud > cacheAge;
    }

    /**
     * On the Guava path a miss loads through the loader. Checked failures from the loader arrive
     * as ExecutionException and are rethrown unchecked.
     */
    public Account get(int accountId) {
        if (cache != null) {
            try {
                return cache.get(accountId);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (CacheLoader.InvalidCacheLoadException e) {
                // The loader found nothing for this id, the same as a miss on the ludMap path.
                return null;
            }
        }
        return _get(accountId);
    }

    /**
     * Synchronized so that the lookup, the age check and the removal happen without a concurrent
     * put in between.
     */
    private synchronized Account _get(int accountId) {
        final AccountCacheEntry entry = ludMap.get(accountId);
        if (entry == null) {
            return null;
        }

        // A time limit is exceeded?
        if (isExpired(entry)) {
            if (log.isTraceEnabled()) {
                log.trace("accountId=" + accountId + " is expired (" + System.currentTimeMillis() + ")");
            }
            // remove reaches _remove here because this method runs only when cache is null.
            remove(accountId);
            return null;
        }
        return entry.account;
    }

    /**
     * Acts only on the ludMap path. Guava entries leave only through clear, clearCache, expire or
     * size eviction.
     */
    public void remove(int accountId) {
        if (cache == null) {
            _remove(accountId);
        }
    }

    private synchronized void _remove(int accountId) {
        ludMap.remove(accountId);
    }

    public synchronized void put(Account account) {
        if (cache != null) {
            return;
        }

        // The cache is full?
        if (ludMap.size() >= cacheSize) {
            purgeCachedObjects();
        }

        // An existing id is replaced by a new entry with a fresh timestamp, which restarts its
        // age.
        final int id = account.getId();
        AccountCacheEntry entry = new AccountCacheEntry();
        entry.lud = System.currentTimeMillis(); // last updated
        entry.account = account;
        ludMap.put(id, entry);
        if (log.isTraceEnabled()) {
            log.trace("#put(accountId=" + id + ") (" + entry.lud + ")");
        }
    }

    /**
     * Purge the oldest cached objects, 1/5 of cacheSize (half of the entries if there are fewer).<br/>
     */
    private synchronized void purgeCachedObjects() {
        if (log.isInfoEnabled()) {
            log.info("Purging cached objects... you can optimize cache size.");
        }
        long beginTime = 0L;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }

        try {
            ArrayList<Integer> purgeTarget = new ArrayList<Integer>();

            synchronized (this) {
                // Sorts a copy of the entries, ascending by lud, so the oldest come first and the
                // map itself is not reordered.
                ArrayList<Map.Entry<Integer, AccountCacheEntry>> entries = Lists.newArrayList(ludMap.entrySet());
                Collections.sort(entries, new Comparator<Map.Entry<Integer, AccountCacheEntry>>() {
                    @Override
                    public int compare(Map.Entry<Integer, AccountCacheEntry> e1,
                            Map.Entry<Integer, AccountCacheEntry> e2) {
                        AccountCacheEntry l1 = e1.getValue();
                        AccountCacheEntry l2 = e2.getValue();
                        return Long.valueOf(l1.lud).compareTo(l2.lud);
                    }
                });

                int num = cacheSize / 5; // remove 1/5 of cache size
                // Covers a map smaller than a fifth of cacheSize, for example after setCacheSize
                // raised the limit. With 6 entries and cacheSize 50, num is 3; with 1 entry, num
                // is 0.
                if (entries.size() < num) {
                    num = entries.size() / 2;
                }
                for (int i = 0; i < num; i++) {
                    Map.Entry<Integer, AccountCacheEntry> entry = entries.get(i);
                    purgeTarget.add(entry.getKey());
                }
            }

            // The collected ids go through remove, which acts on ludMap because purging runs only
            // from put on the ludMap path.
            for (Integer accountId : purgeTarget) {
                remove(accountId);
            }
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#purgeCachedObjects() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
            }
        }
    }

    @Override
    public void clear() {
        if (cache != null) {
            clearCache();
        } else {
            _clear();
        }
    }

    private synchronized void _clear() {
        long beginTime = 0L;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }
        try {
            ludMap.clear();
        } finally {
            if (log.isInfoEnabled()) {
                log.info("AccountCacheTime#clear()");
            }
            if (log.isTraceEnabled()) {
                log.trace("#clear() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
            }
        }
    }

    @Override
    public synchronized void expire(int accountId, boolean expireHierarchy) {
        // expireHierarchy is ignored. In Guava mode the entry is invalidated here, because remove
        // only touches ludMap.
        if (cache != null) {
            cache.invalidate(accountId);
        }
        remove(accountId);
    }

    @Override
    public int getSize() {
        if (cache != null) {
            return cache.asMap().size();
        }
        return ludMap.size();
    }

    @Override
    public String getName() {
        return "AccountCache";
    }

    /**
     * Returns the number of entries counted before invalidation, or -1 on the ludMap path, which
     * this method leaves untouched. cleanUp runs Guava's pending maintenance right away.
     */
    public int clearCache() {
        if (cache != null) {
            int len = cache.asMap().size();
            cache.invalidateAll();
            cache.cleanUp();
            log.info(String.format("All %d accounts in %s have been cleared.", len, getName()));
            return len;
        }
        return -1;
    }

    public List<Integer> cloneCacheAsIdTypeList() {
        if (cache != null) {
            List<Integer> list = Lists.newArrayList();
            for (Account a : cache.asMap().values()) {
                // Packs id and type into one number: id 42 with type 3 gives 423. The sorted list
                // is therefore ordered by id, then by type, while type is a single digit.
                list.add(a.getId() * 10 + a.getType());
            }
            return Ordering.natural().immutableSortedCopy(list);
        }
        // Null rather than an empty list signals the ludMap path.
        return null;
    }

    public void setCache(Iterable<? extends Account> accounts) {
        if (cache != null) {
            for (Account a : accounts) {
                // putIfAbsent keeps an account already cached under the same id. On the ludMap
                // path the given accounts are ignored.
                cache.asMap().putIfAbsent(a.getId(), a);
            }
        }
    }
}
