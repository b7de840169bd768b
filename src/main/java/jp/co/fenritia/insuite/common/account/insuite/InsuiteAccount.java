/*
 * Implements an account whose hierarchy, membership, administration, visibility and cache
 * operations are all delegated to the InsuiteAccountManager held in a field, with this object
 * passed as the subject. Profile attributes are resolved in getAttribute by mapping each attribute
 * name to a column of IS_MEMBER, to a locale-chosen table, or to a fixed slice of a row array from
 * the member-info or group-extension tables. Visibility rules combine the current request account
 * and locale from SessionValidator with the manager's hidden-info set. Every delegating method
 * needs a non-null manager, which only the constructor that takes one can supply.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.AbstractAccount;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.CacheableAccount;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;
import jp.co.fenritia.insuite.system.utils.crypt.MD5Crypt;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * idea{I}Suite向けAccountクラス.
 */
public class InsuiteAccount extends AbstractAccount implements CacheableAccount {
    /**
     * Shared by all instances; database and lookup failures in the private fetch helpers are
     * logged here and turned into a null result instead of being thrown.
     */
    private static Log log = LogFactory.getLog(InsuiteAccount.class);
    
    /** システム管理者のメンバID. */
    public static final int INSUITE_SYS_ADMIN_MID = 1000000;
    /** ルートグループID. */
    public static final int INSUITE_ROOT_GID = 2000000;
    /** 許可. */
    public static final int PERMIT_OPEN = 1;
    /** 制限. */
    public static final int PERMIT_RESTRICTED = 2;
    /** 情報保存エリア最大数. */
    public static final int MAX_INFO_SIZE = 10;
    
    /** 社員番号. */
    public static final String ATTR_EMPLOYEE_NUMBER = "employeeNumber";
    /** 役職. */
    public static final String ATTR_TITLE = "title";
    /** 内線番号1. */
    public static final String ATTR_TEL1 = "tel1";
    /** 内線番号2. */
    public static final String ATTR_TEL2 = "tel2";
    /** 内線番号3. */
    public static final String ATTR_TEL3 = "tel3";
    /** ファックス1. */
    public static final String ATTR_FAX1 = "fax1";
    /** ファックス2. */
    public static final String ATTR_FAX2 = "fax2";
    /** 携帯（電話）. */
    public static final String ATTR_KEITAI = "keitai";
    /** 携帯（メール）. */
    public static final String ATTR_KEITAI_MAIL = "keitai_mail";
    /** PCメール1. */
    public static final String ATTR_PMAIL1 = "pmail1";
    /** PCメール2. */
    public static final String ATTR_PMAIL2 = "pmail2";
    /** 郵便番号. */
    public static final String ATTR_ZIP = "zip";
    /** 都道府県. */
    public static final String ATTR_STATE = "state";
    /** URL. */
    public static final String ATTR_URL = "url";
    /** 国名. */
    public static final String ATTR_L_COUNTRY = "l_country";
    /** 住所. */
    public static final String ATTR_L_ADDRESS = "l_address";
    /** 部所名. */
    public static final String ATTR_TITLE_NAME = "title_name";
    /** 情報配列. */
    public static final String ATTR_INFO = "info";
    /** プロフィール. */
    public static final String ATTR_PROF = "prof";
    /** テキスト配列. */
    public static final String ATTR_TEXT = "text";
    /** カンマ区切り配列. */
    public static final String ATTR_OPT = "opt";
    /** チェック配列. */
    public static final String ATTR_CHECK = "check";
    /** テキストエリア配列. */
    public static final String ATTR_TEXTAREA = "textarea";    
    /** 外部ユーザキー. */
    public static final String ATTR_EXTERNAL_KEY = "ext_key";

    /** アカウントマネージャ. */
    private InsuiteAccountManager accountManager = null;
    /** 許可フラグ. */
    private int permitFlag = 0;
    
    /** すべて取得. */
    protected static final int CONDITION_ALL = 1;
    /** 有効なもの取得. */
    protected static final int CONDITION_ABLED = 2;

