/*
 * Caches account relationship lists (subordinates, superiors, administrators, assigned projects,
 * principals and proxies) in a Guava LoadingCache keyed by strings such as "sub-1-42". Each value
 * is an array of packed longs holding an account id plus type, status and permit bits. init must
 * run first: it builds the cache with a loader that delegates to AliceDAO, registers it as an
 * MBean and may start a background thread that warms entries named in configuration. Lookups
 * format a key, fetch the packed array and unpack the ids into an AccountList through the account
 * manager; deeper subordinate walks recurse over direct "sub-1" entries. Account searches run
 * direct SQL against SYN_HBK_ACCOUNT, with paging built differently for MySQL and other databases.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.cache.AccountCache;
import jp.co.fenritia.insuite.common.bean.GuavaCache;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Alice implements AccountCache {

    /**
     * Background warm-up: reads preload account ids and list keys from the system configuration
     * and gathers those accounts, plus the depth-0 subordinates of any that are not type 1. It
     * then runs every list key against every gathered account so the lookups behind them happen
     * ahead of demand. Failures are logged and never reach the caller of init or clear.
     */
    private static class AlicePreloadThread extends Thread {

        private final Alice alice;
        private final InsuiteAccountManager iam;

        public AlicePreloadThread(Alice alice, InsuiteAccountManager iam) {
            // The thread is named after this class's simple name, which makes it identifiable in
            // thread dumps.
            super(AlicePreloadThread.class.getSimpleName());
            this.alice = alice;
            this.iam = iam;
        }

        @Override
        public void run() {
            Configuration conf = Application.getHibikiApplication().getSystemDefault();
            int[] preloadAccounts = null;
            try {
                String preloadAccountStr = conf.getString(CONF_ALICE_PRELOAD_ACCOUNT);
                if (StringUtils.isNotEmpty(preloadAccountStr)) {
                    List<Integer> ids = Lists.newArrayList();
                    // Example: a setting of "12, x,,34" yields ids [12, 34]; "x" is logged and
                    // skipped, and the empty piece is dropped by omitEmptyStrings.
                    for (String s : Splitter.on(',').trimResults().omitEmptyStrings().split(preloadAccountStr)) {
                        try {
                            Integer id = Integer.valueOf(s);
                            ids.add(id);
                        } catch (NumberFormatException e) {
                            log.warn(String.format("Invalid account_id %s for %s setting, ignored.", s, CONF_ALICE_PRELOAD_ACCOUNT), e);
                        }
                    }
                    // If no id parses, preloadAccounts stays null, and the thread stops at the
                    // null check further down.
                    if (!ids.isEmpty()) {
                        preloadAccounts = Ints.toArray(ids);
                    }
                }
            } catch (Exception e) {
                log.info(String.format("Setting of %s in default.xml is invalid, ignored.", CONF_ALICE_PRELOAD_ACCOUNT));
            }

            Iterable<String> preloadAccountListPattern = null;
            try {
                String preloadAccountListStr = conf.getString(CONF_ALICE_PRELOAD_ACCOUNTLIST);
                if (StringUtils.isNotEmpty(preloadAccountListStr)) {
                    // Splitter.split returns a lazy Iterable, which is walked once per list key in
                    // the nested loop below.
                    preloadAccountListPattern = Splitter.on(',').trimResults().omitEmptyStrings().split(preloadAccountListStr);
                }
            } catch (Exception e) {
                log.info(String.format("Setting of %s in default.xml is invalid, ignored.", CONF_ALICE_PRELOAD_ACCOUNTLIST));
            }

            // List keys alone do nothing; at least one valid account id is required.
            if (preloadAccounts == null) {
                log.info("Nothing to preload for account cache, done.");
                return;
            }

            long t1 = System.currentTimeMillis();
            try {
                AccountList accounts = iam.createAccountList();
                for (int accountId : preloadAccounts) {
                    Account account = iam.getAccountInstance(accountId);
                    accounts.add(account);
                    // Type 1 accounts are not expanded; every other type also contributes its
                    // depth-0 subordinate list.
                    if (account.getType() != 1) {
                        accounts.addAll(account.getSubordinateAccountList(0));
                    }
                }

                int keyCount = 0;
                int memberCount = 0;
                // keyCount counts (list key, account) pairs whose result is non-empty, not
                // distinct keys, which is why the log message says "or more".
                if (!accounts.isEmpty() && preloadAccountListPattern != null) {
                    for (String listKey : preloadAccountListPattern) {
                        for (int accountId : accounts.getIdList()) {
                            AccountList list = loadAccountList(listKey, accountId);
                            if (list != null && !list.isEmpty()) {
                                keyCount++;
                                memberCount += list.size();
                            }
                        }
                    }
                }
                log.info(String.format("preloaded %d accounts, %d account list or more, %d list members into cache, took %d ms",
                        accounts.size(), keyCount, memberCount, System.currentTimeMillis() - t1));
            } catch (Exception e) {
                log.warn("Failed preload AccountListCache, ignored", e);
            }
        }

        /**
         * Maps a preload list key to the matching lookup for one account. Some keys go through the
         * account manager and others through this cache. An unknown key is logged and yields null,
         * which the caller's null check skips.
         */
        private AccountList loadAccountList(String listKey, int accountId) throws Exception {
            final Account account = iam.getAccountInstance(accountId);
            AccountList list;
            if (listKey.equals("sub-0")) {
                list = iam.getSubordinateAccountList(account, 0);
            } else if (listKey.equals("sub-1")) {
                list = iam.getSubordinateAccountList(account, 1);
            } else if (listKey.equals("sup-0-1")) {
                list = iam.getSuperordinateAccountList(account, 0, 1);
            } else if (listKey.equals("sup-0-2")) {
                list = iam.getSuperordinateAccountList(account, 0, 2);
            } else if (listKey.equals("sup-1-1")) {
                list = iam.getSuperordinateAccountList(account, 1, 1);
            } else if (listKey.equals("sup-1-2")) {
                list = iam.getSuperordinateAccountList(account, 1, 2);
            } else if (listKey.equals("admin")) {
                list = iam.getAdministratableAccountListForGroup(accountId);
            } else if (listKey.equals("asnpj")) {
                list = iam.getAssignedProject(account);
            } else if (listKey.equals("myadm")) {
                list = iam.getMyAdministratorsGroup(accountId);
            } else if (listKey.equals("pmymb")) {
                // The boolean result is discarded; only the lookup it triggers matters here.
                iam.hasGroupMember(accountId);
                list = alice.getPrimaryMemberAccountList(accountId);
            } else if (listKey.equals("princp")) {
                list = alice.getSuperior(Account.SuperiorType.PRINCIPAL, accountId);
            } else if (listKey.equals("proxy")) {
                list = alice.getSuperior(Account.SuperiorType.PROXY, accountId);
            } else if (listKey.equals("princp_for")) {
                list = alice.getOwnerGroupsBySuperior(Account.SuperiorType.PRINCIPAL, accountId);
            } else if (listKey.equals("proxy_for")) {
                list = alice.getOwnerGroupsBySuperior(Account.SuperiorType.PROXY, accountId);
            } else {
                log.warn(String.format("Wrong LIST_KEY %s found for preload, skiped.", listKey));
                list = null;
            }
            return list;
        }
    }

    private static Log log = LogFactory.getLog(Alice.class);

    public final static String CONF_ENABLE_ALICE = "system.account.enable-alice";
    public final static boolean DEFAULT_ENABLE_ALICE = true;
    /**
     * Guava's maximumSize counts entries, so the default allows one million keyed lists, whatever
     * the array lengths.
     */
    public final static String CONF_CACHE_SIZE = "system.account.alice.list-cache-size";
    public final static int DEFAULT_CACHE_SIZE = 1000000;
    public final static String CONF_ENABLE_ALICE_PRELOAD = "system.account.alice.enable-preload";
    public final static boolean DEFAULT_ENABLE_ALICE_PRELOASD = false;
    private final static String CONF_ALICE_PRELOAD_ACCOUNT = "system.account.alice.preload-account";
    private final static String CONF_ALICE_PRELOAD_ACCOUNTLIST = "system.account.alice.preload-accountlist";

    /**
     * Maps a list key with its arguments and account id to packed account longs. It stays null
     * until init runs, so every lookup depends on init being called first.
     */
    private LoadingCache<String, long[]> cache;
    private InsuiteAccountManager iam;

    /**
     * Packs one account into a long: the id fills the low 32 bits and flags fill the upper half.
     * Example: id 1000 (0x3E8), type 2, status 1, permit 2 give flags 0x212 and the long
     * 0x00000212000003E8. getType then reads (long >>> 32) & 0xf = 2, getStatus reads >>> 36 = 1
     * and getPermit reads >>> 40 = 2.
     */
    static class Curly {
        private int accountId;
        // type in bits 0-3, status in bits 4-7, permit in bits 8-11
        private int flags;

        /**
         * Each column is masked to 4 bits by its setter, so only values 0-15 round-trip; a TYPE of
         * 17 would be stored as 1.
         */
        public Curly(ResultSet rs) throws SQLException {
            this.setAccountId(rs.getInt("ACCOUNT_ID"));
            this.setType(rs.getInt("TYPE"));
            this.setStatus(rs.getInt("STATUS"));
            this.setPermit(rs.getInt("PERMIT"));
        }

        public Curly(Account account) {
            this.setAccountId(account.getId());
            this.setType(account.getType());
            this.setStatus(account.getStatus());
            // Accounts that are not InsuiteAccount get permit 0, which canSeeSubordinate treats as
            // visible to anyone.
            this.setPermit(account instanceof InsuiteAccount ?
                    ((InsuiteAccount)account).getPermitFlag() : 0);
        }

        public int getAccountId() {
            return accountId;
        }

        public void setAccountId(int accountId) {
            this.accountId = accountId;
        }

        public boolean isInvisible() {
            return InsuiteAccount.isInvisible(accountId);
        }

        public int getType() {
            return this.flags & 0xf;
        }

        public void setType(int type) {
            // & binds tighter than |, so this clears bits 0-3 and then ORs in the masked type,
            // leaving status and permit untouched.
            this.flags = this.flags & ~0xf | type & 0xf;
        }

        int getStatus() {
            return (flags & 0xf0) >> 4;
        }

        void setStatus(int status) {
            flags = flags & ~0xf0 | ((status & 0xf) << 4);
        }

        int getPermit() {
            return (flags & 0xf00) >> 8;
        }

        void setPermit(int permitFlag) {
            flags = flags & ~0xf00 | ((permitFlag & 0xf) << 8);
        }

        long toLong() {
            // Casting accountId to long sign-extends it, so the OR keeps the flag bits intact only
            // while the id is non-negative.
            return (long)flags << 32 | (long)accountId;
        }

        static int getAccountId(long curly) {
            // Java's cast drops high 32bits, no need to do the >>> 0
            return (int)curly & ~0;
        }

        static int getType(long curly) {
            return (int)(curly >>> 32) & 0xf;
        }

        static int getStatus(long curly) {
            return (int)(curly >>> 36) & 0xf;
        }

        static int getPermit(long curly) {
            return (int)(curly >>> 40) & 0xf;
        }

        static long convertAccount(Account account) {
            Curly curly = new Curly(account);
            return curly.toLong();
        }

        /**
         * Lists.transform returns a lazy view backed by the input list, so ids are recomputed on
         * each access and reflect later changes to curlys.
         */
        static List<Integer> convertToAccountIds(List<Long> curlys) {
            return Lists.transform(curlys, new Function<Long, Integer>() {

                @Override
                public Integer apply(Long input) {
                    return getAccountId(input.longValue());
                }
            });
        }
    }

    /**
     * Must run before any lookup, because cache is assigned here. An unreadable cache-size setting
     * falls back to the default.
     */
    public void init(InsuiteAccountManager iam) {
        this.iam = iam;

        Configuration conf = Application.getHibikiApplication().getSystemDefault();
        int cacheSize;
        try {
            cacheSize = conf.getInt(CONF_CACHE_SIZE, DEFAULT_CACHE_SIZE);
        } catch (Exception e) {
            cacheSize = DEFAULT_CACHE_SIZE;
        }
        final AliceDAO dao = new AliceDAO(iam);
        // On a miss, cache.get calls this loader. Guava wraps the SQLException in an
        // ExecutionException, which is why the lookups declare ExecutionException.
        CacheLoader<String, long[]> loader = new CacheLoader<String, long[]>() {

            @Override
            public long[] load(String key) throws SQLException {
                return dao.loadAccountList(key);
            }
        };
        // recordStats turns on Guava's hit, miss and load counters, which are otherwise not
        // collected.
        cache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize).recordStats()
                .build(loader);
        GuavaCache.registerGuavaCacheAsMBean("SmartDB:type=AccountListCache", cache, cacheSize);
        // Preload is skipped in stand-alone mode. It runs asynchronously, so init returns before
        // warming finishes, and early lookups simply load on demand.
        if (isPreloadEnabled() && !Application.getHibikiApplication().isStandAlone()) {
            // Start preload thread if enabled.
            new AlicePreloadThread(this, iam).start();
        }
    }

    /**
     * Missing or invalid configuration falls back to the default of false, and is logged only when
     * the read throws.
     */
    public boolean isPreloadEnabled() {
        try {
            return Application.getHibikiApplication().getSystemDefault().getBoolean(CONF_ENABLE_ALICE_PRELOAD, DEFAULT_ENABLE_ALICE_PRELOASD);
        } catch (Exception e) {
            log.info(String.format("Setting of boolean %s in default.xml is invalid, ignore and use default.", CONF_ENABLE_ALICE_PRELOAD));
            return DEFAULT_ENABLE_ALICE_PRELOASD;
        }
    }

    /**
     * Unknown ids and type 1 accounts get an empty list; all other types read the shared
     * "admin-<id>" entry.
     */
    public AccountList getAdministratableAccountListForGroup(int accountId)
            throws SQLException, ExecutionException {
        final Account account = iam.getAccountInstance(accountId);
        if (account == null || account.getType() == 1) {
            return iam.createAccountList();
        }
        return getAdministratableAccountList(account);
    }

    private AccountList getAdministratableAccountList(Account account) throws ExecutionException {
        // Example: account 42 gives "admin-42". The group path and the user path share this key
        // and are told apart only by the type checks in their public callers.
        String cacheKey = String.format("admin-%d", account.getId());
        return toAccountList(cacheKey);
    }

    /**
     * The mirror of the group variant: only type 1 accounts read the "admin" entry, and null or
     * any other type gets an empty list.
     */
    public AccountList getAdministratableUserAccountList(Account account) throws ExecutionException {
        if (account == null || account.getType() != 1) {
            return iam.createAccountList();
        }
        return getAdministratableAccountList(account);
    }

    public AccountList getSuperordinateAccountList(Account account,
            int depth, int condition) throws ExecutionException {
        // Example: depth 0, condition 2, account 42 gives "sup-0-2-42". canSeeSubordinate uses
        // exactly this depth and condition.
        String cacheKey = String.format("sup-%d-%d-%d", depth, condition, account.getId());
        return toAccountList(cacheKey);
    }

    /**
     * Assigned accounts are the depth-1 superordinate list under the given condition.
     */
    public AccountList getAssignedAccountList(Account account, int condition) throws ExecutionException {
        return getSuperordinateAccountList(account, 1, condition);
    }

    /**
     * @param curly group curly value
     * @param depth depth
     * @param findType 1:USER , 2:GROUP, 3:GROUP+USER
     * @return finded accounts
     * @throws ExecutionException
     */
    private List<Long> getSubordinateAccountListExt(long curly, int depth, int findType) throws ExecutionException {
        // Type 1 accounts have no subordinates, so an empty immutable list is returned without
        // touching the cache.
        if (Curly.getType(curly) == 1) {
            return ImmutableList.of();
        }

        // Depths 0 and 1 are each answered from a single cached "sub-<depth>-<id>" entry. Any
        // other depth, including -1, which addSubordinateGroups treats as unbounded, goes through
        // the recursive walk.
        if (depth == 0 ||
                depth == 1) {
            String cacheKey = String.format("sub-%d-%d", depth, Curly.getAccountId(curly));
            long[] list = cache.get(cacheKey);
            List<Long> result;
            if (findType == 3) {
                // Longs.asList is a fixed-size view backed by the cached array, so writing through
                // it would change the cache entry itself.
                result = Longs.asList(list);
            } else if (findType == 1) {
                result = Lists.newArrayList();
                for (long member : list) {
                    if (Curly.getType(member) == 1) {
                        result.add(member);
                    }
                }
            } else {
                result = Lists.newArrayList();
                for (long member : list) {
                    if (Curly.getType(member) != 1) {
                        result.add(member);
                    }
                }
            }
            return result;
        }
        return getSubordinateGroupAccountList(curly, depth, findType);
    }

    public AccountList getSubordinateAccountList(Account account, int depth, int findType) throws ExecutionException {
        // The account is packed first, so its type check and cache key come from the packed bits
        // rather than the Account object.
        return getSubordinateAccountList(Curly.convertAccount(account), depth, findType);
    }

    private AccountList getSubordinateAccountList(long curly, int depth, int findType) throws ExecutionException {
        if (Curly.getType(curly) == 1) {
            return iam.createAccountList();
        }
        return toAccountList(getSubordinateAccountListExt(curly, depth, findType));
    }

    //long型curlyに含まれるアカウントIDを引き出してAccountList化する。
    private AccountList toAccountList(String key) throws ExecutionException {
        // A missing entry is loaded through AliceDAO. An empty array short-circuits to an empty
        // list, and setSorted(true) marks the result as already ordered, as cached.
        long[] values = cache.get(key);
        if (values == null || values.length == 0) {
            return iam.createAccountList();
        }
        int[] accountIds = new int[values.length];
        for (int index = 0; index < values.length; ++index) {
            accountIds[index] = Curly.getAccountId(values[index]);
        }
        // The order of curly.list is kept when ids is queried from guava cache.
        AccountList al = iam.createAccountList(accountIds);
        al.setSorted(true);
        return al;
    }

    /**
     * Unlike the key-based overload, this one does not call setSorted, because lists from the
     * recursive walk come out of a HashSet in no fixed order.
     */
    private AccountList toAccountList(List<Long> curlys) {
        if (curlys == null || curlys.isEmpty()) {
            return iam.createAccountList();
        }

        int[] accountIds = new int[curlys.size()];
        for (int index = 0; index < curlys.size(); ++index) {
            accountIds[index] = Curly.getAccountId(curlys.get(index));
        }
        return iam.createAccountList(accountIds);
    }

    public AccountList getAssignedProjectAccountList(Account account)
            throws ExecutionException {
        // Types 1 and 3 have no assigned projects; other types read "asnpj-<id>".
        if (account.getType() == 1 || account.getType() == 3) {
            return iam.createAccountList();
        }
        String cacheKey = String.format("asnpj-%d", account.getId());
        return toAccountList(cacheKey);
    }

    public AccountList getMyAdministratorsAccountListForGroup(int accountId)
            throws SQLException, ExecutionException {
        // Returns null for an unknown id and for any type outside 0-4. Types 0 and 1 return a
        // one-element list holding the id itself, and types 2-4 read "myadm-<id>".
        final Account account = iam.getAccountInstance(accountId);
        if (account == null) {
            return null;
        }
        if (account.getType() == 1 || account.getType() == 0) {
            return iam.createAccountList(new int[]{accountId});
        }
        if (account.getType() != 2
                && account.getType() != 3
                && account.getType() != 4) {
            return null;
        }
        String cacheKey = String.format("myadm-%d", accountId);
        return toAccountList(cacheKey);
    }

    /**
     * True only if the primary-member list is non-null and non-empty. That list is read from the
     * cache only for types other than 2, 3 and 4.
     */
    public boolean hasGroupMember(int accountId) throws SQLException, ExecutionException {
        AccountList accountList = getPrimaryMemberAccountList(accountId);
        return accountList != null && !accountList.isEmpty();
    }

    /**
     * Reads "pmymb-<id>" when the account exists and its type is not 2, 3 or 4; otherwise,
     * including for unknown ids, it returns an empty list.
     */
    AccountList getPrimaryMemberAccountList(int accountId) throws SQLException, ExecutionException {
        final Account account = iam.getAccountInstance(accountId);
        if (account != null
                && account.getType() != 2
                && account.getType() != 3
                && account.getType() != 4) {
            String cacheKey = String.format("pmymb-%d", account.getId());
            return toAccountList(cacheKey);
        }
        return iam.createAccountList();
    }

    /**
     * Returns null when no row matches or the query fails; the failure is logged at info level and
     * not rethrown.
     */
    public Account findUserByLoginId(String loginId) {
        Account result = null;
        try {
            String sql = "select ACCOUNT_ID from SYN_HBK_ACCOUNT where LOGIN_ID=?";
            Integer accountId = new DatabaseSessionQueryRunner().query(sql, ImprovedScalarHandler.integerHandler, loginId);
            if (accountId != null) {
                result = iam.getAccountInstance(accountId);
            }
        } catch (SQLException e) {
            log.info(String.format("failed get account for login_id=%s, skip.", loginId), e);
        }
        return result;
    }

    public AccountList findByType(int type) {
        AccountList result;
        try {
            // Rows come back in ORDINAL order, and setSorted(true) tells the AccountList to keep
            // that order.
            String sql = "select ACCOUNT_ID from SYN_HBK_ACCOUNT where TYPE=? order by ORDINAL";
            List<Integer> accountIds = new DatabaseSessionQueryRunner().query(sql, ImprovedScalarListHandler.integerListHandler, type);
            result = iam.createAccountList(accountIds);
            result.setSorted(true);
        } catch (SQLException e) {
            log.info(String.format("failed get accounts for type=%d, skip.", type), e);
            result = iam.createAccountList();
        }
        return result;
    }

    public AccountList findByName(String[] keywords, int condition, int type, int searchMethod) {
        // Delegates to find with no parent, no status filter, offset 0 and no limit, so every
        // match is returned.
        return find(0, keywords, condition, searchMethod, null, ImmutableList.of(Integer.valueOf(type)), 0, null);
    }

    /**
     * Builds the WHERE clauses and the bind list side by side; binds must follow placeholder order
     * in the final SQL: keyword values, then parentId, then status and type values, then any
     * paging values that buildPageSql appends. A fixed account id is always excluded. SQLException
     * yields an empty list.
     */
    public AccountList find(int parentId, String[] keywords, int keywordCondition, int matchMode, List<Integer> status, List<Integer> types, int offset, Integer limit) {
        AccountList result;
        try {
            List<Object> binds = Lists.newArrayList();
            List<String> wheres = Lists.newArrayList();
            wheres.add("ACCOUNT_ID != 2000002");
            if (keywords != null && keywords.length > 0) {
                // Each non-blank keyword adds one parenthesised group of seven "col LIKE ? ESCAPE
                // '$'" tests joined by or, plus seven copies of its escaped value. Example:
                // ["a","b"] with condition 0 gives two groups, ANDed later by buildSql; with any
                // other condition they become "(groupA or groupB)".
                final List<String> fields = ImmutableList.of("NAME", "KANA", "NAME_JA", "NAME_EN", "NAME_ZH", "LOGIN_ID", "EMAIL");
                final List<String> phrases = Lists.transform(fields, new Function<String, String>() {
                    @Override
                    public String apply(String input) {
                        return String.format("%s LIKE ? ESCAPE '$'", input);
                    }
                });
                List<String> perKeywordPhrases = Lists.newArrayList();
                // 同じキーワードが二個以上入力されても許容するが、縮退処理はしない
                for (String keyword : keywords) {
                    // Blank keywords add neither a phrase nor binds, so placeholders and binds
                    // stay paired.
                    if (StringUtils.isBlank(keyword)) {
                        continue;
                    }
                    String dbstr = iam.escapeKeyword(keyword, matchMode);
                    perKeywordPhrases.add(String.format("(%s)", Joiner.on(" or ").join(phrases)));
                    for (int i = 0; i < fields.size(); i++) {
                        binds.add(dbstr);
                    }
                }
                // 単一キーワードはandからor条件に縮退
                if (keywordCondition == 0 || perKeywordPhrases.size() == 1) {
                    wheres.addAll(perKeywordPhrases);
                } else {
                    wheres.add(String.format("(%s)", Joiner.on(" or ").join(perKeywordPhrases)));
                }
            }
            // Restricts results to accounts in parentId's "sub-1" list in SYN_HBK_ALICE. The value
            // is bound after all the keyword binds, matching clause order.
            if (parentId > 0) {
                wheres.add("account_id in (select account_id from SYN_HBK_ALICE where list_id = ? and list_key = 'sub-1')");
                binds.add(Integer.valueOf(parentId));
            }
            if (CollectionUtils.isNotEmpty(status)) {
                wheres.add(WhereinClipper.singleton.makeSQL(status, "status", binds));
            }
            if (CollectionUtils.isNotEmpty(types)) {
                wheres.add(WhereinClipper.singleton.makeSQL(types, "type", binds));
            }

            // The paging values are added only here, after every WHERE bind, because they belong
            // to the outer query wrapped around the base SQL.
            String sql = buildSql("select ACCOUNT_ID from SYN_HBK_ACCOUNT", wheres, "ORDINAL", offset, limit, binds);
            List<Integer> accountIds = new DatabaseSessionQueryRunner().query(sql, ImprovedScalarListHandler.integerListHandler, binds.toArray());
            // Past the first page, buildPageSql's query also returns row 1 (rnum=1) ahead of the
            // page; it is not part of the page.
            if (offset > 0 && !isMySQL() && accountIds != null && !accountIds.isEmpty()) {
                accountIds.remove(0);
            }
            if (accountIds == null || accountIds.isEmpty()) {
                result = iam.createAccountList();
            } else {
                result = iam.createAccountList(accountIds);
                result.setSorted(true);
            }
        } catch (SQLException e) {
            // Only SQLException is caught; the RuntimeException that isMySQL can throw passes
            // through to the caller.
            log.info(String.format("failed find accounts for name=%s, return empty.", Arrays.toString(keywords)), e);
            result = iam.createAccountList();
        }

        return result;
    }

    /**
     * Returns null for an empty select. WHERE clauses are joined with " and ", then the SQL is
     * handed to the MySQL or the rownum pager.
     */
    private String buildSql(String select, List<String> wheres, String orderBy, int offset, Integer limit, List<Object> binds) {
        if (StringUtils.isEmpty(select)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(select);
        if (CollectionUtils.isNotEmpty(wheres)) {
            sb.append(" where ").append(Joiner.on(" and ").join(wheres));
        }
        if (StringUtils.isNotEmpty(orderBy)) {
            sb.append(" order by ").append(orderBy);
        }
        if (isMySQL()) {
            return buildOffsetLimitSql(sb.toString(), offset, limit);
        }
        return buildPageSql(sb.toString(), binds, offset, limit);
    }

    /**
     * Examples: offset 20 with limit 10 gives "limit 20,10"; offset 0 with limit 10 gives "limit
     * 10"; offset 20 with no limit gives "limit 20,2147483647". With neither, the SQL is
     * unchanged.
     */
    private static String buildOffsetLimitSql(String baseSql, int offset, Integer limit) {
        String sql;
        if (offset == 0 && limit == null) {
            sql = baseSql;
        } else {
            String limitPhrase;
            if (limit == null) {
                limitPhrase = String.format("limit %d,%d", offset, Integer.MAX_VALUE);
            } else if (offset == 0) {
                limitPhrase = String.format("limit %d", limit);
            } else {
                limitPhrase = String.format("limit %d,%d", offset, limit);
            }
            sql = String.format("%s %s", baseSql, limitPhrase);
        }
        return sql;
    }

    /**
     * Wraps the query to number its rows and attach COUNT(*) over() as found_rows. Example: offset
     * 20, limit 10 binds 21 and 30 and keeps rnum 1 plus rows 21-30, capped at 11 rows by rownum.
     * Offset 0, limit 10 keeps rnum <= 10. No limit keeps rnum 1 plus rnum > offset. The limit is
     * written into the SQL text, while the offsets are bound.
     */
    private static String buildPageSql(String baseSql, List<Object> binds, int offset, Integer limit) {
        String sql;
        if (offset == 0 && limit == null) {
            sql = baseSql;
        } else {
            String rnumPhrase;
            if (limit == null) {
                rnumPhrase = "rnum=1 or rnum > ?";
                binds.add(offset);
            } else if (offset == 0) {
                rnumPhrase = "rnum <= ? and rownum <= " + limit;
                binds.add(limit);
            } else {
                rnumPhrase = "(rnum=1 or rnum between ? and ?) and rownum <= " + (limit + 1);
                binds.add(offset + 1);
                binds.add(offset + limit);
            }
            sql = String.format("select account_id, found_rows from (select account_id, COUNT(*) over() found_rows, rownum rnum from (%s)) where %s", baseSql, rnumPhrase);
        }
        return sql;
    }

    /**
     * A failure to read the database product name is rethrown as RuntimeException, so callers
     * cannot catch it as SQLException.
     */
    private static boolean isMySQL() {
        try {
            return DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expands a selection into recipients. Type 1 is added directly. Type 2 always adds itself,
     * plus its depth-0 non-user subordinates when the viewer may see them. Visible types 3 and 4
     * walk their direct members: type 2 members with their depth-0 subgroups, type 1 members, and
     * type 4 members with their direct users. Finally, every collected type 2 entry is added along
     * with its direct users. Errors are logged per account, so the rest still proceed.
     */
    public AccountList getDirectorySubAccountWithGroups(AccountList accountList, Account viewer) {
        List<Long> sub = Lists.newArrayList();

        AccountList recipientsList = iam.createAccountList();
        for (Account g : accountList.getObjectList()) {
            switch (g.getType()) {
                case 1:
                    recipientsList.add(g);
                    break;
                case 2:
                    try {
                        if (viewer == null || canSeeSubordinate(Curly.convertAccount(g), viewer)) {
                            // findType 2 at depth 0 reads "sub-0-<id>" and keeps only non-user
                            // entries.
                            sub.addAll(getSubordinateAccountListExt(Curly.convertAccount(g), 0, 2));
                        }
                        sub.add(Curly.convertAccount(g));
                    } catch (Exception e) {
                        log.error("unable to getSubordinateGroupAccountList during prepare SendMessage ID ... " + g.getId(), e);
                    }
                    break;
                case 3:
                case 4:
                    try {
                        if (viewer == null || canSeeSubordinate(Curly.convertAccount(g), viewer)) {
                        } else {
                            // This continue applies to the enclosing for loop, not the switch, so
                            // a hidden type 3 or 4 account contributes nothing.
                            continue;
                        }
                        List<Long> tmp = getSubordinateAccountListExt(Curly.convertAccount(g), 1, 3);
                        for (long curly : tmp) {
                            int type = Curly.getType(curly);
                            if (type == 2) {
                                sub.add(curly);
                                sub.addAll(getSubordinateAccountListExt(curly, 0, 2));
                            } else if (type == 1) {
                                recipientsList.add(Curly.getAccountId(curly));
                            } else if (type == 4) {
                                recipientsList.add(Curly.getAccountId(curly));
                                recipientsList.addAll(toAccountList(getSubordinateAccountListExt(curly, 1, 1)));
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    break;
                default:
                    break;
            }
        }
        // Only type 2 entries survive this pass; type 3 or 4 entries collected from depth-0 lists
        // are dropped.
        List<Long> subGroup = Lists.newArrayList();
        for (Long curly : sub) {
            if (Curly.getType(curly.longValue()) == 2) {
                subGroup.add(curly);
                recipientsList.add(Curly.getAccountId(curly.longValue()));
            }
        }
        if (!subGroup.isEmpty()) {
            try {
                recipientsList.merge(getDirectUserAccountList(subGroup));
            } catch (ExecutionException e) {
                log.error("unable to getDirectUserAccountList for " + Longs.toArray(subGroup), e);
            }
        }
        return recipientsList;
    }

    /**
     * Differs from the variant above in three ways: a hidden type 2 selection is skipped entirely,
     * type 4 members add only their direct users and not themselves, and collected groups are not
     * added as recipients, only the users directly under them.
     */
    public AccountList getDirectorySubAccount(AccountList accountList, Account viewer) {
        List<Long> sub = Lists.newArrayList();

        AccountList recipientsList = iam.createAccountList();
        for (Account g : accountList.getObjectList()) {
            switch (g.getType()) {
                case 1:
                    recipientsList.add(g);
                    break;
                case 2:
                    try {
                        if (viewer == null || canSeeSubordinate(Curly.convertAccount(g), viewer)) {
                        } else {
                            continue;
                        }
                        sub.addAll(getSubordinateAccountListExt(Curly.convertAccount(g), 0, 2));
                        sub.add(Curly.convertAccount(g));
                    } catch (Exception e) {
                        log.error("unable to getSubordinateGroupAccountList during prepare SendMessage ID ... " + g.getId(), e);
                    }
                    break;
                case 3:
                case 4:
                    try {
                        if (viewer == null || canSeeSubordinate(Curly.convertAccount(g), viewer)) {
                        } else {
                            continue;
                        }

                        for (long curly : getSubordinateAccountListExt(Curly.convertAccount(g), 1, 3)) {
                            if (Curly.getType(curly) == 2) {
                                sub.add(curly);
                                sub.addAll(getSubordinateAccountListExt(curly, 0, 2));
                            } else if (Curly.getType(curly) == 1) {
                                recipientsList.add(Curly.getAccountId(curly));
                            } else if (Curly.getType(curly) == 4) {
                                // Calls the private packed-long overload, which returns an empty
                                // list for type 1 and otherwise reads the direct user members.
                                recipientsList.addAll(getSubordinateAccountList(curly, 1, 1));
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    break;
                default:
                    break;
            }
        }
        // Iterables.filter is lazy, so it is copied into a list before the emptiness check and
        // iteration.
        List<Long> subGroup = Lists.newArrayList(Iterables.filter(sub, new Predicate<Long>() {

            @Override
            public boolean apply(Long input) {
                return Curly.getType(input.longValue()) == 2;
            }
        }));
        if (!subGroup.isEmpty()) {
            try {
                recipientsList.merge(getDirectUserAccountList(subGroup));
            } catch (ExecutionException e) {
                log.error("unable to getDirectUserAccountList for " + Longs.toArray(subGroup), e);
            }
        }
        return recipientsList;
    }

    /**
     * For each packed group, reads its "sub-1" entry, keeps the type 1 members and adds their ids.
     */
    private AccountList getDirectUserAccountList(List<Long> curlys) throws ExecutionException {
        AccountList accountList = iam.createAccountList();
        for (Long curly : curlys) {
            List<Long> vals = getSubordinateAccountListExt(curly, 1, 1);
            accountList.addAll(Curly.convertToAccountIds(vals));
        }
        return accountList;
    }

    public boolean canSeeSubordinate(Account account, Account viewer) throws Exception {
        return canSeeSubordinate(Curly.convertAccount(account), viewer);
    }

    /**
     * Only permit value 2 restricts visibility. Under it, a null viewer is refused; a viewer whose
     * "sup-0-2" list contains the account is allowed; otherwise the viewer's administratable list
     * decides, with the group path for types 0, 2, 3, 4 and the user path for type 1. Any other
     * viewer type is refused.
     */
    public boolean canSeeSubordinate(long curly, Account viewer) throws Exception {
        if (Curly.getPermit(curly) != 2) {
            return true; //アカウントが常時閲覧可能モードのときは未ログインユーザでも閲覧できる
        }
        if (viewer == null) {
            return false;
        }

        AccountList sup = getSuperordinateAccountList(viewer, 0, 2);
        if (sup.contains(Curly.getAccountId(curly))) {
            return true; //上長であれば見ることができる
        }
        //アカウントが上長モード、かつ、viewerが上長ではない際
        AccountList adm = null;
        switch (viewer.getType()) {
            case 0:
            case 2:
            case 3:
            case 4:
                adm = getAdministratableAccountListForGroup(viewer.getId());
                break;
            case 1:
                adm = getAdministratableUserAccountList(viewer);
                break;
			default:
				break;
        }
        return adm != null ? adm.contains(Curly.getAccountId(curly)) : false;
    }

    /**
     * A snapshot of key to array length for the current entries; keys whose arrays are empty are
     * left out.
     */
    Map<String, Integer> cloneCacheAsMap() {
        Map<String, Integer> map = Maps.newHashMap();
        for (Map.Entry<String, long[]> entry : cache.asMap().entrySet()) {
            int length = entry.getValue().length;
            if (length > 0) {
                map.put(entry.getKey(), length);
            }
        }
        return map;
    }

    /**
     * The size is read before invalidation, so the returned count is the entry count just before
     * clearing; cleanUp runs Guava's pending maintenance immediately.
     */
    int clearCache() {
        int len = this.getSize();
        cache.invalidateAll();
        cache.cleanUp();
        log.info(String.format("All %d entries in %s cache have been cleared.", len, getName()));
        return len;
    }

    /**
     * Entries are put directly, bypassing the loader, and the arrays are stored as given.
     */
    void setCache(Map<String, long[]> map) {
        cache.putAll(map);
    }

    @Override
    public void clear() {
        // After clearing, preload is restarted under the same conditions as in init, so warm-up
        // repeats in the background.
        clearCache();
        if (isPreloadEnabled() && !Application.getHibikiApplication().isStandAlone()) {
            // Start preload thread if enabled.
            new AlicePreloadThread(this, iam).start();
        }
    }

    @Override
    public void expire(int accountId, boolean expireHierarchy) {
    }

    @Override
    public String getName() {
        return "Alice";
    }

    @Override
    public int getSize() {
        // Guava's size is a long and approximate; the cast assumes it fits in an int.
        return (int)cache.size();
    }

    /**
     * Any type other than PRINCIPAL maps to "proxy". Example: PRINCIPAL with gid 7 gives
     * "princp-7". A load failure yields an empty list instead of an exception.
     */
    public AccountList getSuperior(Account.SuperiorType type, int gid) {
        String listKey;
        if (type == Account.SuperiorType.PRINCIPAL) {
            listKey = "princp";
        } else {
            listKey = "proxy";
        }
        String cacheKey = String.format("%s-%d", listKey, gid);
        try {
            return toAccountList(cacheKey);
        } catch (ExecutionException e) {
            return iam.createAccountList();
        }
    }

    /**
     * Same key scheme with the "_for" suffix, for example "proxy_for-7". A load failure likewise
     * yields an empty list.
     */
    public AccountList getOwnerGroupsBySuperior(Account.SuperiorType type, int mid) {
        String listKey;
        if (type == Account.SuperiorType.PRINCIPAL) {
            listKey = "princp_for";
        } else {
            listKey = "proxy_for";
        }
        String cacheKey = String.format("%s-%d", listKey, mid);
        try {
            return toAccountList(cacheKey);
        } catch (ExecutionException e) {
            return iam.createAccountList();
        }
    }

    /**
     * Used for depths other than 0 and 1. Members and groups are gathered into a HashSet, so
     * duplicates collapse and order is lost. With findType 1, only type 1 entries are returned.
     * With findType 2, addSubordinateMembers returns at once, so only groups are gathered.
     */
    private List<Long> getSubordinateGroupAccountList(long curly, int depth, int findType) throws ExecutionException {
        Set<Long> result = new HashSet<Long>();
        addSubordinateMembers(result, curly, depth, findType);
        addSubordinateGroups(result, curly, depth, findType, true);
        if (findType == 1) {
            List<Long> users = new ArrayList<Long>();
            for (long member : result) {
                if (Curly.getType(member) == 1) {
                    users.add(member);
                }
            }
            return users;
        } else {
            return new ArrayList<Long>(result);
        }
    }

    /**
     * depth is decremented once per level unless it is -1, which never stops. Example: depth 2
     * from G becomes 1, so G's child groups are expanded one level more; inside that call depth
     * drops to 0, and grandchildren are only added, not expanded. Type 3 children are never
     * descended into, and with addProject false they are skipped entirely. Children already in the
     * set are skipped.
     */
    private void addSubordinateGroups(Set<Long> curlys, long curly, int depth,
            int findType, boolean addProject) throws ExecutionException {
        Set<Long> directSubGroup = getDirectSubordinateGroupAccountList(curly);
        if (depth != -1) {
            depth--;
        }

        for (long subCurly : directSubGroup) {
            if ((addProject == false && Curly.getType(subCurly) == 3)
                    || curlys.contains(subCurly)) {
                continue;
            }
            if (Curly.getType(subCurly) != 3 && (depth > 0 || depth == -1)) {
                addSubordinateMembers(curlys, subCurly, depth, findType);
                addSubordinateGroups(curlys, subCurly, depth, findType, addProject);
            }
            if ((findType & 2) != 0) {
                curlys.add(subCurly);
            }
        }
    }

    /**
     * The direct non-user subordinates come from the same "sub-1-<id>" entry used for members,
     * filtered to exclude type 1.
     */
    private Set<Long> getDirectSubordinateGroupAccountList(long curly) throws ExecutionException {
        String cacheKey = String.format("sub-1-%d", Curly.getAccountId(curly));
        long[] list = cache.get(cacheKey);
        Set<Long> directSubGroup = new HashSet<Long>();
        for (long member : list) {
            if (Curly.getType(member) != 1) {
                directSubGroup.add(member);
            }
        }
        return directSubGroup;
    }

    /**
     * Does nothing unless findType includes bit 1. A type 3 account contributes its non-user sub-1
     * entries, each expanded without projects when depth is above 1 or -1. Type 2 and 4 accounts
     * contribute their direct users.
     */
    private void addSubordinateMembers(Set<Long> curlys, long curly, int depth, int findType)
            throws ExecutionException {
        if ((findType & 1) == 0) {
            return;
        }

        Set<Long> directGroups = getDirectProjectMemberGroup(curly);
        for (long subCurly : directGroups) {
            if (!curlys.contains(subCurly)) {
                curlys.add(subCurly);
                if (depth > 1 || depth == -1) {
                    addSubordinateGroups(curlys, subCurly, depth, findType, false);
                }
            }
        }

        Set<Long> directUsers = getDirectGroupMemberUser(curly);
        curlys.addAll(directUsers);
    }

    private Set<Long> getDirectGroupMemberUser(long curly) throws ExecutionException {
        Set<Long> curlys = new HashSet<Long>();
        // Only types 2 and 4 are read; any other type yields an empty set without a cache lookup.
        if (Curly.getType(curly) == 2
                || Curly.getType(curly) == 4) {
            String cacheKey = String.format("sub-1-%d", Curly.getAccountId(curly));
            long[] list = cache.get(cacheKey);
            for (long member : list) {
                if (Curly.getType(member) != 1) {
                    continue;
                }

                // Users with status 8 are left out unless the account manager's
                // includeDisabledAccounts() returns true.
                if (iam.includeDisabledAccounts() || Curly.getStatus(member) != 8) {
                    curlys.add(member);
                }
            }
        }
        return curlys;
    }

    private Set<Long> getDirectProjectMemberGroup(long curly) throws ExecutionException {
        Set<Long> curlys = new HashSet<Long>();
        // Only type 3 accounts are read; their non-user "sub-1" entries are returned.
        if (Curly.getType(curly) == 3) {
            String cacheKey = String.format("sub-1-%d", Curly.getAccountId(curly));
            long[] list = cache.get(cacheKey);
            for (long member : list) {
                if (Curly.getType(member) != 1) {
                    curlys.add(member);
                }
            }
        }
        return curlys;
    }
}
