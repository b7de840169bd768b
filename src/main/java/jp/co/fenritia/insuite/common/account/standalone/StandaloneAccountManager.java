/*
 * Stores and serves accounts kept in the application's own relational tables. Each account has one
 * main row in TBL_HBK_ACCOUNT. Localized names, phonetic names and descriptions sit in three side
 * tables keyed by account and locale, and group membership sits in a hierarchy table. Reads go
 * through getAccountInstance, which filters by ID range, answers the fixed root account directly,
 * checks an in-memory cache and only then loads from the database. Writes replace the main row,
 * fully rewrite the localized rows and signal cache expiration. init must run first, and if
 * seeding the administrator fails, the read methods stop returning accounts.
 */
package jp.co.fenritia.insuite.common.account.standalone;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.cache.AccountCacheTime;
import jp.co.fenritia.insuite.common.account.cache.AccountListCache;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationChecker;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationCheckerImpl;
import jp.co.fenritia.insuite.common.account.cache.CacheGroup;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DbString;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandaloneAccountManager implements AccountManager {
    private static Log log = LogFactory.getLog(StandaloneAccountManager.class);

    /**
     * Name of the database sequence that insertRow draws new account IDs from; init creates it
     * starting at ACCOUNT_ID_ORIGIN.
     */
    private static final String SEQ_STANDALONE_ACCOUNT_ID = "sa_account_id";
    /**
     * Credentials given to the administrator row that init seeds when ADMIN_ACCOUNT_ID has no live
     * row.
     */
    private static final String DEFAULT_ADMIN_LOGINID = "administrator";
    private static final String DEFAULT_ADMIN_PASSWORD = "changethispassword";

    /**
     * First ID the sequence hands out; IDs from TOP_ACCOUNT_ID up to one below this value are left
     * for fixed accounts such as the root and the administrator.
     */
    protected static final int ACCOUNT_ID_ORIGIN = 11001001;
    /**
     * Fixed ID of the root account. getAccountInstance returns the StandaloneAccountRoot singleton
     * for it without touching cache or database, and every account built by newAccount points to
     * it as its root.
     */
    protected static final int TOP_ACCOUNT_ID = 11000000;
    /**
     * Fixed ID of the seeded administrator; it lies below ACCOUNT_ID_ORIGIN, so the sequence never
     * hands it out.
     */
    protected static final int ADMIN_ACCOUNT_ID = 11000001;

    /**
     * Inclusive low and high ID pairs owned by this manager; isMime accepts an ID that falls
     * inside any pair, and getIdRange hands out this same list.
     */
    private static List<int[]> IDRANGE = new ArrayList<int[]>();

    static {
        // One range covering the root, the administrator and every sequence value up to the
        // sequence maximum of 19999999 set in init.
        IDRANGE.add(new int[] {11000000,  19999999});
    }

    /**
     * Per-account cache, null until init assigns it; getAccountInstance and delete skip it while
     * null, which is the case while insertAdministrator runs.
     */
    private AccountCacheTime accountCache = null;
    /**
     * Built in init alongside the account cache and registered in the same cache group; within
     * this class it is only initialised and terminated.
     */
    private AccountListCache accountListCache = null;
    /**
     * Cleared by insertAdministrator when seeding fails; getAccountInstance and the find methods
     * then answer null or an empty list instead of querying.
     */
    private boolean activated = true;

    /**
     * Resolves an ID to an account, returning null when the manager is disabled, the ID is outside
     * IDRANGE or no live row exists. findByName, findByType, findByLoginId and getInfoUrl funnel
     * their IDs through here, so they all share its cache. The checks run cheapest first; for
     * example, ID 10999999 fails the range test before any lookup.
     */
    @Override
    public Account getAccountInstance(int accountId) throws SQLException {
        if (!activated) {
            return null;
        }

        if (!isMime(accountId)) {
            return null;    // not found
        }

        Account account = null;

        // TOP_ACCOUNT_ID
        if (accountId == TOP_ACCOUNT_ID) {
            // The root account is answered from its singleton before the cache is consulted, so it
            // is never cached or read from TBL_HBK_ACCOUNT.
            return StandaloneAccountRoot.singleton;
        }

        if (accountCache != null) {
            account = accountCache.get(accountId);
            if (account != null) {
                return account;
            }
        }

        // Only a found account is cached, so an ID with no live row is queried again on every
        // call.
        account = _getAccountInstance(accountId);

        if (accountCache != null && account != null) {
            accountCache.put(account);
        }

        return account;
    }

    /**
     * Builds an empty in-memory account whose root is TOP_ACCOUNT_ID; nothing is written until
     * updateAccount is called with it.
     */
    public StandaloneAccount newAccount(int accountId) {
        StandaloneAccount account = new StandaloneAccount(accountId);
        account.setRootAccount(TOP_ACCOUNT_ID);
        return account;
    }

    /**
     * Loads one account in its own database session. The main row must exist with DEL_FLAG=0;
     * names, phonetic names and descriptions are then added from the side tables over the same
     * session. The outer finally closes the session even when a query throws.
     */
    private Account _getAccountInstance(int accountId) throws SQLException {
        StandaloneAccount account = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            PreparedStatement st = null;
            ResultSet rset = null;
            try {
                String sql = "SELECT * FROM TBL_HBK_ACCOUNT WHERE ACCOUNT_ID=? AND DEL_FLAG=0";
                st = db.getConnection().prepareStatement(sql);
                st.setInt(1, accountId);
                rset = st.executeQuery();
                // ACCOUNT_ID is the primary key, so at most one row can match and a single next()
                // is enough.
                if (rset.next()) {
                    account = newAccount(accountId);
                    account.setType(rset.getInt("ACCOUNT_TYPE"));
                    account.setStatus(rset.getInt("ACCOUNT_STATUS"));
                    account.setLoginId(DbString.parse(rset.getString("LOGIN_ID")));
                    account.setPassword(DbString.parse(rset.getString("PASSWORD")));
                    account.setSortOrder(rset.getInt("SORT_ORDER"));
                    account.setBaseDirectory(DbString.parse(rset.getString("BASE_DIR")));
                    account.setEmail(DbString.parse(rset.getString("MAIL_ADDR")));
                    account.setLocale(DbString.parse(rset.getString("LOCALE")));
                    account.setTimeZone(DbString.parse(rset.getString("TIMEZONE")));
                }
            } finally {
                if (rset != null) {rset.close();}
                if (st != null) {st.close();}
            }

            // A missing or logically deleted row yields null with a warning, and the side tables
            // are then not read.
            if (account == null ) {
                log.warn("accountId=" + String.valueOf(accountId) + " is not found on TBL_HBK_ACCOUNT.");
            } else {
                setAccountName(db, account);
                setAccountPhoneticName(db, account);
                setAccountDesc(db, account);
            }
        } finally {
            if (db != null) {db.close();}
        }
        return account;
    }

    /**
     * Adds one localized name per TBL_HBK_ACCOUNT_NAME row. getLocaleObject turns the stored
     * locale code into a Locale, so a stored ja comes back as Locale.JAPAN.
     */
    private void setAccountName(DatabaseSession db, StandaloneAccount account) throws SQLException {
        PreparedStatement st = null;
        ResultSet rset = null;

        try {
            String sql = "SELECT NAME,LOCALE FROM TBL_HBK_ACCOUNT_NAME WHERE ACCOUNT_ID=?";
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, account.getId());
            rset = st.executeQuery();
            while (rset.next()) {
                String name = DbString.parse(rset.getString("NAME"));
                Locale locale = getLocaleObject(DbString.parse(rset.getString("LOCALE")));
                if (name != null && locale != null) {
                    account.setName(locale, name);
                }
            }
        } finally {
            if (rset != null) {rset.close();}
            if (st != null) {st.close();}
        }
    }

    /**
     * Same pattern as setAccountName, reading TBL_HBK_ACCOUNT_PNAME to fill the phonetic name per
     * locale.
     */
    private void setAccountPhoneticName(DatabaseSession db, StandaloneAccount account) throws SQLException {
        PreparedStatement st = null;
        ResultSet rset = null;
        try {
            String sql = "SELECT PHONETIC_NAME,LOCALE FROM TBL_HBK_ACCOUNT_PNAME WHERE ACCOUNT_ID=?";
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, account.getId());
            rset = st.executeQuery();
            while (rset.next()) {
                String phoneticName = DbString.parse(rset.getString("PHONETIC_NAME"));
                Locale locale = getLocaleObject(DbString.parse(rset.getString("LOCALE")));
                if (phoneticName != null && locale != null) {
                    account.setPhoneticName(locale, phoneticName);
                }
            }
        } finally {
            if (rset != null) {rset.close();}
            if (st != null) {st.close();}
        }
    }

    /**
     * Same pattern as setAccountName, reading TBL_HBK_ACCOUNT_DESC to fill the description per
     * locale.
     */
    private void setAccountDesc(DatabaseSession db, StandaloneAccount account) throws SQLException {
        PreparedStatement st = null;
        ResultSet rset = null;
        try {
            String sql = "SELECT DESCRIPTION,LOCALE FROM TBL_HBK_ACCOUNT_DESC WHERE ACCOUNT_ID=?";
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, account.getId());
            rset = st.executeQuery();
            while (rset.next()) {
                String description = DbString.parse(rset.getString("DESCRIPTION"));
                Locale locale = getLocaleObject(DbString.parse(rset.getString("LOCALE")));
                if (description != null && locale != null) {
                    account.setDescription(locale, description);
                }
            }
        } finally {
            if (rset != null) {rset.close();}
            if (st != null) {st.close();}
        }
    }

    /**
     * Runs the logical delete in its own transaction. On any exception the transaction is rolled
     * back and the error is logged and rethrown; finally closes the session in every case.
     */
    public void delete(Account account) throws Exception {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            db.beginTransaction();
            delete(db, account);
            db.commit();
        } catch (Exception e) {
            if (db != null) {db.rollback();}
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            if (db != null) {db.close();}
        }
    }
    /**
     * Variant for callers that already hold a session and own its transaction. The row stays in
     * the table with DEL_FLAG=1, so every lookup filtered on DEL_FLAG=0 stops seeing it. The
     * localized rows and hierarchy rows are left as they are.
     */
    public void delete(DatabaseSession db, Account account) throws Exception {
        // LOGIN_IDの先頭に現在時刻(ミリ秒)を付けて論理削除する
        String sql = "UPDATE TBL_HBK_ACCOUNT SET LOGIN_ID=?,DEL_FLAG=1 WHERE ACCOUNT_ID=?";
        PreparedStatement st = null;
        try {
            st = db.getConnection().prepareStatement(sql);
            // Example: login ID user1 deleted when currentTimeMillis returns 123 becomes
            // 123-user1, so the deleted row no longer carries its former login ID.
            st.setString(1, String.valueOf(System.currentTimeMillis()) + "-" + account.getLoginId());
            st.setInt(2, account.getId());
            st.executeUpdate();
            // Drops the account from the local cache and passes its ID to the shared expiration
            // checker so cached copies held elsewhere can be expired.
            if (accountCache != null) {accountCache.remove(account.getId());}
            CacheExpirationCheckerImpl.getInstance().notifyExpiration(new int[]{account.getId()});
        } finally {
            if (st != null) {st.close();}
        }
    }

    /**
     * Saves an account in its own transaction, with the same rollback, logging and rethrow
     * handling as delete(Account).
     */
    public void updateAccount(Account account) throws Exception {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            db.beginTransaction();
            updateAccount(db, account);
            db.commit();
        } catch (Exception e) {
            if (db != null) {db.rollback();}
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            if (db != null) {db.close();}
        }
    }

    /**
     * Upserts the main row, then rewrites all three localized tables and signals expiration for
     * the ID; the caller owns the transaction. The argument must be a StandaloneAccount, otherwise
     * the cast throws ClassCastException. The upsert must come first because insertRow may assign
     * the ID that the localized writes use.
     */
    public void updateAccount(DatabaseSession db, Account _account) throws Exception {
        StandaloneAccount account = (StandaloneAccount)_account;
        if (isUpdate(db, account)) {
            updateRow(db, account);
        } else {
            insertRow(db, account);
        }
        insertOrUpdateName(db, account);
        insertOrUpdatePhoneticName(db, account);
        insertOrUpdateDesc(db, account);

        CacheExpirationCheckerImpl.getInstance().notifyExpiration(new int[]{account.getId()});
    }

    /**
     * Replaces every TBL_HBK_ACCOUNT_NAME row of the account: all rows are deleted, then each
     * usable map entry is inserted. If no inserted entry matched the account's own language, one
     * more row is added for that language from getName(). The flag stops a second row for the same
     * language, which the (ACCOUNT_ID, LOCALE) key would reject. Example: locale ja_JP and map
     * {en=Taro} give rows (en, Taro) and (ja, getName()).
     */
    private void insertOrUpdateName(DatabaseSession db, StandaloneAccount account) throws SQLException {
        Map<String, String> nameMap = account.getI18nNameMap();

        PreparedStatement st = null;
        try {
            // delete all
            String sql = "DELETE FROM TBL_HBK_ACCOUNT_NAME WHERE ACCOUNT_ID=?";
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, account.getId());
            st.executeUpdate();
        } finally {
            // st is reset to null so that, if preparing the insert statement throws, the second
            // finally does not close the delete statement again.
            if (st != null) {st.close(); st=null;}
        }

        try {
            // insert all
            String sql = "INSERT INTO TBL_HBK_ACCOUNT_NAME(ACCOUNT_ID,LOCALE,NAME) VALUES(?,?,?)";
            // One statement is prepared and reused; the account ID bound once stays set while the
            // language and text parameters change per row.
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, account.getId());
            String myLang = account.getLocale().getLanguage();
            boolean setMyLang = false;
            for (Map.Entry<String, String> entry : nameMap.entrySet()) {
                String lang = entry.getKey();
                String name = entry.getValue();
                // Entries with a null or empty language or text are skipped rather than written,
                // and they do not count toward setMyLang.
                if (lang == null || lang.length() == 0 || name == null || name.length() == 0) {
                    continue;
                }
                st.setString(2, lang);
                st.setString(3, name);
                st.executeUpdate();
                // lang is compared with the language part of the account locale, so a map key must
                // be a bare language code such as en to count as the account's own language.
                if (lang.equals(myLang)) {
                    setMyLang = true;
                }
            }
            // set my language
            if (!setMyLang) {
                // The fallback row stores the language code alone, so a locale of ja_JP is written
                // as ja; getLocaleObject maps that back to Locale.JAPAN on reading.
                st.setString(2, myLang);
                st.setString(3, DbString.convert(account.getName()));
                st.executeUpdate();
            }
        } finally {
            if (st != null) {st.close();}
        }
    }

    /**
     * Same delete-then-insert rewrite as insertOrUpdateName for TBL_HBK_ACCOUNT_PNAME, with
     * getPhoneticName() filling the account's own language when the map lacks it.
     */
    private void insertOrUpdatePhoneticName(DatabaseSession db, StandaloneAccount account) throws SQLException {
        Map<String, String> nameMap = account.getI18nPhoneticNameMap();

        PreparedStatement st = null;
        try {
            // delete all
            String sql = "DELETE FROM TBL_HBK_ACCOUNT_PNAME WHERE ACCOUNT_ID=?";
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, account.getId());
            st.executeUpdate();
        } finally {
            if (st != null) {st.close(); st=null;}
        }

        try {
            // insert all
            String sql = "INSERT INTO TBL_HBK_ACCOUNT_PNAME(ACCOUNT_ID,LOCALE,PHONETIC_NAME) VALUES(?,?,?)";
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, account.getId());
            String myLang = account.getLocale().getLanguage();
            boolean setMyLang = false;
            for (Map.Entry<String, String> entry : nameMap.entrySet()) {
                String lang = entry.getKey();
                String name = entry.getValue();
                if (lang == null || lang.length() == 0 || name == null || name.length() == 0) {
                    continue;
                }
                st.setString(2, lang);
                st.setString(3, name);
                st.executeUpdate();
                if (lang.equals(myLang)) {
                    setMyLang = true;
                }
            }
            // set my language
            if (!setMyLang) {
                st.setString(2, myLang);
                st.setString(3, DbString.convert(account.getPhoneticName()));
                st.executeUpdate();
            }
        } finally {
            if (st != null) {st.close();}
        }
    }

    /**
     * Same delete-then-insert rewrite for TBL_HBK_ACCOUNT_DESC, with getDescription() as the
     * fallback for the account's own language.
     */
    private void insertOrUpdateDesc(DatabaseSession db, StandaloneAccount account) throws SQLException {
        Map<String, String> descMap = account.getI18nDescMap();

        PreparedStatement st = null;
        try {
            // delete all
            String sql = "DELETE FROM TBL_HBK_ACCOUNT_DESC WHERE ACCOUNT_ID=?";
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, account.getId());
            st.executeUpdate();
        } finally {
            if (st != null) {st.close(); st=null;}
        }

        try {
            // insert all
            String sql = "INSERT INTO TBL_HBK_ACCOUNT_DESC(ACCOUNT_ID,LOCALE,DESCRIPTION) VALUES(?,?,?)";
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, account.getId());
            String myLang = account.getLocale().getLanguage();
            boolean setMyLang = false;
            for (Map.Entry<String, String> entry : descMap.entrySet()) {
                String lang = entry.getKey();
                String description = entry.getValue();
                if (lang == null || lang.length() == 0 || description == null || description.length() == 0) {
                    continue;
                }
                st.setString(2, lang);
                st.setString(3, description);
                st.executeUpdate();
                if (lang.equals(myLang)) {
                    setMyLang = true;
                }
            }
            // set my language
            if (!setMyLang) {
                st.setString(2, myLang);
                st.setString(3, DbString.convert(account.getDescription()));
                st.executeUpdate();
            }
        } finally {
            if (st != null) {st.close();}
        }
    }

    /**
     * Overwrites the main row's editable columns and update stamps. BASE_DIR and the registration
     * columns are not in the SET list, so they keep the values written by insertRow.
     */
    private void updateRow(DatabaseSession db, StandaloneAccount account) throws SQLException {
        PreparedStatement st = null;

        // When no requesting account is available, 0 is stored as the updater.
        Account updator = SessionValidator.getRequestAccount();
        int updAccountId = 0;
        if (updator != null) {
            updAccountId = updator.getId();
        }
        // Timestamp stored in UPD_DATE in the textual form produced by DateUtil.serializeDate.
        String updDate = DateUtil.serializeDate(new Date());

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE TBL_HBK_ACCOUNT SET ");
            sql.append("ACCOUNT_TYPE=?,");
            sql.append("ACCOUNT_STATUS=?,");
            sql.append("LOGIN_ID=?,");
            sql.append("PASSWORD=?,");
            sql.append("SORT_ORDER=?,");
            sql.append("MAIL_ADDR=?,");
            sql.append("LOCALE=?,");
            sql.append("TIMEZONE=?,");
            sql.append("UPD_ACCOUNT=?,");
            sql.append("UPD_DATE=?");
            sql.append(" WHERE ACCOUNT_ID=?");
            st = db.getConnection().prepareStatement(sql.toString());
            // Parameter order must match the column order in the SQL text above; idx reaches 11
            // for the ACCOUNT_ID in the WHERE clause.
            int idx = 1;
            st.setInt(idx++, account.getType());
            st.setInt(idx++, account.getStatus());
            st.setString(idx++, DbString.convert(account.getLoginId()));
            st.setString(idx++, DbString.convert(account.getPassword()));
            st.setInt(idx++, account.getSortOrder());
            st.setString(idx++, DbString.convert(account.getEmail()));
            // A null locale or time zone falls back to the application's system value, so these
            // two columns are filled on every write from here.
            st.setString(idx++, account.getLocale() != null ? account.getLocale().toString() : Application.getHibikiApplication().getSystemLocale().toString());
            st.setString(idx++, account.getTimeZone() != null ? account.getTimeZone().getID() : Application.getHibikiApplication().getSystemTimeZone().toString());
            st.setInt(idx++, updAccountId);
            st.setString(idx++, updDate);
            st.setInt(idx++, account.getId());
            st.executeUpdate();
        } finally {
            if (st != null) {st.close();}
        }
    }

    /**
     * Creates the main row. An ID of zero or below is first replaced by the next sequence value,
     * and the object is updated in place, so the caller sees the new ID. The base directory is
     * derived from that ID and recorded both on the object and in BASE_DIR. One updater and
     * timestamp fill both the update and registration column pairs.
     */
    private void insertRow(DatabaseSession db, StandaloneAccount account) throws SQLException {
        PreparedStatement st = null;

        Account updator = SessionValidator.getRequestAccount();
        int updAccountId = 0;
        if (updator != null) {
            updAccountId = updator.getId();
        }
        String updDate = DateUtil.serializeDate(new Date());
        if (account.getId() <= 0) {
            // The sequence value is narrowed to int; the sequence maximum of 19999999 set in init
            // fits in an int.
            account.setId((int)Application.getHibikiApplication().getNextSequentialNumber(SEQ_STANDALONE_ACCOUNT_ID));
        }
        // The directory is created on disk here, before the INSERT executes.
        String baseDirecotry = generateBaseDirectory(account.getId());
        account.setBaseDirectory(baseDirecotry);

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO TBL_HBK_ACCOUNT(");
            sql.append("ACCOUNT_ID,");
            sql.append("ACCOUNT_TYPE,");
            sql.append("ACCOUNT_STATUS,");
            sql.append("LOGIN_ID,");
            sql.append("PASSWORD,");
            sql.append("SORT_ORDER,");
            sql.append("BASE_DIR,");
            sql.append("MAIL_ADDR,");
            sql.append("LOCALE,");
            sql.append("TIMEZONE,");
            sql.append("UPD_ACCOUNT,");
            sql.append("UPD_DATE,");
            sql.append("REG_ACCOUNT,");
            sql.append("REG_DATE");
            sql.append(") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            st = db.getConnection().prepareStatement(sql.toString());

            // Fourteen parameters in column order: positions 11 and 13 both take the updater, and
            // 12 and 14 the same timestamp, so a new row starts with identical update and
            // registration stamps.
            int idx = 1;
            st.setInt(idx++, account.getId());
            st.setInt(idx++, account.getType());
            st.setInt(idx++, account.getStatus());
            st.setString(idx++, DbString.convert(account.getLoginId()));
            st.setString(idx++, DbString.convert(account.getPassword()));
            st.setInt(idx++, account.getSortOrder());
            st.setString(idx++, DbString.convert(baseDirecotry));
            st.setString(idx++, DbString.convert(account.getEmail()));
            st.setString(idx++, account.getLocale() != null ? account.getLocale().toString() : Application.getHibikiApplication().getSystemLocale().toString());
            st.setString(idx++, account.getTimeZone() != null ? account.getTimeZone().getID() : Application.getHibikiApplication().getSystemTimeZone().toString());
            st.setInt(idx++, updAccountId);
            st.setString(idx++, updDate);
            st.setInt(idx++, updAccountId);
            st.setString(idx++, updDate);
            st.executeUpdate();
        } finally {
            if (st != null) {st.close();}
        }
    }

    /**
     * Replaces the group's membership rows in TBL_HBK_ACCOUNT_HIERARCHY with the given members. A
     * member listed twice would repeat a (SUP_ACCOUNT_ID, SUB_ACCOUNT_ID) pair, which the primary
     * key rejects.
     */
    public void setMembers(DatabaseSession db, StandaloneAccount group, AccountList members) throws SQLException {
        // 一括削除してから登録しにいく
        // このメソッドではトランザクションは張らない
        deleteAllMembers(db, group);
        insertMembers(db, group, members);
    }

    /**
     * One prepared statement has the group ID bound once, and each member adds one (group, member)
     * row; an empty list leaves the group with no members after the delete.
     */
    private void insertMembers(DatabaseSession db, StandaloneAccount group, AccountList members) throws SQLException {
        String sql = "INSERT INTO TBL_HBK_ACCOUNT_HIERARCHY(SUP_ACCOUNT_ID,SUB_ACCOUNT_ID) VALUES(?,?)";
        PreparedStatement st = null;
        try {
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, group.getId());
            for (Account member : members.getObjectList()) {
                st.setInt(2, member.getId());
                st.executeUpdate();
            }
        } finally {
            if (st != null) {st.close();}
        }
    }

    /**
     * Removes only rows where the group is the superior, leaving rows that list it as a member of
     * another group.
     */
    private void deleteAllMembers(DatabaseSession db, StandaloneAccount group) throws SQLException {
        String sql = "DELETE FROM TBL_HBK_ACCOUNT_HIERARCHY WHERE SUP_ACCOUNT_ID=?";
        PreparedStatement st = null;
        try {
            st = db.getConnection().prepareStatement(sql);
            st.setInt(1, group.getId());
            st.executeUpdate();
        } finally {
            if (st != null) {st.close();}
        }
    }

    /**
     * Builds a path relative to the process working directory, bucketed by thousands: ID 11001001
     * gives accounts/11001/11001001, since 11001001 / 1000 is 11001 in integer division. Missing
     * directories are created with mkdirs.
     */
    private String generateBaseDirectory(int accountId) {
        String baseDirectory = "accounts/" + String.valueOf(accountId / 1000) + "/" + String.valueOf(accountId);
        File dir = new File(baseDirectory);
        if (! dir.exists()) {
            dir.mkdirs();
        }
        return baseDirectory;
    }

    /**
     * Decides between update and insert. ID 0 means insert without querying; any other ID is
     * looked up with FOR UPDATE, which also locks the row until the caller's transaction ends. A
     * logically deleted row still counts as existing, so saving it updates the row in place rather
     * than inserting.
     */
    private boolean isUpdate(DatabaseSession db, StandaloneAccount account) throws SQLException {
        PreparedStatement st = null;
        ResultSet rset = null;
        if (account.getId() != 0) {
            try {
                String sql = "SELECT ACCOUNT_ID FROM TBL_HBK_ACCOUNT WHERE ACCOUNT_ID=? FOR UPDATE";
                st = db.getConnection().prepareStatement(sql);
                st.setInt(1, account.getId());
                rset = st.executeQuery();
                if (rset.next()) {
                    return true;
                }
            } finally {
                if (rset != null) {rset.close();}
                if (st != null) {st.close();}
            }
        }
        return false;
    }

    /**
     * Maps a stored locale code to a Locale. ja, en and zh map to Locale.JAPAN, Locale.US and
     * Locale.CHINA; any other code is lower-cased and split on underscores. fr gives a
     * language-only Locale, a two-part code such as pt_BR gives a language and country Locale, and
     * a_b_c falls back to the system locale. A null code becomes an empty string, which splits
     * into one empty part and yields a Locale with an empty language.
     */
    protected static Locale getLocaleObject(String langCode) {
        Locale locale = null;
        final String ll = langCode != null ? langCode.toLowerCase() : "";
        if ("ja".equals(ll)) locale = Locale.JAPAN;
        else if ("en".equals(ll)) locale = Locale.US;
        else if ("zh".equals(ll)) locale = Locale.CHINA;
        else {
            String[] tok = ll.split("_");
            if (tok.length == 1) {
                locale = new Locale(ll);
            } else if (tok.length == 2) {
                locale = new Locale(tok[0], tok[1]);
            } else {
                locale = Application.getHibikiApplication().getSystemLocale();
            }
        }
        return locale;
    }

    /**
     * Only the fixed root account is reported as a root.
     */
    @Override
    public int[] getRootAccounts() throws Exception {
        return new int[]{TOP_ACCOUNT_ID};
    }

    /**
     * Returns 0 for every root ID passed in.
     */
    @Override
    public int getRoleRootAccount(int rootAccountId) throws Exception {
        return 0;
    }

    // --------------------------------------------------
    // DB check and create
    // --------------------------------------------------
    private static TableDefinition getHBKAcountTable() {
        // Schema of the main account table. Like the four definitions below, it is rebuilt on
        // every call and passed to TableUtils only from checkDatabase.
        TableDefinition tbl = new TableDefinition("TBL_HBK_ACCOUNT");
        tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        tbl.addColumn("ACCOUNT_TYPE", "NUMBER(10)", false, 0);
        tbl.addColumn("ACCOUNT_STATUS", "NUMBER(10)", false, 0);
        tbl.addColumn("LOGIN_ID", "VARCHAR2(120)", false);
        tbl.addColumn("PASSWORD", "VARCHAR2(480)", true);
        tbl.addColumn("SORT_ORDER", "NUMBER(10)", false, 10);
        tbl.addColumn("BASE_DIR", "VARCHAR2(300)", false);
        tbl.addColumn("MAIL_ADDR", "VARCHAR2(120)", false);
        tbl.addColumn("LOCALE", "VARCHAR2(20)", true);
        tbl.addColumn("TIMEZONE", "VARCHAR2(20)", true);
        tbl.addCommonColumns();
        tbl.setPrimaryKey("ACCOUNT_ID");
        return tbl;
    }
    private static TableDefinition getHBKAcountNameTable() {
        // Each localized table keys on (ACCOUNT_ID, LOCALE), allowing one row per account per
        // locale code; the insertOrUpdate methods rely on this when they avoid writing the
        // account's own language twice.
        TableDefinition tbl = new TableDefinition("TBL_HBK_ACCOUNT_NAME");
        tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        tbl.addColumn("LOCALE", "VARCHAR2(20)", false);
        tbl.addColumn("NAME", "VARCHAR2(480)", false);
        tbl.setPrimaryKey(new String[]{"ACCOUNT_ID", "LOCALE"});
        return tbl;
    }
    private static TableDefinition getHBKAcountPNameTable() {
        TableDefinition tbl = new TableDefinition("TBL_HBK_ACCOUNT_PNAME");
        tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        tbl.addColumn("LOCALE", "VARCHAR2(20)", false);
        tbl.addColumn("PHONETIC_NAME", "VARCHAR2(480)", false);
        tbl.setPrimaryKey(new String[]{"ACCOUNT_ID", "LOCALE"});
        return tbl;
    }
    private static TableDefinition getHBKAcountDescTable() {
        TableDefinition tbl = new TableDefinition("TBL_HBK_ACCOUNT_DESC");
        tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        tbl.addColumn("LOCALE", "VARCHAR2(20)", false);
        tbl.addColumn("DESCRIPTION", "VARCHAR2(480)", false);
        tbl.setPrimaryKey(new String[]{"ACCOUNT_ID", "LOCALE"});
        return tbl;
    }
    private static TableDefinition getHBKAcountHierarchyTable() {
        // Membership pairs: SUP_ACCOUNT_ID holds the group and SUB_ACCOUNT_ID the member, as
        // written by insertMembers, and the composite key allows each pair once.
        TableDefinition tbl = new TableDefinition("TBL_HBK_ACCOUNT_HIERARCHY");
        tbl.addColumn("SUP_ACCOUNT_ID", "NUMBER(10)", false);
        tbl.addColumn("SUB_ACCOUNT_ID", "NUMBER(10)", false);
        tbl.setPrimaryKey(new String[]{"SUP_ACCOUNT_ID", "SUB_ACCOUNT_ID"});
        return tbl;
    }

    /**
     * Requires each table and its indexes through TableUtils. The hierarchy table gets separate
     * indexes on both columns. The other tables are indexed on a lookup or search column: LOGIN_ID
     * for findByLoginId, and the name columns that findByName searches with LIKE.
     */
    private void checkDatabase() throws Exception {
        TableUtils.requireTable(getHBKAcountTable());
        TableUtils.requireIndex(getHBKAcountTable(), "LOGIN_ID", "IDX_HBK_ACCOUNT_1");

        TableUtils.requireTable(getHBKAcountNameTable());
        TableUtils.requireIndex(getHBKAcountNameTable(), "NAME", "IDX_HBK_ACCOUNT_NAME_1");

        TableUtils.requireTable(getHBKAcountPNameTable());
        TableUtils.requireIndex(getHBKAcountPNameTable(), "PHONETIC_NAME", "IDX_HBK_ACCOUNT_PNAME_1");

        TableUtils.requireTable(getHBKAcountDescTable());
        TableUtils.requireIndex(getHBKAcountDescTable(), "DESCRIPTION", "IDX_HBK_ACCOUNT_DESC_1");

        TableUtils.requireTable(getHBKAcountHierarchyTable());
        TableUtils.requireIndex(getHBKAcountHierarchyTable(), "SUP_ACCOUNT_ID", "IDX_HBK_ACCOUNT_HIERARCHY_1");
        TableUtils.requireIndex(getHBKAcountHierarchyTable(), "SUB_ACCOUNT_ID", "IDX_HBK_ACCOUNT_HIERARCHY_2");
    }

    /**
     * Order matters here. Tables must exist before insertAdministrator queries them, and the
     * caches are assigned only afterwards, so seeding reads and writes straight through the
     * database. The ID sequence is required last, running from ACCOUNT_ID_ORIGIN to 19999999 in
     * steps of 1. Exceptions from checkDatabase or the cache setup propagate, while a seeding
     * failure only disables the manager.
     */
    @Override
    public void init(String dataDir, ServletContext servletContext) throws Exception {
        checkDatabase();
        insertAdministrator();

        // account and individual cache
        CacheExpirationChecker cacheExpirationChecker = CacheExpirationCheckerImpl.getInstance();
        CacheGroup cacheGroup = new CacheGroup(null);

        // The account cache instance comes from the application's instance lookup, while the list
        // cache is constructed directly; both are initialised with this manager and the servlet
        // context.
        accountCache = Application.getHibikiApplication().getInstance(AccountCacheTime.class);
        accountCache.init(this, servletContext);
        cacheGroup.add(accountCache);

        accountListCache = new AccountListCache();
        accountListCache.init(this, servletContext, false);
        cacheGroup.add(accountListCache);

        // The cache group is registered with the shared expiration checker only when a servlet
        // context is present; without one, both caches are still built.
        if (servletContext != null) {
            ((CacheExpirationCheckerImpl)cacheExpirationChecker).addAccountCacheGroup(cacheGroup);
        }

        // Sequentials
        SequentialNumber.requireSequence(SEQ_STANDALONE_ACCOUNT_ID, ACCOUNT_ID_ORIGIN, 19999999L, 1L, false);
    }

    /**
     * Stops both caches, which requires init to have assigned them.
     */
    @Override
    public void terminate() {
        accountListCache.terminate();
        accountCache.terminate();
    }

    /**
     * Seeds the fixed administrator with type 1 and the default credentials when
     * getAccountInstance finds no live row for ADMIN_ACCOUNT_ID. Because that ID is positive and
     * fixed, updateAccount keeps it rather than drawing one from the sequence. Any exception is
     * reduced to a warning and sets activated to false.
     */
    private void insertAdministrator() {
        try {
            StandaloneAccount admin = (StandaloneAccount)getAccountInstance(ADMIN_ACCOUNT_ID);
            if (admin == null) {
                admin = newAccount(ADMIN_ACCOUNT_ID);
                admin.setType(1);
                admin.setLoginId(DEFAULT_ADMIN_LOGINID);
                admin.setPassword(DEFAULT_ADMIN_PASSWORD);
                updateAccount(admin);
            }
        } catch (Exception e) {
            log.warn("Failed to insert StandaloneAccount administrator. You should execute update SQL script before using it.");
            activated = false;
        }
    }

    /**
     * Defaults to partial matching, so each keyword is wrapped in % on both sides.
     */
    @Override
    public AccountList findByName(String[] keywords, int condition, int type) throws Exception {
        // 2: partial matching
        return findByName(keywords, condition, type, 2);
    }
    /**
     * Finds live accounts of the given type whose localized name or phonetic name matches the
     * keywords, ordered by SORT_ORDER. condition 0 joins the keyword tests with AND, and any other
     * value joins them with OR; the name and phonetic subqueries are always combined with OR. Each
     * matching ID is resolved through getAccountInstance, and only non-null results are kept.
     */
    @Override
    public AccountList findByName(String[] keywords, int condition, int type, int searchMethod) throws Exception {
        if (!activated) {
            return new AccountList();
        }

        AccountList result = new AccountList();
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ACCOUNT_ID FROM TBL_HBK_ACCOUNT WHERE\n");
            sql.append("(ACCOUNT_ID IN (SELECT ACCOUNT_ID FROM TBL_HBK_ACCOUNT_NAME WHERE ");
            // Example: keywords {a, b} with condition 0 produce (NAME LIKE ?) AND (NAME LIKE ?)
            // here and the same pair for PHONETIC_NAME below, so the statement has 2 + 2 + 1 = 5
            // parameters.
            for (int i = 0; i < keywords.length; i++) {
                if (i > 0) {
                    sql.append(condition == 0 ? " AND ": " OR ");
                }
                sql.append("(NAME LIKE ?)");
            }
            sql.append(") OR ACCOUNT_ID IN (SELECT ACCOUNT_ID FROM TBL_HBK_ACCOUNT_PNAME WHERE ");
            for (int i = 0; i < keywords.length; i++) {
                if (i > 0) {
                    sql.append(condition == 0 ? " AND ": " OR ");
                }
                sql.append("(PHONETIC_NAME LIKE ?)");
            }
            sql.append("))\n");
            sql.append("AND ACCOUNT_TYPE=? AND DEL_FLAG=0 ORDER BY SORT_ORDER");

            PreparedStatement st = null;
            ResultSet rset = null;
            try {
                st = db.getConnection().prepareStatement(sql.toString());
                int idx = 1;
                // 1: front matching, 2: partial matching, otherwise exact matching
                for (String keyword2 : keywords) {
                    // Each keyword passes through SqlUtil.escapeSqlConditionalString before the %
                    // signs are added, so those added signs stay unescaped; for example,
                    // searchMethod 1 turns tan into tan%.
                    String keyword = SqlUtil.escapeSqlConditionalString(keyword2);
                    if (searchMethod == 1) {
                        st.setString(idx++, keyword + "%");
                    } else if (searchMethod == 2) {
                        st.setString(idx++, "%" + keyword + "%");
                    } else {
                        st.setString(idx++, keyword);
                    }
                }
                // The same values are bound a second time, in the same order, for the
                // PHONETIC_NAME placeholders.
                for (String keyword2 : keywords) {
                    String keyword = SqlUtil.escapeSqlConditionalString(keyword2);
                    if (searchMethod == 1) {
                        st.setString(idx++, keyword + "%");
                    } else if (searchMethod == 2) {
                        st.setString(idx++, "%" + keyword + "%");
                    } else {
                        st.setString(idx++, keyword);
                    }
                }
                // The type takes the last placeholder, after all 2 × keywords.length keyword
                // values.
                st.setInt(idx++, type);
                rset = st.executeQuery();
                while (rset.next()) {
                    // On a cache miss, getAccountInstance opens a second database session while
                    // this result set is still open.
                    Account account = getAccountInstance(rset.getInt("ACCOUNT_ID"));
                    if (account != null) {
                        result.add(account);
                    }
                }
            } finally {
                if (rset != null) {rset.close();}
                if (st != null) {st.close();}
            }
        } finally {
            if (db != null) {db.close();}
        }
        return result;
    }

    /**
     * Resolves a login ID by exact match among live rows and returns the account for the first row
     * found. It returns null when no row exists or the manager is disabled.
     */
    @Override
    public Account findByLoginId(String loginId) throws Exception {
        if (!activated) {
            return null;
        }

        Account account = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            String sql = "SELECT ACCOUNT_ID FROM TBL_HBK_ACCOUNT WHERE LOGIN_ID=? AND DEL_FLAG=0";
            PreparedStatement st = null;
            ResultSet rset = null;
            try {
                st = db.getConnection().prepareStatement(sql);
                st.setString(1, loginId);
                rset = st.executeQuery();
                if (rset.next()) {
                    account = getAccountInstance(rset.getInt("ACCOUNT_ID"));
                }
            } finally {
                if (rset != null) {rset.close();}
                if (st != null) {st.close();}
            }
        } finally {
            if (db != null) {db.close();}
        }
        return account;
    }

    /**
     * Lists every live account of one type, each resolved through getAccountInstance; no ORDER BY
     * is given, so the order is whatever the database returns.
     */
    @Override
    public AccountList findByType(int type) throws Exception {
        if (!activated) {
            return new AccountList();
        }

        AccountList result = new AccountList();
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            String sql = "SELECT ACCOUNT_ID FROM TBL_HBK_ACCOUNT WHERE ACCOUNT_TYPE=? AND DEL_FLAG=0";
            PreparedStatement st = null;
            ResultSet rset = null;
            try {
                st = db.getConnection().prepareStatement(sql);
                st.setInt(1, type);
                rset = st.executeQuery();
                while (rset.next()) {
                    Account account = getAccountInstance(rset.getInt("ACCOUNT_ID"));
                    if (account != null) {
                        result.add(account);
                    }
                }
            } finally {
                if (rset != null) {rset.close();}
                if (st != null) {st.close();}
            }
        } finally {
            if (db != null) {db.close();}
        }
        return result;
    }

    /**
     * Returns the shared static list itself, so a caller that modifies it changes what isMime
     * accepts.
     */
    @Override
    public List<int[]> getIdRange() {
        return IDRANGE;
    }

    /**
     * Only accounts that resolve through getAccountInstance get a URL. A missing account yields
     * null, and so does any exception, after it is logged.
     */
    @Override
    public String getInfoUrl(int accountId) {
        try {
            StandaloneAccount account = (StandaloneAccount)getAccountInstance(accountId);
            if (account == null) {
                return null;
            }
            return "HBKStandaloneAccountInfo.do?accountId=" + accountId;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Accepts only targets that isMine recognises and writes the password in a session of its own,
     * without an explicit transaction.
     */
    @Override
    public void changePassword(Account target, String password) throws SQLException, IOException {
        if (isMine(target)) {
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                changePassword(db, (StandaloneAccount)target, password);
            } finally {
                if (db != null) {db.close();}
            }
        } else {
            throw new IllegalArgumentException("target account is not an instance of StandaloneAccount.");
        }
    }
    /**
     * Stores the given value through DbString.convert, drops the cached account and signals
     * expiration without an ID argument, unlike delete and updateAccount, which pass the changed
     * ID. It uses accountCache directly, so init must have run.
     */
    private void changePassword(DatabaseSession db, StandaloneAccount target, String password) throws SQLException, IOException {
        PreparedStatement st = null;
        try {
            String sql = "UPDATE TBL_HBK_ACCOUNT SET PASSWORD=? WHERE ACCOUNT_ID=?";
            st = db.getConnection().prepareStatement(sql);
            st.setString(1, DbString.convert(password));
            st.setInt(2, target.getId());
            st.executeUpdate();
            if (log.isInfoEnabled()) {
                log.info("Update password of accountId=" + String.valueOf(target.getId()));
            }
            accountCache.remove(target.getId());
            CacheExpirationCheckerImpl.getInstance().notifyExpiration();
        } finally {
            if (st != null) {st.close();}
        }
    }

    /**
     * Ownership is decided here by object class alone, whereas isMime decides by ID range.
     */
    @Override
    public boolean isMine(Account target) {
        return target instanceof StandaloneAccount;
    }

    /**
     * Example: 11000001 lies inside the single range 11000000 to 19999999 and is accepted;
     * 20000000 is not.
     */
    private boolean isMime(int accountId) {
        for (int i = 0; i < IDRANGE.size(); i++) {
            int[] range = IDRANGE.get(i);
            if (range[0] <= accountId && accountId <= range[1]) {
                return true;
            }
        }
        return false;
    }


    /**
     * Drops one entry from the per-account cache; init must have assigned the cache.
     */
    @Override
    public void clearCache(int accountId) {
        accountCache.remove(accountId);
    }

    @Override
    public AccountList createAccountList() {
        return new AccountList();
    }
    /**
     * Returns a list holding the primary assigned account of accountId; the type argument is not
     * consulted. Any exception during the lookup is logged, and the list is returned empty.
     */
    public AccountList getSuperior(Account.SuperiorType type, int accountId) {
        AccountList result = createAccountList();
        Account group = null;
        try {
            group = getAccountInstance(accountId);
            result.add(group.getPrimaryAssignedAccount());
        } catch (Exception e) {
            log.error(null, e);
        }
        return result;
    }
    /**
     * Replaces the empty list with the account's administratable account list. On any exception
     * the error is logged and the empty list from createAccountList is returned.
     */
    public AccountList getOwnerGroupsBySuperior(Account.SuperiorType type, int accountId) {
        AccountList result = createAccountList();
        Account user = null;
        try {
            user = getAccountInstance(accountId);
            result = user.getAdministratableAccountList();
        } catch (Exception e) {
            log.error(null, e);
        }
        return result;
    }

    /**
     * Looks up the live account by login ID and delegates the check to that account's own
     * verifyPassword; null covers both an unknown login ID and a wrong password.
     */
    @Override
    public Account verifyPassword(String loginId, String password) throws Exception {
        Account account = findByLoginId(loginId);
        if (account != null && account.verifyPassword(password)) {
            return account;
        }
        return null;
    }

    /**
     * The extended user and group attribute lookups all return null, as do both getExternalKey
     * methods and find below.
     */
    @Override
    public Map<Integer, String[]> getUserInfoInfo(Collection<Integer> gids, Locale locale, int[] indices) {
        return null;
    }

    @Override
    public Map<Integer, String[]> getUserInfoProf(Collection<Integer> gids, Locale locale, int[] indices) {
        return null;
    }

    @Override
    public Map<Integer, String[]> getGroupExtText(Collection<Integer> gids, Locale locale, int[] indices) {
        return null;
    }

    @Override
    public Map<Integer, String[]> getGroupExtOpt(Collection<Integer> gids, Locale locale, int[] indices) {
        return null;
    }

    @Override
    public Map<Integer, String[]> getGroupExtCheck(Collection<Integer> gids, Locale locale, int[] indices) {
        return null;
    }

    @Override
    public Map<Integer, String[]> getGroupExtTextarea(Collection<Integer> gids, Locale locale, int[] indices) {
        return null;
    }

    @Override
    public String getExternalKey(Account account) {
        return null;
    }

    @Override
    public Map<Integer, String> getExternalKey(List<Account> accountList) {
        return null;
    }

    @Override
    public AccountList find(int parentId, String[] keywords, int keywordCondition, int matchMode, List<Integer> status, List<Integer> types, int offset, Integer limit) throws Exception {
        return null;
    }

    /**
     * No account passed here is reported as a robot.
     */
    @Override
    public boolean isRobot(Account account) {
        return false;
    }

}