    /**
     * コンストラクタ.
     * @param accountManager アカウントマネージャ
     */
    protected InsuiteAccount(InsuiteAccountManager accountManager) {
        // A null argument leaves the field at its null default, the same state the no-argument
        // constructor produces.
        if (accountManager != null) {
            this.accountManager = accountManager;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription(Locale _locale) {
        // 自分の説明はお互い参照できる
        Account viewer = SessionValidator.getRequestAccount();
        // The note is hidden only when a request account exists, differs from this account and the
        // manager's hidden set contains "note"; with no request account, or when viewing oneself,
        // the inherited description is returned.
        if (viewer != null && viewer.getId() != this.getId()) {
            if (this.accountManager.getHiddenUserInfo().contains("note")) {
                return null;
            }
        }
        return super.getDescription(_locale);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verifyPassword(String password) {
        // The stored hash is passed as the salt argument to MD5Crypt.crypt, so the password
        // matches only if recomputing with that salt reproduces the stored string; a null stored
        // password always fails.
        String passwordHash = getPassword();
        if (passwordHash != null) {
            String crypt = MD5Crypt.crypt(password, passwordHash);
            return passwordHash.equals(crypt);
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getSubordinateAccountList(int depth) throws Exception {
        // The three subordinate-list methods differ only in the last argument passed to the
        // manager: 3 here, 2 for groups, 1 for users.
        return accountManager.getSubordinateGroupAccountList(this, depth, 3);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getSubordinateGroupAccountList(int depth) throws Exception {
        AccountList accountList;
        // Type 1 accounts get a fresh empty list without querying the manager, so
        // getSubordinateGroupAccounts also yields an empty set for them.
        if (this.getType() == 1) {
            accountList = accountManager.createAccountList();
        } else {
            accountList = accountManager.getSubordinateGroupAccountList(this, depth, 2);
        }
        return accountList;
    }
   /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getSubordinateUserAccountList(int depth) throws Exception {
        AccountList accountList;
        // Same short-circuit as the group variant: type 1 accounts return an empty list without a
        // manager call.
        if (this.getType() == 1) {
            accountList = accountManager.createAccountList();
        } else {
            accountList = accountManager.getSubordinateGroupAccountList(this, depth, 1);
        }
        return accountList;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public AccountList getAllSubordinateUserAccountList()
            throws Exception {
        // 所属しているGroup及びGroupに所属しているProjectで計算

        AccountList tmpList = accountManager.createAccountList();
        // This account is added first so it is still processed even if the subordinate lookup
        // below fails and is only logged.
        tmpList.add(this);
        try {
            tmpList.merge(this.getSubordinateAccountList(0));
        } catch (Exception e) {
            log.error("unable to getSubordinateAccounts during prepare SendMessage ID ... " + this.getId(), e);
        }

        Account viewer = SessionValidator.getRequestAccount();

        HashSet<Integer> tmpSet = new HashSet<Integer>();

        // Types 2 and 3 are filtered by the viewer's visibility, type 4 is expanded
        // unconditionally, type 1 contributes its own id, and any other type is skipped; an
        // exception from canSeeSubordinate is not caught and leaves the method.
        for (Account g : tmpList.getObjectList()) {
            switch (g.getType()) {
            case 1:
                // そのままtmpSetに格納
                tmpSet.add(g.getId());
                continue;
            case 2:
            case 3:
                // 被参照可否チェック
                if (!g.canSeeSubordinate(viewer)) {
                    continue;
                }
            // Types 2 and 3 that pass the visibility check fall through into this case on purpose,
            // so their direct users (depth 1) are added like those of type 4.
            case 4:
                try {
                    // 特に深く検索する必要はない
                    tmpSet.addAll(g.getSubordinateUserAccountList(1)
                            .getIdList());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                break;
            }
        }

        // The HashSet removes duplicates before the list is built: if this account has id 5 and a
        // visited group also contains 5, the result holds 5 once. Its order is whatever the set's
        // iteration gives.
        ArrayList<Integer> result = new ArrayList<Integer>();
        result.addAll(tmpSet);
        
        AccountList recipientsList = accountManager.createAccountList();
        // The returned list is populated only through its id list.
        recipientsList.setIdList(result);
        return recipientsList;
    }

    /**
     * 所属する有効なユーザアカウント一覧を取得.
     * @return アカウント一覧
     * @throws Exception 取得失敗時
     */
    public AccountList getAssignedUserAccountList() throws Exception {
        // CONDITION_ABLED limits the manager's result to enabled accounts; the WithDisabledAccount
        // variants pass CONDITION_ALL instead.
        return accountManager.getAssignedUserAccountList(this, CONDITION_ABLED);
    }
    /**
     * 無効なものを含めて所属するユーザアカウント一覧を取得.
     * @return アカウント一覧
     * @throws Exception 取得失敗時
     */
    public AccountList getAssignedUserAccountListWithDisabledAccount()
            throws Exception {
        return accountManager.getAssignedUserAccountList(this, CONDITION_ALL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getAssignedAccountList() throws Exception {
        return accountManager.getAssignedAccountList(this, CONDITION_ABLED);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getAssignedAccountListWithDisabledAccount()
            throws Exception {
        return accountManager.getAssignedAccountList(this, CONDITION_ALL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRootAccount() {
        // The root does not depend on this account; every instance sharing a manager gets the same
        // value.
        return accountManager.getRootAccount();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getSuperior(Account.SuperiorType type) {
        return accountManager.getSuperior(type, this.getId());
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getSuperior() {
        // With no type given, the PRINCIPAL superiors are used.
        return this.getSuperior(Account.SuperiorType.PRINCIPAL);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSystemAdministrator() throws Exception {
        // システム管理者か否か
        // キャッシュは編集しない
        AccountList administratorList = accountManager
                .getSystemAdministratorAccountList().clone();
        // The clone keeps indirectlyContainsAccount from touching the manager's cached
        // administrator list; a null clone yields false.
        if (administratorList != null) {
            return administratorList.indirectlyContainsAccount(this);
        }
        return false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public AccountList getMyAdministrators() throws Exception {
        // アクセス権のあるAdmin
        AccountList myAdministrators = null;
        // Types 0 and 1 get a new list holding only their own id, types 2 to 4 get the manager's
        // administrator group list, and any other type returns null.
        switch (this.getType()) {
        case 0:
            // 自分自身
            myAdministrators = accountManager.createAccountList();
            myAdministrators.add(this.getId());
            break;
        case 1:
            // 自分自身
            myAdministrators = accountManager.createAccountList();
            myAdministrators.add(this.getId());
            break;
        case 2:
        case 3:
        case 4:
            myAdministrators = accountManager.getMyAdministratorsGroup(this
                    .getId());
            break;
        }
        return myAdministrators;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getAdministratableAccountList() throws Exception {
        AccountList administratableAccounts = null;
        // Type 1 uses the user-specific lookup with this object; types 0, 2, 3 and 4 use the group
        // lookup by id; other types return null.
        switch (this.getType()) {
        case 0:
        case 2:
        case 3:
        case 4:
            administratableAccounts = accountManager.getAdministratableAccountListForGroup(this.getId());
            break;
        case 1:
            administratableAccounts = accountManager.getAdministratableUserAccountList(this);
            break;
        }
        return administratableAccounts;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSubordinateGroupAccount() throws Exception {
        boolean hasSubordinate;
        // Types 1 and 3 report false without a query; every other type asks the manager whether it
        // has group members.
        if (this.getType() != 1 && this.getType() != 3) {
            hasSubordinate = accountManager.hasGroupMember(this.getId());
        } else {
            hasSubordinate = false;
        }
        return hasSubordinate;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getSuperordinateAccountList(int depth) throws Exception {
        // The depth is passed to the manager unchanged; only the enabled/all condition differs
        // from the WithDisabledAccount variant.
        return accountManager.getSuperordinateAccountList(this, depth, CONDITION_ABLED);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getSuperordinateAccountListWithDisabledAccount(int depth)
            throws Exception {
        return accountManager.getSuperordinateAccountList(this, depth, CONDITION_ALL);
    }

    /**
     * コンストラクタ.
     */
    protected InsuiteAccount() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getSuperordinateAccounts(int depth) throws Exception {
        // The Set-returning methods reduce the matching list method's result to ids, so they
        // inherit its type rules and exceptions.
        return getSuperordinateAccountList(depth).getIdSet();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getSubordinateAccounts(int depth) throws Exception {
        return getSubordinateAccountList(depth).getIdSet();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getSubordinateGroupAccounts(int depth) throws Exception {
        return getSubordinateGroupAccountList(depth).getIdSet();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getSubordinateUserAccounts(int depth) throws Exception {
        return getSubordinateUserAccountList(depth).getIdSet();
    }
    /**
     * 許可フラグを取得.
     * @return 許可フラグ
     */
    protected int getPermitFlag() {
        // Holds whatever was last set, 0 by default; no check against the PERMIT_ constants
        // happens here.
        return permitFlag;
    }
    /**
     * 許可フラグを設定.
     * @param permitFlag 許可フラグ
     */
    protected void setPermitFlag(int permitFlag) {
        this.permitFlag = permitFlag;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canSeeSubordinate(Account user) throws Exception {
        // This account is the one whose subordinates are viewed and user is the viewer; callers
        // above pass the request account, which may be null.
        return this.accountManager.canSeeSubordinate(this, user);
    }
    /**
     * IDから不可視ユーザか否かを判定.
     * @param accountId ユーザID
     * @return 不可視ユーザか否か
     */
    public static boolean isInvisible(int accountId) {
        // Two inclusive ranges count as invisible: 2000001 to 2000010 (the root group id itself is
        // excluded) and 1000000 to 1000010 (the administrator id included). For example 2000000
        // gives false, 2000005 true, 1000000 true and 1000011 false.
        if (accountId >= (INSUITE_ROOT_GID + 1)
             && accountId <= (INSUITE_ROOT_GID + 10)) {
            return true;
        }
        if (accountId >= (INSUITE_SYS_ADMIN_MID)
                && accountId <= (INSUITE_SYS_ADMIN_MID + 10)) {
            return true;
        }
        return false;
    }
    /**
     * 不可視ユーザか否かを判定.
     * @return 不可視ユーザか否か
     */
    @Override
    public boolean isInvisible() {
        // Uses only the id, so the result is the same as the static check for that number.
        return isInvisible(this.getId());
    }
    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void expireCachedbject() {
        // Forwards with true, so the hierarchy is expired along with this account.
        this.expireCachedObject(true);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void preloadCachedObject() {
        // Preloading is done entirely by the manager for this account.
        accountManager.preloadCachedObject(this);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAttribute(String name) throws Exception {
        // When the setting is off, every name returns null, including names the superclass would
        // otherwise resolve. Names are matched in order and each hit performs its own manager
        // lookup.
        if (!DefaultConfig.isInsuiteEnabled()) {
            // 属性は何も返さない
            return null;
        } else if (ATTR_TITLE.equals(name)) {
            return getIS_MEMBER("TITLE");
        } else if (ATTR_TEL1.equals(name)) {
            return getIS_MEMBER("TEL1");
        } else if (ATTR_TEL2.equals(name)) {
            return getIS_MEMBER("TEL2");
        } else if (ATTR_TEL3.equals(name)) {
            return getIS_MEMBER("TEL3");
        } else if (ATTR_FAX1.equals(name)) {
            return getIS_MEMBER("FAX1");
        } else if (ATTR_FAX2.equals(name)) {
            return getIS_MEMBER("FAX2");
        } else if (ATTR_KEITAI.equals(name)) {
            return getIS_MEMBER("KEITAI");
        } else if (ATTR_KEITAI_MAIL.equals(name)) {
            return getIS_MEMBER("KEITAI_MAIL");
        } else if (ATTR_PMAIL1.equals(name)) {
            return getIS_MEMBER("PMAIL1");
        } else if (ATTR_PMAIL2.equals(name)) {
            return getIS_MEMBER("PMAIL2");
        } else if (ATTR_ZIP.equals(name)) {
            return getIS_MEMBER("ZIP");
        } else if (ATTR_STATE.equals(name)) {
            return getIS_MEMBER("STATE");
        } else if (ATTR_URL.equals(name)) {
            return getIS_MEMBER("URL");
        } else if (ATTR_EMPLOYEE_NUMBER.equals(name)) {
            // Unlike the note in getDescription, the employee number is hidden from every viewer,
            // including the account itself, whenever the hidden set contains "employeenumber".
            if (accountManager.getHiddenUserInfo().contains("employeenumber")) {
                // 参照を許さない
                return null;
            }
            // 社員番号取得
            return getIS_MEMBER("EMP_ID");
        } else if (ATTR_L_COUNTRY.equals(name)) {
            return getIS_MEMBER("L_COUNTRY");
        } else if (ATTR_L_ADDRESS.equals(name)) {
            return getIS_MEMBER("L_ADDRESS");
        } else if (ATTR_TITLE_NAME.equals(name)) {
            boolean multiLang = true;
            if (multiLang) {
                // The department name comes from the language table chosen by the current request
                // locale.
                return getIS_MEMBER("TITLE_NAME", SessionValidator.getRequestLocale());
            } else {
                return getIS_MEMBER("TITLE_NAME");
            }
        } else if (ATTR_INFO.equals(name)) {
            // Returns a ten-element array of the request locale's info values, or null on failure
            // or an absent row.
            return getIS_MEMBER_INFO("info", SessionValidator.getRequestLocale());
        } else if (ATTR_PROF.equals(name)) {
            return getIS_MEMBER_INFO("prof", SessionValidator.getRequestLocale());
        } else if (ATTR_TEXT.equals(name)) {
            // The four group-extension attributes differ only in the column key passed, which
            // picks the slice of the row that is returned.
            return getIS_GROUP_EXT("text", SessionValidator.getRequestLocale());
        } else if (ATTR_OPT.equals(name)) {
            return getIS_GROUP_EXT("opt", SessionValidator.getRequestLocale());
        } else if (ATTR_CHECK.equals(name)) {
            return getIS_GROUP_EXT("check", SessionValidator.getRequestLocale());
        } else if (ATTR_TEXTAREA.equals(name)) {
            return getIS_GROUP_EXT("textarea", SessionValidator.getRequestLocale());
        } else if (ATTR_EXTERNAL_KEY.equals(name)) {
            // The external key is resolved by the manager from this account.
            return getExternalKey();
        }
        // Names not matched above fall through to the superclass.
        return super.getAttribute(name);
    }
    /**
     * IS_MEMBERテーブルから取得.
     * @param columnName カラム名
     * @return 値
     */
    private String getIS_MEMBER(String columnName) {
        String tableName = "IS_MEMBER";
        try {
            // Only SQLException is caught and turned into null, so a failed query and a missing
            // value look the same to the caller; other exceptions propagate.
            return accountManager.getIS_MEMBER(tableName, columnName, this.getId());
        } catch (SQLException e) {
            log.error("failed to fetch IS_MEMBER data " + columnName + " for " + this, e);
        }
        return null;
    }
    /**
     * IS_MEMBER_??テーブルから取得.
     * @param columnName カラム名
     * @param locale ロケール
     * @return 値
     */
    private String getIS_MEMBER(String columnName, Locale locale) {
        String dbName;
        // Language codes map as ja to the JA table, zh to the ZH table, and anything else,
        // including an empty language, to the EN table; a Japanese locale gives "ja" and so
        // IS_MEMBER_JA.
        String lang = locale.getLanguage().toLowerCase();
        if ("ja".equals(lang)) {
            dbName = "IS_MEMBER_JA";
        } else if ("zh".equals(lang)) {
            dbName = "IS_MEMBER_ZH";
        } else {
            dbName = "IS_MEMBER_EN";
        }
        try {
            return accountManager.getIS_MEMBER(dbName, columnName, this.getId());
        } catch (SQLException e) {
            log.error("failed to fetch " + dbName + " data " + columnName + " for " + this, e);
        }
        return null;
    }
    /**
     * IS_MEMBER_INFOテーブルから取得.
     * @param columnName カラム名
     * @param locale ロケール
     * @return 値
     */
    private String[] getIS_MEMBER_INFO(String columnName, Locale locale) {
        // The manager's multilingual setting decides between per-language tables and the single
        // IS_MEMBER_INFO table.
        boolean multiLang = accountManager.isMultiLang();
        String dbName;
        if (multiLang) {
            String lang = locale.getLanguage().toLowerCase();
            if ("ja".equals(lang)) {
                dbName = "IS_MEMBER_INFO_JA";
            } else if ("zh".equals(lang)) {
                dbName = "IS_MEMBER_INFO_ZH";
            } else {
                dbName = "IS_MEMBER_INFO_EN";
            }
        } else {
            dbName = "IS_MEMBER_INFO";
        }
        String[] result = null;
        try {
            // The row array is read from index 1 onward: info takes indices 1 to 10 and prof takes
            // 11 to 20, so the row must hold at least 21 elements for prof; index 0 is never
            // copied.
            result = accountManager.getIS_MEMBER_INFO(dbName, getId());
        } catch (SQLException e) {
            log.error("failed to fetch " + dbName + " data * for " + this, e);
            return null;
        }
        if (result == null) {
            return null;
        }
        int start;
        if ("info".equals(columnName)) {
            start = 1;
        } else if ("prof".equals(columnName)) {
            start = 11;
        } else {
            log.error("Invalid columnName : " + columnName);
            return null;
        }
        String[] ret = new String[MAX_INFO_SIZE];
        for (int i = 0; i < MAX_INFO_SIZE; i++) {
            // trimToNull turns empty or whitespace-only cells into null and trims the rest, so
            // callers see null rather than blanks.
            ret[i] = StringUtils.trimToNull(result[i + start]);
        }
        return ret;
    }
    /**
     * IS_GROUP_EXTから取得.
     * @param columnName カラム名
     * @param locale ロケール
     * @return 値
     */
    private String[] getIS_GROUP_EXT(String columnName, Locale locale) {
        boolean multiLang = accountManager.isMultiLang();
        String dbName;
        if (multiLang) {
            String lang = locale.getLanguage().toLowerCase();
            if ("ja".equals(lang)) {
                dbName = "IS_GROUP_EXT_JA";
            } else if ("zh".equals(lang)) {
                dbName = "IS_GROUP_EXT_ZH";
            } else {
                dbName = "IS_GROUP_EXT_EN";
            }
        } else {
            dbName = "IS_GROUP_EXT";
        }
        String[] result = null;
        try {
            // Group-extension data is keyed by group, so a type 1 account reads its primary
            // assigned account's row instead of its own.
            int gid = getId();
            // ユーザの場合は主所属グループから取得
            if (getType() == 1) {
                gid = getPrimaryAssignedAccount();
            }
            result = accountManager.getIS_GROUP_EXT(dbName, gid);
            if (result == null) {
                return null;
            }
            int start;
            // Offsets depend on the table layout. Multilingual rows give text at 1 to 10 and
            // textarea at 11 to 20, with opt and check rejected. Single-table rows give text at 1
            // to 20, opt at 21 to 30, check at 31 to 40 and textarea at 41 to 50.
            if (multiLang) {
                if ("text".equals(columnName)) {
                    start = 1;
                } else if ("textarea".equals(columnName)) {
                    start = 11;
                } else {
                    log.error("Invalid columnName : " + columnName);
                    return null;
                }
            } else {
                if ("text".equals(columnName)) {
                    start = 1;
                } else if ("opt".equals(columnName)) {
                    start = 21;
                } else if ("check".equals(columnName)) {
                    start = 31;
                } else if ("textarea".equals(columnName)) {
                    start = 41;
                } else {
                    log.error("Invalid columnName : " + columnName);
                    return null;
                }
            }
            String[] ret;
            // Only single-table text returns 20 values (MAX_INFO_SIZE * 2); every other case
            // returns 10.
            if (!multiLang && "text".equals(columnName)) {
                ret = new String[MAX_INFO_SIZE * 2];
            } else {
                ret = new String[MAX_INFO_SIZE];
            }
            int size = ret.length;
            for (int i = 0; i < size; i++) {
                ret[i] = StringUtils.trimToNull(result[i + start]);
            }
            return ret;
        } catch (Exception e) {
            log.error("failed to fetch " + dbName + " data * for " + this, e);
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void expireCachedObject(boolean expireHierarchy) {
        // The caller's choice of whether to expire the hierarchy is passed to the manager
        // unchanged.
        accountManager.expireCachedObject(this, expireHierarchy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccountList getAssignedProject() throws Exception {
        // The assigned projects are resolved entirely by the manager.
        return accountManager.getAssignedProject(this);
    }
    
    /**
     * アカウントマネージャを取得.
     * @return アカウントマネージャ
     */
    public InsuiteAccountManager getAccountManager() {
        // Returns the same manager instance this account delegates to, or null for an account
        // built without one.
        return accountManager;
    }
    
    /**
     * 外部ユーザキーを取得.
     * @return 外部ユーザキー
     */
    private String getExternalKey() {
        return accountManager.getExternalKey(this);
    }
}
