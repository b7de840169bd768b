/*
 * Reads users, groups, memberships, group paths, localized names, superior settings and extra
 * attribute columns from the "isdb" database session, and turns them into InsuiteAccount objects,
 * AccountLists and id maps. Queries run through executeInsuiteQuery or
 * executeInsuiteQueryNoOptimize, which open a session, apply a ResultSetHandler and close the
 * session again. The inner handlers build accounts row by row with getUserAccountFromResultSet and
 * getGroupAccountFromResultSet, or fill maps that the caller supplies. The bulk loaders first fill
 * the caller's maps from the base tables, then overlay localized names by querying one locale
 * table for each locale the manager reports. The superior column name and the fallback id are
 * looked up once and then cached in instance fields. getInstance keeps a single shared instance.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL.CustomFunction;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.AccountListHandler;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedArrayHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ユーザ・グループの情報をINSUITEのデータベースから読み取るためのDAO
 * インスタンスは必ずInsuiteAccountManager経由で取得すること。
 */
public class InsuiteAccountDAO {
    /** ログオブジェクト */
    private static Log log = LogFactory.getLog(InsuiteAccountDAO.class);

    /** シングルトンなインスタンス */
    private static InsuiteAccountDAO dao;

    /** 本DAOが関連付けられるアカウント管理クラス */
    private final InsuiteAccountManager accountManager;

    /** 上長・代理上長の格納されるカラム名 */
    private String superiorExtColumnName = null;

    /** 上長・代理上長の取得時に例外発生した場合、上長IDを取得できないため、身代わりのID == 1000000 */
    private Integer superiorExceptionMid = null;

    /** 上長・代理上長の取得時に例外発生した場合、上長IDを取得できないため、身代わりのID == 1000000 */
    private static final int SUPERIOR_EXCEPTION_MID = 1000000;

    /** 上長・代理上長の格納されるカラム名 */
    private static final String SUPERIOR_EXT_COLUMN_NAME = "TEXTAREA09";

    /** in句に渡すIDの分割単位 */
    private static final int MAX_BINDVALUE_FORGIDS = 16384;


    /**
     * 指定されたマネージャを使ってDAOを初期化するprotectedコンストラクタ
     *
     * @param accountManager DAOをひも付けるアカウント管理クラス
     */
    protected InsuiteAccountDAO(InsuiteAccountManager accountManager) {
        // The manager is kept for the life of the DAO and supplies account-list creation, base
        // directory paths, the locale list, keyword escaping and project org-type mapping to the
        // methods below.
        this.accountManager = accountManager;
    }

    /**
     * アカウント管理クラスに対し、シングルトンなインスタンスを取得するprotectedメソッド。
     *
     * @param accountManager DAOをひも付けるアカウント管理クラス
     *
     * @return 指定されたアカウント管理クラスのインスタンス
     */
    protected synchronized static InsuiteAccountDAO getInstance(InsuiteAccountManager accountManager) {
        // Only the first call constructs the DAO, so the manager passed on that call is the one
        // all later callers share, and later arguments are ignored. The method is synchronized so
        // that two concurrent first calls cannot create two instances.
        if ( dao == null ) {
            dao = new InsuiteAccountDAO(accountManager);
        }
        return dao;
    }

    /**
     * 指定したロケールごとのユーザ名・説明を設定するハンドラ
     *
     */
    public class IntlUserNameHandler implements ResultSetHandler<InsuiteAccount> {
        /** 対象となるユーザ */
        private final InsuiteAccount user;

        /** ユーザ名の取得対象となるロケール */
        private final Locale locale;

        /**
         * ロケールごとのユーザ名を設定するハンドラのコンストラクタ
         *
         * @param user 対象となるユーザ
         * @param locale ユーザ名の取得対象となるロケール
         */
        public IntlUserNameHandler(InsuiteAccount user, Locale locale) {
            // The handler writes into the user object it was given, so a caller that holds that
            // reference sees the localized name without using the return value.
            this.user = user;
            this.locale = locale;
        }

        /**
         * ResultSetをハンドルするメソッド
         *
         * @param rset 結果セット
         */
        @Override
        public InsuiteAccount handle(ResultSet rset) throws SQLException {
            // 一件目の結果を処理
            if (rset.next()) {
                // Only the first row is applied. With no row, the user keeps its existing names
                // and is still returned.
                setUserLocaleProperty(this.user, this.locale, rset);
            }
            return user;
        }
    }

    /**
     * 指定したロケールごとのグループ名を設定するハンドラ
     *
     */
    public class IntlGroupNameHandler implements ResultSetHandler<InsuiteAccount> {
        /** 対象となるグループ */
        private final InsuiteAccount group;
        /** グループ名の取得対象となるロケール */
        private final Locale locale;

        /**
         * ロケールごとのグループ名を設定するハンドラのコンストラクタ
         *
         * @param group 対象となるグループ
         * @param locale グループ名の取得対象となるロケール
         */
        public IntlGroupNameHandler(InsuiteAccount group, Locale locale) {
            this.group = group;
            this.locale = locale;
        }

        /**
         * ResultSetをハンドルするメソッド
         *
         * @param rset 結果セット
         *
         * @return GroupがnullでもGroupを返す
         */
        @Override
        public InsuiteAccount handle(ResultSet rset) throws SQLException {
            // 複数レコードあった場合は全件を順に処理する
            while(rset.next()) {
                // Every row writes the same locale key, so when several rows share the GID, the
                // last row with a non-blank NAME decides the name.
                setGroupLocaleProperty(this.group, this.locale, rset);
            }
            return this.group;
        }
    }

    /**
     * 引数のMapに入った複数のAccountに対し指定したロケールごとのユーザ名・説明を設定するハンドラ
     *
     */
    public class IntlUserNameMapHandler implements ResultSetHandler<Map<Integer, InsuiteAccount>> {
        /** 対象となるユーザMAP */
        private final Map<Integer, InsuiteAccount> map;

        /** ユーザ名の取得対象となるロケール */
        private final Locale locale;

        /**
         * ロケールごとのユーザ名を設定するハンドラのコンストラクタ
         *
         * @param map 対象となるユーザMap
         * @param locale 取得対象となるロケール
         */
        public IntlUserNameMapHandler(Map<Integer, InsuiteAccount> map, Locale locale) {
            this.map = map;
            this.locale = locale;
        }

        /**
         * ResultSetをハンドルするメソッド
         *
         * @param rset 結果セット
         */
        @Override
        public Map<Integer, InsuiteAccount> handle(ResultSet rset) throws SQLException {
            while (rset.next()) {
                    // A MID that is present in the locale table but absent from the map yields
                    // null here. setUserLocaleProperty skips null users, so such rows are consumed
                    // without effect.
                    InsuiteAccount user = map.get(rset.getInt("MID"));
                    setUserLocaleProperty(user, locale, rset);
            }
            return map;
        }
    }

    /**
     * 引数のMapに入った複数のAccountに対し指定したロケールごとのグループ名を設定するハンドラ
     *
     */
    public class IntlGroupNameMapHandler implements ResultSetHandler<Map<Integer, InsuiteAccount>> {
        /** 対象となるグループMAP */
        private final Map<Integer, InsuiteAccount> map;
        /** グループ名の取得対象となるロケール */
        private final Locale locale;

        /**
         * ロケールごとのグループ名を設定するハンドラのコンストラクタ
         *
         * @param map 対象となるグループMap
         * @param locale 取得対象となるロケール
         */
        public IntlGroupNameMapHandler(Map<Integer, InsuiteAccount> map, Locale locale) {
            this.map = map;
            this.locale = locale;
        }

        /**
         * ResultSetをハンドルするメソッド
         *
         * @param rset 結果セット
         *
         * @return mapがnullの際は何もせずにそのままmapを返す
         */
        @Override
        public Map<Integer, InsuiteAccount> handle(ResultSet rset) throws SQLException {
            while(rset.next()) {
                // With a null map, the loop still drains the result set and null is returned. With
                // a map, unknown GIDs give null and are skipped by setGroupLocaleProperty.
                if (map != null){
                    InsuiteAccount group = map.get(rset.getInt("GID"));
                    setGroupLocaleProperty(group, locale, rset);
                }
            }
            return map;
        }
    }

    /**
     * 単一のグループオブジェクトを生成するハンドラー
     */
    public class InsuiteGroupHandler implements ResultSetHandler<InsuiteAccount> {
        /**
         * ResultSetをハンドルするメソッド
         * @param rset 結果セット
         * @return InsuiteAccountのインスタンス
         */
        @Override
        public InsuiteAccount handle(ResultSet rset) throws SQLException {
            InsuiteAccount group;
            // 一件目の結果を処理
            if (rset.next()) {
                // Only the first row becomes a group. An empty result gives null, which
                // getGroupAccountInstance logs and returns.
                group = getGroupAccountFromResultSet(rset);
            }
            else {
                group =  null;
            }
            return group;
        }
    }

    /**
     * ユーザ情報とIDをMapに入れて返すハンドラー
     */
    public class InsuiteUserMapHandler implements ResultSetHandler<Map<Integer, InsuiteAccount>> {
        /** ユーザ情報を格納するMap */
        Map<Integer, InsuiteAccount> map;

        /**
         * ユーザ情報を格納するMapを指定するコンストラクタ
         * @param map ユーザ情報を格納するMap
         */
        public InsuiteUserMapHandler(Map<Integer, InsuiteAccount> map) {
            this.map = map;
        }

        /**
         * ResultSetをハンドルするメソッド
         * @param rset 結果セット
         * @return ユーザ情報を格納したMap
         */
        @Override
        public Map<Integer, InsuiteAccount> handle(ResultSet rset) throws SQLException {
            // レコードすべてを処理
            while (rset.next()) {
                // Accounts are keyed by MID, so a repeated MID replaces the earlier entry. Entries
                // already in the caller's map stay unless a row replaces them.
                InsuiteAccount user = getUserAccountFromResultSet(rset);
                map.put(user.getId(), user);
            }
            return map;
        }
    }

    /**
     * 単一のユーザオブジェクトを生成するハンドラー
     */
    public class InsuiteUserHandler implements ResultSetHandler<InsuiteAccount> {
        /**
         * ResultSetをハンドルするメソッド
         * @param rset 結果セット
         * @return InsuiteAccountのインスタンス
         */
        @Override
        public InsuiteAccount handle(ResultSet rset) throws SQLException {
            // 一件目の結果を処理
            InsuiteAccount user;
            if (rset.next()) {
                // Only the first row is read. No row means null, which getUserAccountInstance logs
                // and passes back to its callers.
                user = getUserAccountFromResultSet(rset);
            }
            else {
                user = null;
            }
            return user;
        }
    }


    /**
     * グループ情報とIDをMapに入れて返すハンドラー
     */
    public class InsuiteGroupMapHandler implements ResultSetHandler<Map<Integer, InsuiteAccount>> {

        /** グループ情報を格納するMap */
        Map<Integer, InsuiteAccount> map;

        /**
         * グループ情報を格納するMapを指定するコンストラクタ
         *
         * @param map グループ情報を格納するMap
         */
        public InsuiteGroupMapHandler(Map<Integer, InsuiteAccount> map) {
            this.map = map;
        }

        /**
         * ResultSetをハンドルするメソッド
         *
         * @param rset 結果セット
         *
         * @return グループ情報を格納したMap
         */
        @Override
        public Map<Integer, InsuiteAccount> handle(ResultSet rset) throws SQLException {
            // レコードすべてを処理
            while (rset.next()) {
                // GID is the key, so if a GID repeats, the group built from the last such row is
                // kept.
                InsuiteAccount group = getGroupAccountFromResultSet(rset);
                map.put(group.getId(), group);
            }
            return map;
        }
    }

    /**
     * ユーザとグループのリレーション情報を作成するハンドラ
     */
    static class InsuiteGroupMemberRelationsHandler implements ResultSetHandler<Void> {
        /** ユーザとグループのリレーション情報（グループ→ユーザ） */
        private final Map<Integer, List<InsuiteFastCache.GroupMember>> gmMap;

        /** ユーザとグループのリレーション情報（ユーザ→グループ） */
        private final Map<Integer, List<InsuiteFastCache.GroupMember>> mgMap;

        /**
         * ユーザとグループのリレーション情報を格納するMapを指定するコンストラクタ
         *
         * @param mgMap ユーザとグループのリレーション情報（ユーザ→グループ）
         * @param gmMap ユーザとグループのリレーション情報（グループ→ユーザ）
         */
        InsuiteGroupMemberRelationsHandler(Map<Integer, List<InsuiteFastCache.GroupMember>> mgMap,
                Map<Integer, List<InsuiteFastCache.GroupMember>> gmMap) {
            // The user-to-group map comes first and the group-to-user map second.
            // loadInsuiteGroupMemberTable passes userGroupMap and then groupUserMap to match this
            // order.
            this.mgMap = mgMap;
            this.gmMap = gmMap;
        }

        /**
         * ResultSetをハンドルするメソッド
         *
         * @param rset 結果セット
         *
         * @return 常にnull
         */
        @Override
        public Void handle(ResultSet rset) throws SQLException {
            // レコードすべてを処理
            while (rset.next()) {
                // リレーション情報を設定
                InsuiteFastCache.GroupMember rel = new InsuiteFastCache.GroupMember();
                // GID, MID and TYPE are copied straight from the row; getInt yields 0 for SQL
                // NULL.
                rel.gid = rset.getInt("GID");
                rel.mid = rset.getInt("MID");
                rel.type = rset.getInt("TYPE");
                // ATTR is fetched as text and parsed. A null, blank or non-numeric value throws
                // inside the try and becomes 0; for example "2" gives 2 and "" gives 0.
                try {
                    rel.attr = Integer.parseInt(rset.getString("ATTR"));
                }
                catch (Exception e){
                    rel.attr = 0;
                }

                // グループ　→　ユーザ
                List<InsuiteFastCache.GroupMember> mlist = gmMap.get(rel.gid);
                if (mlist == null) {
                    mlist = new ArrayList<>();
                }
                mlist.add(rel);
                gmMap.put(rel.gid, mlist);

                // ユーザ　→　グループ
                List<InsuiteFastCache.GroupMember> glist = mgMap.get(rel.mid);
                if (glist == null) {
                    glist = new ArrayList<>();
                }
                glist.add(rel);
                mgMap.put(rel.mid, glist);
            }

            // All output is written into the two maps given to the constructor, so nothing is
            // returned.
            return null;
        }
    }

    /**
     * ResultSetの内容に基づき、ユーザアカウント情報を作成するメソッド。
     *
     * @param rset 作成元になるユーザ情報を含むResultSet
     *
     * @return ユーザアカウント情報が入ったInsuiteAccountのインスタンス
     *
     * @throws SQLException 例外が発生した場合
     */
    private InsuiteAccount getUserAccountFromResultSet(ResultSet rset)
            throws SQLException {
        // Every account built here gets type 1. getExternalKey uses this type to send users to the
        // member table.
        InsuiteAccount user = new InsuiteAccount(accountManager);
        user.setId(rset.getInt("MID"));
        user.setType(1);

        // TYPE maps to status as follows: 1 gives 0, 3 gives 1, 5 gives 5, and 4 or any other
        // value gives 8. For example, a row with TYPE 2 becomes status 8. The searches select
        // users with TYPE IN (1, 3, 4).
        int type = rset.getInt("TYPE");
        int status;
        switch (type) {
        case 1:
            // 有効なアカウント
            status = 0;
            break;
        case 3:
            // 停止中
            status = 1;
            break;
        case 4:
            // 無効なアカウント扱い
            status = 8;
            break;
        case 5:
            // 休暇・休職・休止中
            status = 5;
            break;
        default:
            // 無効なアカウント
            status = 8;
        }
        user.setStatus(status);
        user.setSortOrder(rset.getInt("SORT_LEVEL"));
        user.setLoginId(rset.getString("USER_ID"));
        // trimToNull turns a blank password into null rather than an empty string.
        user.setPassword(StringUtils.trimToNull(rset.getString("PASS")));
        // NAME is trimmed, but an all-blank value stays an empty string. The group builder, by
        // contrast, strips blank names to null.
        String nameKanji = rset.getString("NAME");
        nameKanji = (nameKanji != null) ? nameKanji.trim() : null;
        user.setNameKanji(nameKanji);

        // 漢字アカウント名は取得テーブルによらずJAPANに設定
        user.setName(Locale.JAPAN, nameKanji);
        // KANA is handled like NAME: trimmed, with null kept as null.
        String nameKana = rset.getString("KANA");
        nameKana = (nameKana != null) ? nameKana.trim() : null;
        user.setNameKana(nameKana);
        String alpha = rset.getString("ALPHA");
        alpha = (alpha != null) ? alpha.trim() : null;
        // ALPHA serves both as the default name and as the US-locale name.
        user.setName(alpha);
        // アルファベットアカウント名は取得テーブルによらずUSに設定
        user.setName(Locale.US, alpha);
        String description = rset.getString("NOTE");
        description = (description != null) ? description.trim() : null;
        user.setDescription(description);
        String email = rset.getString("EMAIL");
        email = (email != null) ? email.trim() : null;
        user.setEmail(email);
        // PRIMARY_GID becomes the primary assigned account id; getInt yields 0 when the column is
        // NULL.
        user.setPrimaryAssignedAccount(rset.getInt("PRIMARY_GID"));
        // USER_LANG is optional. If the row lacks that column, getString throws SQLException,
        // which the catch turns into an info log while leaving the locale unset. An empty value
        // falls back to the system locale.
        try{
            // ユーザ言語の取得（対応するカラムがあった場合 : 新DB）
            String userLang = rset.getString("USER_LANG");
            if(StringUtils.isNotEmpty(userLang)){
                user.setLocale(userLang);
            }
            else{
                // 取得した言語が空文字の場合はシステムの言語を使用
                user.setLocale(Application.getHibikiApplication().getSystemLocale());
            }
        }
        catch(SQLException e){
            // ユーザ言語の取得（対応するカラムがなかった場合 : 旧DB）
            // ロケール未設定なので何もしなくてよい
            log.info("Failed set user locale, left unset");
        }

        // TIMEZONE follows the same optional-column pattern, but only null falls back to the
        // system time zone. An empty string is passed to setTimeZone as it is.
        try{
            // ユーザのタイムゾーンの取得
            String strTz = rset.getString("TIMEZONE");
            if(strTz != null){
                //タイムゾーンを設定
                user.setTimeZone(strTz);
            }
            else{
                // タイムゾーンが未設定の場合はシステムのタイムゾーンを使用
                user.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
            }
        }
        catch(SQLException e){
            // ユーザのタイムゾーンの取得（対応するカラムがなかった場合 : 旧DB）
            // 未設定なので何もしなくてよい
            log.info("Failed set user timezone, left unset");
        }

        // アカウントIDに対応するベースディレクトリを設定
        user.setBaseDirectory(accountManager.getBaseDirectoryPath(user.getId()));

        return user;
    }

    /**
     * ResultSetの内容に基づき、グループアカウント情報を作成するメソッド。
     *
     * @param rset 作成元になるグループ情報を含むResultSet
     *
     * @return グループアカウント情報が入ったInsuiteAccountのインスタンス
     *
     * @throws SQLException 例外が発生した場合
     */
    private InsuiteAccount getGroupAccountFromResultSet(ResultSet rset)
            throws SQLException {
        // Groups start with status 0. Only TYPE 4 and unknown TYPE values set status 8 below.
        InsuiteAccount group = new InsuiteAccount(accountManager);
        group.setId(rset.getInt("GID"));
        // グループアカウントは基本的に有効扱い
        group.setStatus(0);

        // stripToNull makes blank names null, so setNameKanji and setName receive null for an
        // empty column.
        String name = StringUtils.stripToNull(rset.getString("NAME"));
        group.setNameKanji(name);
        group.setName(Locale.JAPAN, name);
        String kana = StringUtils.stripToNull(rset.getString("KANA"));
        group.setNameKana(kana);
        String alpha = StringUtils.stripToNull(rset.getString("ALPHA"));
        group.setName(alpha);
        group.setName(Locale.US, alpha);
        group.setSortOrder(rset.getInt("SORT_LEVEL"));

        // DB TYPE maps to account type: 1 to 2, 2 to 3, 3 to 4 with the sort order replaced by
        // GRADE, 4 to status 8 with the type taken from getGroupOrgType(ORG_TYPE), and 9 to 9. Any
        // other value gives type 0 and status 8. Example: TYPE 3, SORT_LEVEL 10 and GRADE 5 yield
        // type 4 with sort order 5.
        int type = rset.getInt("TYPE");
        int orgType = rset.getInt("ORG_TYPE");
        switch (type) {
        case 1:
            // 会社のグループ
            group.setType(2);
            break;
        case 2:
            // 大組織のグループ
            group.setType(3);
            break;
        case 3:
            // グループ
            group.setType(4);
            group.setSortOrder(rset.getInt("GRADE"));
            break;
        case 4:
            // プロジェクト
            group.setStatus(8);
            group.setType(accountManager.getGroupOrgType(orgType));
            break;
        case 9:
            // 外部ユーザグループ
            group.setType(9);
            break;
        default:
            // 無効なグループ
            group.setType(0);
            group.setStatus(8);
        }

        // PARENT becomes the primary assigned account; it is the same column that
        // generateSearchGroupSql filters on with A.parent.
        group.setPrimaryAssignedAccount(rset.getInt("PARENT"));

        // Only PERMIT values 1 and 2 are copied. Any other value leaves the permit flag at its
        // initial state in InsuiteAccount.
        int permitFlag = rset.getInt("PERMIT");
        switch (permitFlag) {
        case 1:
            group.setPermitFlag(1);
            break;
        case 2:
            group.setPermitFlag(2);
            break;
        }

        // アカウントIDに対応するベースディレクトリを設定
        group.setBaseDirectory(accountManager.getBaseDirectoryPath(group.getId()));

        return group;
    }

    /**
     * 指定されたロケールで、指定されたユーザに対応する国際対応名を読み込み、設定する。
     * もし国際対応テーブルが無ければ何もしない。
     *
     * @param user 国際対応名を読み込む対象になるユーザ
     * @param locale 国際対応名を読み込むロケール
     */
    protected void readIntlUserName(InsuiteAccount user, Locale locale) {
        // The table name comes from getTable_IS_MEMBER(locale). If that table does not exist, the
        // SQLException is swallowed and the user keeps its base names.
        if (user == null) {
            // 引数のユーザがnullの場合は処理無し
            return;
        }
        String sql = "SELECT NAME, NOTE FROM " + getTable_IS_MEMBER(locale) + " WHERE MID=?";
        try {
            executeInsuiteQuery(sql, new IntlUserNameHandler(user, locale), user.getId());
        }
        catch (SQLException e) {} // 国際対応テーブルがない場合のエラーを握りつぶす
    }

    /**
     * 指定されたロケールで、指定されたグループに対応する国際対応名を読み込み、設定する。
     * もし国際対応テーブルが無ければ何もしない。
     *
     * @param group 国際対応名を読み込む対象になるグループ
     * @param locale 国際対応名を読み込むロケール
     */
    protected void readIntlGroupName(InsuiteAccount group, Locale locale) {
        if (group == null) {
            // 引数のグループがnullの場合は処理無し
            return;
        }
        // Groups get only a localized NAME; there is no localized description column here.
        String sql = "SELECT NAME FROM " + getTable_IS_GROUP(locale) + " WHERE GID=?";
        try {
            executeInsuiteQuery(sql, new IntlGroupNameHandler(group, locale), group.getId());
        }
        catch (SQLException e) {} // 国際対応テーブルがない場合のエラーを握りつぶす
    }

    /**
     * 指定したロケールと引数のMapで渡されたオブジェクトから対応する国際対応名を読み込み、設定する。
     * もし国際対応テーブルが無ければ何もしない。
     *
     * @param map 対象となるユーザのMap
     * @param locale 国際対応名を読み込むロケール
     */
    protected void readIntlUserName(Map<Integer, InsuiteAccount> map, Locale locale) {
        // The whole locale table is read without a WHERE clause, and the handler matches rows to
        // the map by MID, so one query covers every user in the map.
        String sql = "SELECT MID, NAME, NOTE FROM " + getTable_IS_MEMBER(locale);
        try {
            executeInsuiteQuery(sql, new IntlUserNameMapHandler(map, locale));
        }
        catch (SQLException e) {} // 国際対応テーブルがない場合のエラーを握りつぶす
    }

    /**
     * 指定したロケールと引数のMapで渡されたオブジェクトから対応する国際対応名を読み込み、設定する。
     * もし国際対応テーブルが無ければ何もしない。
     *
     * @param map 対象となるグループのMap
     * @param locale 国際対応名を読み込むロケール
     */
    protected void readIntlGroupName(Map<Integer, InsuiteAccount> map, Locale locale) {
        // Same pattern as the user map version: one full read of the locale group table, with
        // GID-based matching inside the handler.
        String sql = "SELECT GID, NAME FROM " + getTable_IS_GROUP(locale);
        try {
            executeInsuiteQuery(sql, new IntlGroupNameMapHandler(map, locale));
        }
        catch (SQLException e) {} // 国際対応テーブルがない場合のエラーを握りつぶす
    }

    /**
     * ユーザ情報テーブルからユーザ情報をユーザIDをキーに持つMapに読み込むメソッド
     *
     * @param userMap 読み込み対象となるユーザ情報Map
     *
     * @throws SQLException SQL例外
     */
    protected synchronized void loadInsuiteMemberTable(Map<Integer, InsuiteAccount> userMap) throws SQLException {
        // ユーザ情報テーブル読み込み
        String sql = "SELECT MID,TYPE,SORT_LEVEL,USER_ID,PASS,NAME,KANA,ALPHA,NOTE,EMAIL,PRIMARY_GID,USER_LANG,TIMEZONE"
                + " FROM " + getTable_IS_MEMBER();
        // The handler fills userMap itself and returns it, so map and userMap are the same object.
        // Each locale pass then sets only its own locale's name, leaving other locales' entries
        // alone.
        long t1 = System.currentTimeMillis();
        Map<Integer, InsuiteAccount> map = executeInsuiteQuery(sql, new InsuiteUserMapHandler(userMap));
        // 多言語名の取得
        for (Locale locale: accountManager.getAvailableLocales()) {
            // Each locale table is queried separately; a failure for one locale is swallowed and
            // does not stop the next.
            readIntlUserName(map, locale);
        }
        // infoLog reports the time elapsed since t1, and only when info logging is enabled.
        infoLog("#loadInsuiteMemberTable()", t1);
    }

    /**
     * グループ情報テーブルからグループ情報をグループIDをキーに持つMapに読み込むメソッド
     *
     * @param groupMap 読み込み対象となるグループ情報Map
     *
     * @throws SQLException SQL例外
     */
    protected synchronized void loadInsuiteGroupTable(Map<Integer, InsuiteAccount> groupMap) throws SQLException {
        // グループテーブル読み込み
        String sql = "SELECT GID,PARENT,TYPE,PERMIT,GRADE,NAME,KANA,SORT_LEVEL,ALPHA,ORG_TYPE"
                + " FROM " + getTable_IS_GROUP();
        long t1 = System.currentTimeMillis();
        // The handler's return value is not kept because the handler writes into groupMap
        // directly.
        executeInsuiteQuery(sql, new InsuiteGroupMapHandler(groupMap));
        // 多言語名の取得
        for (Locale locale: accountManager.getAvailableLocales()) {
            readIntlGroupName(groupMap, locale);
        }
        infoLog("#loadInsuiteGroupTable()", t1);
    }

    /**
     * グループが保持するユーザの情報を格納するMapを作成する。
     *
     * @param userGroupMap ユーザグループのマップ(ユーザID -> List[グループ情報])
     * @param groupUserMap グループユーザのマップ(グループID -> List[ユーザ情報])
     *
     * @throws SQLException 例外が発生した場合
     */
    protected void loadInsuiteGroupMemberTable(
            Map<Integer, List<InsuiteFastCache.GroupMember>> userGroupMap,
            Map<Integer, List<InsuiteFastCache.GroupMember>> groupUserMap) throws SQLException {
        long t1 = System.currentTimeMillis();
        // Every membership row is read without filtering by ATTR or TYPE, unlike the single-group
        // queries further down.
        String sql = "SELECT GID, MID, TYPE, ATTR"
                + " FROM " + getTable_IS_GROUP_MEMBER() + "";
        InsuiteGroupMemberRelationsHandler rsh = new InsuiteGroupMemberRelationsHandler(userGroupMap, groupUserMap);
        executeInsuiteQuery(sql, rsh);
        infoLog("#loadInsuiteGroupMemberTable()", t1);
    }

    /**
     * グループの親組織の情報を格納するMapを作成する
     *
     * @param parentsMap 親組織情報を格納するMap
     *
     * @throws SQLException 例外が発生した場合
     */
    protected void loadInsuiteGroupPathTable(final Map<Integer, AccountList> parentsMap) throws SQLException {
        long t1 = System.currentTimeMillis();
        // Only rows with ATTR 'U' are read. Each REAL_GID collects every GID paired with it, the
        // same pairing that getSuperGroupAccountListForGroup queries for one group.
        String sql = "SELECT REAL_GID, GID FROM " + getTable_IS_GROUP_PATH() + " WHERE ATTR='U'";
        executeInsuiteQuery(sql, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rset) throws SQLException {
                while (rset.next()) {
                    // Example: rows (REAL_GID 30, GID 20) and (REAL_GID 30, GID 10) give
                    // parentsMap entry 30 -> [20, 10], in row order.
                    int lo = rset.getInt("REAL_GID");
                    int hi = rset.getInt("GID");
                    AccountList parents = parentsMap.get(lo);
                    if (parents == null) {
                        // A new list is created through the manager only the first time a REAL_GID
                        // is seen.
                        parents = accountManager.createAccountList();
                    }
                    parents.add(hi);
                    parentsMap.put(lo, parents);
                }
                return null;
            }
        });
        infoLog("#loadInsuiteGroupPathTable()", t1);
    }

    /**
     * 指定したSQLを実行するメソッド。
     *
     * @param sql 実行するSQL
     * @param rsh SQLの実行結果を処理するResultSetHandler
     * @param params SQLのバインド変数
     *
     * @return SQLの実行結果
     *
     * @throws SQLException 例外が発生した場合
     */
    protected <T> T executeInsuiteQuery(String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {
        // Each call opens its own "isdb" session, and the finally block closes it even when the
        // query or the handler throws. The handler must therefore finish all reading before it
        // returns. params is varargs, so SQL without placeholders passes nothing.
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession("isdb");
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            return q.query(sql, rsh, params);
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 指定したSQLを最適化せずに実行するメソッド
     *
     * @param sql 実行するSQL
     * @param rsh SQLの実行結果を処理するResultSetHandler
     * @param params SQLのバインド変数
     *
     * @return SQLの実行結果
     *
     * @throws SQLException 例外が発生した場合
     */
    protected <T> T executeInsuiteQueryNoOptimize(String sql, ResultSetHandler<T> rsh, Object params[]) throws SQLException {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession("isdb");
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            // Session handling is the same as in executeInsuiteQuery, but the call goes to
            // queryNoOtimize with params before the handler. The callers here use it for SQL whose
            // IN conditions are built by WhereinClipper with a bind list.
            return q.queryNoOtimize(sql, params, rsh);
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 検索文字列からユーザを検索するメソッド
     *
     * @param keywords ユーザを検索するためのキーワードの配列
     * @param condition 複数のキーワードの条件
     * (0: AND, それ以外: OR)
     * @param searchMethod 検索方法
     *
     * @return 指定されたキーワードに当てはまるユーザ
     */
    protected AccountList findUserByName(String[] keywords, int condition, int searchMethod) throws SQLException  {

        // Each keyword adds one parenthesized block of LIKE tests, joined by AND when condition is
        // 0 and by OR otherwise. The bind list grows by one copy of the escaped keyword per
        // placeholder, in the same order.
        StringBuilder sql = new StringBuilder();
        List<String> binds = new ArrayList<>();

        //国際対応あり
        if (accountManager.isMultiLang()
                && accountManager.hasMultiLangTable(getTable_IS_MEMBER(Locale.US))
                && accountManager.hasMultiLangTable(getTable_IS_MEMBER(Locale.JAPAN))) {

            // The locale joins are used only when multi-language mode is on and both the US and
            // JAPAN member tables exist. LEFT OUTER JOIN keeps users with no translated rows, who
            // can still match on A's columns.
            sql.append("SELECT A.MID FROM " + getTable_IS_MEMBER() + " A" + " LEFT OUTER JOIN " + getTable_IS_MEMBER(Locale.US) + " B" + " ON (A.MID = B.MID)"
                    + " LEFT OUTER JOIN " + getTable_IS_MEMBER(Locale.JAPAN) + " C" + " ON (A.MID=C.MID)" + " WHERE TYPE IN (1, 3, 4) AND (") ;

            for (int i = 0; i < keywords.length; i++) {
                if (i > 0) {
                    if (condition == 0) {
                        sql.append("AND ");
                    }
                    else {
                        sql.append("OR ");
                    }
                }
                // ESCAPE '$' makes '$' the escape character for the patterns that escapeKeyword
                // builds according to searchMethod. Each block has five placeholders, so five
                // binds follow.
                sql.append("(A.NAME LIKE ? ESCAPE '$' OR A.KANA LIKE ? ESCAPE '$' OR A.ALPHA LIKE ? ESCAPE '$' "
                        + "OR B.NAME LIKE ? ESCAPE '$' OR C.NAME LIKE ? ESCAPE '$') ");

                // 入力値をエスケープ処理する
                String sk = accountManager.escapeKeyword(keywords[i], searchMethod);
                binds.add(sk);
                binds.add(sk);
                binds.add(sk);
                binds.add(sk);
                binds.add(sk);
            }
            sql.append(")");
        }
        else {
            // Example: keywords {"ab","cd"} with condition 1 give WHERE TYPE IN (1, 3, 4) AND
            // ((NAME ...) OR (NAME ...) ) and six binds, three per keyword.
            sql.append("SELECT MID FROM " + getTable_IS_MEMBER() + " " + "WHERE TYPE IN (1, 3, 4) AND (");
            for (int i = 0; i < keywords.length; i++) {
                if (i > 0) {
                    if (condition == 0) {
                        sql.append("AND ");
                    }
                    else {
                        sql.append("OR ");
                    }
                }
                sql.append("(NAME LIKE ? ESCAPE '$' OR KANA LIKE ? ESCAPE '$' OR ALPHA LIKE ? ESCAPE '$') ");

                // 入力値をエスケープ処理する
                String sk = accountManager.escapeKeyword(keywords[i], searchMethod);
                binds.add(sk);
                binds.add(sk);
                binds.add(sk);
            }
            sql.append(")");

        }

        // binds.toArray() keeps the bind values in the order the placeholders were appended.
        return executeInsuiteQuery(sql.toString(), getAccountListHandler(false), binds.toArray());
    }

    /**
     * 検索文字列からグループを検索するメソッド
     *
     * @param keywords グループを検索するためのキーワードの配列
     * @param condition 複数のキーワードの条件
     * (0: AND, それ以外: OR)
     * @param groupType 検索対象とするグループのタイプ
     * @param searchMethod 検索方法
     *
     * @return 指定されたキーワードに当てはまるグループ
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList findGroupByName(String[] keywords, int condition, int groupType, int searchMethod) throws SQLException {

        // Unlike the user search, the opening parenthesis is written with the first keyword and
        // closed only when at least one keyword exists. The WHERE part itself has no TYPE
        // restriction.
        StringBuilder sql = new StringBuilder();
        List<String> binds = new ArrayList<>();

        //国際対応あり
        if (accountManager.isMultiLang()
                && accountManager.hasMultiLangTable(getTable_IS_GROUP(Locale.US))
                && accountManager.hasMultiLangTable(getTable_IS_GROUP(Locale.JAPAN))) {

            sql.append("SELECT A.GID FROM " + getTable_IS_GROUP() + " A"
                    + " LEFT OUTER JOIN " + getTable_IS_GROUP(Locale.US) + " B" + " ON (A.GID = B.GID)"
                    + " LEFT OUTER JOIN " + getTable_IS_GROUP(Locale.JAPAN) + " C" + " ON (A.GID = C.GID)"
                    + " WHERE  ");

            for (int i = 0; i < keywords.length; i++) {
                if (i > 0) {
                    if (condition == 0) {
                        sql.append("AND ");
                    }
                    else {
                        sql.append("OR ");
                    }
                }
                else
                    sql.append("(");

                sql.append("(A.NAME LIKE ? ESCAPE '$' OR A.KANA LIKE ? ESCAPE '$' OR A.ALPHA LIKE ? ESCAPE '$' "
                        + "OR B.NAME LIKE ? ESCAPE '$' OR C.NAME LIKE ? ESCAPE '$') ");

                // 入力値をエスケープ処理する
                String sk = accountManager.escapeKeyword(keywords[i], searchMethod);
                binds.add(sk);
                binds.add(sk);
                binds.add(sk);
                binds.add(sk);
                binds.add(sk);
            }
            if (keywords.length > 0)
                sql.append(") ");
        }
        else {
            sql.append("SELECT GID FROM " + getTable_IS_GROUP() + " " + "WHERE  ");
            for (int i = 0; i < keywords.length; i++) {
                if (i == 0)
                    sql.append("(");
                else if (condition == 0) {
                    sql.append("AND ");
                }
                else {
                    sql.append("OR ");
                }
                sql.append("(NAME LIKE ? ESCAPE '$' OR KANA LIKE ? ESCAPE '$' OR ALPHA LIKE ? ESCAPE '$') ");

                // 入力値をエスケープ処理する
                String sk = accountManager.escapeKeyword(keywords[i], searchMethod);
                binds.add(sk);
                binds.add(sk);
                binds.add(sk);
            }
            if (keywords.length > 0)
                sql.append(") ");
        }

        // グループのフィルタリングをクエリ内部で実施
        switch (groupType) {
        // groupType uses the account type codes from getGroupAccountFromResultSet: 2 selects DB
        // TYPE 1, 3 selects TYPE 2 and 4 selects TYPE 3. Each also admits TYPE 4 rows whose
        // ORG_TYPE equals that DB type. Any other groupType adds no filter.
        case 2:

            // Example: groupType 2 appends AND (TYPE=1 OR (TYPE=4 AND ORG_TYPE =1)) after the
            // keyword block.
            sql.append("AND (TYPE=1 " + "OR (TYPE=4 AND ORG_TYPE =1))  ");
            break;

        case 3:

            sql.append("AND (TYPE=2 " + "OR (TYPE=4 AND ORG_TYPE =2)) ");
            break;

        case 4:

            sql.append("AND (TYPE=3 " + "OR (TYPE=4 AND ORG_TYPE =3)) ");

            break;

        default:
            break;
        }

        return executeInsuiteQuery(sql.toString(), getAccountListHandler(false), binds.toArray());
    }

    /**
     * ログインIDから一意にユーザのアカウント情報を取得するメソッド
     *
     * @param loginId ログインID
     *
     * @return 指定したログインIDのユーザのアカウント情報
     * ユーザが存在しない場合はnull
     */
    protected Account findUserByLoginId(String loginId) throws SQLException {
        // The JDBC connection is used only for the DatabaseSessionJDBC.isOracle check. The query
        // itself runs through executeInsuiteQuery on a separate session, and the connection is
        // closed in finally.
        Integer mid = null;
        Connection conn = null;
        try {
            conn = Application.getHibikiApplication().getDBConnection(InsuiteAccountManager.getDataSource());

            // ログイン名から一意にMIDを取得する
            String sql = "SELECT MID FROM " + getTable_IS_MEMBER() + " WHERE USER_ID=? AND TYPE IN (1, 3, 4)";
            String idStr;
            // When isOracle is true, the login ID is compared as a 32-character space-padded
            // value. For example, "abc" becomes "abc" followed by 29 spaces, and a 40-character ID
            // is cut to its first 32 characters.
            if (DatabaseSessionJDBC.isOracle(conn)) {
                // Oracleの場合はログイン名を空白埋めで32文字にそろえる
                idStr = (loginId + "                                ").substring(0, 32);
            }
            else {
                idStr = loginId;
            }
            mid = executeInsuiteQuery(sql, ImprovedScalarHandler.integerHandler, idStr);
        }
        finally {
            if (conn != null) {
                conn.close();
            }
        }
        // A null or non-positive MID means no user of TYPE 1, 3 or 4 has this login. Otherwise the
        // full account is loaded with a second query.
        if (mid != null && mid > 0) {
            return getUserAccountInstance(mid);
        }
        return null;
    }

    /**
     * Combined user and group search with paging. types selects which halves run, and blank
     * keywords are discarded. Both SQL generators append to one shared bind list, and the halves
     * are joined with UNION ALL. The merged result is sorted before offset and limit are applied.
     */
    protected AccountList find(int parentId, String[] keywords, int keywordCondition, List<Integer> status, List<Integer> types,
            int searchMethod, int offset, Integer limit) throws SQLException {

        String sqlUser = null;
        String sqlGroup = null;
        StringBuilder sb = new StringBuilder();
        List<Object> binds = Lists.newArrayList();
        boolean isSearchUser = true;
        boolean isSearchGroup = true;
        // An empty or null types list searches both halves. For example, [1] searches only users,
        // [3] only groups, and [7] neither, in which case an empty list is returned without a
        // query.
        if (CollectionUtils.isNotEmpty(types)) {
            isSearchUser = types.contains(1);
            isSearchGroup = types.contains(2) ||
                            types.contains(3) ||
                            types.contains(4);
        }
        // Null, empty and whitespace-only keywords are dropped. If none remain, the generators
        // emit a "where 1 = 1" clause instead of LIKE tests.
        List<String> keywordList = Lists.newArrayList();
        if (keywords != null) {
            for (String keyword : keywords) {
                if (StringUtils.isNotBlank(keyword)) {
                    keywordList.add(keyword);
                }
            }
        }

        // generateSearchUserSql must run before generateSearchGroupSql because both append to
        // binds, and the user SELECT comes first in the UNION ALL.
        if (isSearchUser) {
            sqlUser = generateSearchUserSql(parentId, keywordList, keywordCondition, status, types, searchMethod, binds);
        }
        if (isSearchGroup) {
            sqlGroup = generateSearchGroupSql(parentId, keywordList, keywordCondition, status, types, searchMethod, binds);
        }

        if (sqlUser == null && sqlGroup == null) {
            return new AccountList();
        }
        else if (sqlUser != null && sqlGroup != null) {
            // Both SELECTs alias their id column as account_id, so the UNION ALL columns line up.
            sb.append(sqlUser).append(" union all ").append(sqlGroup);
        }
        else if (sqlUser != null) {
            sb.append(sqlUser);
        }
        else {
            sb.append(sqlGroup);
        }

        AccountList accountList = executeInsuiteQuery(sb.toString(), getAccountListHandler(false), binds.toArray());
        // Sorting happens before paging, so offset and limit apply to the sorted order.
        AccountList.sort(accountList, true);

        // Example with 25 results: offset 10 and limit 10 give subList(10, 20); offset 20 and
        // limit 10 give (20, 25); offset 30 gives an empty list. A null limit runs to the end.
        if (offset >= accountList.size()) {
            return new AccountList();
        }
        // A negative offset starts at 0 but still lowers toIndex. For example, offset -5 with
        // limit 10 returns indices 0 to 5.
        int fromIndex = Math.max(offset, 0);
        int toIndex = limit == null ? accountList.size() : Math.min(offset + limit, accountList.size());

        return accountList.subList(fromIndex, toIndex);
    }

    /**
     * Builds the group half of find, selecting A.gid as account_id and appending binds to the
     * shared list in placeholder order. Keyword, parent, status and type filters are each added
     * only when the corresponding input is present.
     */
    private String generateSearchGroupSql(int parentId, List<String> keywords, int keywordCondition, List<Integer> status,
            List<Integer> types, int searchMethod, List<Object> binds) throws SQLException {

        final StringBuilder sql = new StringBuilder();
        sql.append("select A.gid account_id from ").append(getTable_IS_GROUP()).append(" A");

        // The keywords here are already non-blank, so this check only chooses between LIKE blocks
        // and "where 1 = 1".
        if (CollectionUtils.isNotEmpty(keywords)) {
            // 国際対応あり
            if (accountManager.isMultiLang() && accountManager.hasMultiLangTable(getTable_IS_GROUP(Locale.US))
                    && accountManager.hasMultiLangTable(getTable_IS_GROUP(Locale.JAPAN))) {

                // The join guard is the same as in findGroupByName; B and C supply the locale
                // names for matching.
                sql.append(" LEFT OUTER JOIN ").append(getTable_IS_GROUP(Locale.US)).append(" B" + " ON (A.GID = B.GID)")
                        .append(" LEFT OUTER JOIN ").append(getTable_IS_GROUP(Locale.JAPAN)).append(" C" + " ON (A.GID = C.GID)")
                        .append(" WHERE  ");

                for (int i = 0; i < keywords.size(); i++) {
                    if (i > 0) {
                        if (keywordCondition == 0) {
                            sql.append("AND ");
                        }
                        else {
                            sql.append("OR ");
                        }
                    }
                    else {
                        sql.append("(");
                    }

                    sql.append("(A.NAME LIKE ? ESCAPE '$' OR A.KANA LIKE ? ESCAPE '$' OR A.ALPHA LIKE ? ESCAPE '$' "
                            + "OR B.NAME LIKE ? ESCAPE '$' OR C.NAME LIKE ? ESCAPE '$') ");

                    String sk = accountManager.escapeKeyword(keywords.get(i), searchMethod);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                }
                sql.append(") ");
            }
            else {
                sql.append(" WHERE  ");
                for (int i = 0; i < keywords.size(); i++) {
                    if (i == 0) {
                        sql.append("(");
                    }
                    else if (keywordCondition == 0) {
                        sql.append("AND ");
                    }
                    else {
                        sql.append("OR ");
                    }
                    sql.append("(NAME LIKE ? ESCAPE '$' OR KANA LIKE ? ESCAPE '$' OR ALPHA LIKE ? ESCAPE '$') ");

                    // 入力値をエスケープ処理する
                    String sk = accountManager.escapeKeyword(keywords.get(i), searchMethod);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                }
                sql.append(") ");
            }
        }
        else {
            // "where 1 = 1" keeps the WHERE clause valid, so each later condition can start with "
            // and".
            sql.append(" where 1 = 1");
        }

        // The group with GID 2000002 is always excluded from the results.
        sql.append(" and A.gid != 2000002");

        // A parentId above 0 restricts results to direct children by PARENT; 0 or a negative value
        // means no parent filter.
        if (parentId > 0) {
            sql.append(" and A.parent = ?");
            binds.add(parentId);
        }

        // Status codes are mapped back to DB TYPE values: status 0 admits TYPE 1, 2 and 3, and
        // status 8 admits TYPE 4. Other status values add nothing, so for example [0, 8] admits
        // types 1 to 4.
        if (CollectionUtils.isNotEmpty(status)) {
            List<Integer> iseTypes = Lists.newArrayList();
            if (status.contains(0)) {
                iseTypes.add(1);       // 会社
                iseTypes.add(2);       // 大組織
                iseTypes.add(3);       // グループ
            }
            if (status.contains(8)) {        // 無効な状態
                iseTypes.add(4);       // プロジェクト
            }

            sql.append(" and ");
            // WhereinClipper receives the column, the builder and the shared bind list, so any
            // binds it adds follow the earlier ones.
            WhereinClipper.singleton.makeSQL(iseTypes, "A.type", sql, binds);
        }

        // Each requested group type becomes one OR alternative, using the same DB mapping as
        // findGroupByName; type 1 and unknown values are skipped. For example, types [1, 3] give "
        // and ((TYPE=2 OR (TYPE=4 AND ORG_TYPE =2)))".
        if (CollectionUtils.isNotEmpty(types)) {
            List<String> typeConditions = Lists.newArrayList();
            for (int type : types) {
                switch (type) {
                case 2:

                    typeConditions.add("(TYPE=1 " + "OR (TYPE=4 AND ORG_TYPE =1))");
                    break;

                case 3:

                    typeConditions.add("(TYPE=2 " + "OR (TYPE=4 AND ORG_TYPE =2))");
                    break;

                case 4:

                    typeConditions.add("(TYPE=3 " + "OR (TYPE=4 AND ORG_TYPE =3))");
                    break;

                default:
                    break;
                }
            }
            sql.append(" and (").append(Joiner.on(" or ").join(typeConditions)).append(")");
        }

        return sql.toString();
    }

    /**
     * Builds the user half of find, selecting A.mid as account_id. The keyword tests also cover
     * USER_ID and EMAIL, the parent filter goes through memberships, and status codes map to
     * member TYPE values.
     */
    private String generateSearchUserSql(int parentId, List<String> keywords, int keywordCondition, List<Integer> status,
            List<Integer> types, int searchMethod, List<Object> binds) throws SQLException {
        //IS_MEMBER A
        StringBuilder sql = new StringBuilder();
        sql.append("select A.mid account_id from ").append(getTable_IS_MEMBER()).append(" A ");

        if (CollectionUtils.isNotEmpty(keywords)) {
            //国際対応あり
            if (accountManager.isMultiLang()
                    && accountManager.hasMultiLangTable(getTable_IS_MEMBER(Locale.US))
                    && accountManager.hasMultiLangTable(getTable_IS_MEMBER(Locale.JAPAN))) {
                // With the locale tables, each keyword carries seven placeholders: three base
                // names, two locale names, USER_ID and EMAIL. Without them it carries five.
                sql.append(" LEFT OUTER JOIN ").append(getTable_IS_MEMBER(Locale.US)).append(" B")
                        .append(" ON (A.MID = B.MID)")
                        .append(" LEFT OUTER JOIN ").append(getTable_IS_MEMBER(Locale.JAPAN)).append(" C")
                        .append(" ON (A.MID=C.MID)")
                        .append(" WHERE (");

                for (int i = 0; i < keywords.size(); i++) {
                    if (i > 0) {
                        if (keywordCondition == 0) {
                            sql.append("AND ");
                        }
                        else {
                            sql.append("OR ");
                        }
                    }
                    sql.append("(A.NAME LIKE ? ESCAPE '$' OR A.KANA LIKE ? ESCAPE '$' OR A.ALPHA LIKE ? ESCAPE '$' OR B.NAME LIKE ? ESCAPE '$' ");
                    sql.append("OR C.NAME LIKE ? ESCAPE '$' OR A.USER_ID LIKE ? ESCAPE '$' OR A.EMAIL LIKE ? ESCAPE '$')");

                    // 入力値をエスケープ処理する
                    String sk = accountManager.escapeKeyword(keywords.get(i), searchMethod);
                    // Example: one keyword "ab" in multi-language mode adds seven copies of the
                    // escaped "ab" to binds.
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                }
                sql.append(")");
            }
            else {
                sql.append(" WHERE (");
                for (int i = 0; i < keywords.size(); i++) {
                    if (i > 0) {
                        if (keywordCondition == 0) {
                            sql.append("AND ");
                        }
                        else {
                            sql.append("OR ");
                        }
                    }
                    sql.append("(A.NAME LIKE ? ESCAPE '$' OR A.KANA LIKE ? ESCAPE '$' OR A.ALPHA LIKE ? ESCAPE '$' ");
                    sql.append("OR A.USER_ID LIKE ? ESCAPE '$' OR A.EMAIL LIKE ? ESCAPE '$')");

                    // 入力値をエスケープ処理する
                    String sk = accountManager.escapeKeyword(keywords.get(i), searchMethod);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                    binds.add(sk);
                }
                sql.append(")");
            }
        }
        else {
            // With no keywords, "where 1 = 1 " lets the parent and status clauses attach with "
            // and".
            sql.append("where 1 = 1 ");
        }

        //ロケールにかかわらず親グループで絞り込む
        if (parentId > 0) {
            // A user matches if any IS_GROUP_MEMBER row links it to parentId, whatever that row's
            // ATTR is.
            sql.append(" and A.mid in (select mid from ").append(getTable_IS_GROUP_MEMBER()).append(" where gid = ?)");
            binds.add(parentId);
        }

        // This reverses the status mapping of getUserAccountFromResultSet: 0 gives TYPE 1, 1 gives
        // TYPE 3 and 8 gives TYPE 4. Status 5 and other codes add no TYPE value.
        if (CollectionUtils.isNotEmpty(status)) {
            List<Integer> iseTypes = Lists.newArrayList();
            if (status.contains(0)) {
                iseTypes.add(1);           // 有効なアカウント
            }
            if (status.contains(1)) {
                iseTypes.add(3);             // 停止中
            }
            if (status.contains(8)) {        // 無効な状態
                iseTypes.add(4);
            }
            sql.append(" and ");
            WhereinClipper.singleton.makeSQL(iseTypes, "A.type", sql, binds);
        }

        return sql.toString();
    }

    /**
     * 直下の下位組織アカウント(GIDが2000010以上)のAccountListを取得するメソッド
     *
     * @param gid 親グループのアカウントID
     *
     * @return 指定されたアカウントを親グループとする下位アカウント
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getDirectSubordinateGroupAccountList(int gid) throws SQLException {
        // Only children whose GID is at least 2000010 are returned; AccountListHandler is given
        // checkMid true.
        String sql = "SELECT GID FROM " + getTable_IS_GROUP() + " WHERE PARENT=? AND 2000010 <= GID";
        return executeInsuiteQuery(sql, getAccountListHandler(true), gid);

    }

    /**
     * 指定したグループに直接所属するユーザアカウントのAccountListを取得するメソッド
     *
     * <ul>
     * <li>「無効なアカウントを含ませる」と設定されている場合は、AccountListに無効（退職済み）アカウントも含む</li>
     * <li>それ以外の場合は、AccountListに有効アカウントのみ</li>
     * </ul>
     *
     * @param gid 親グループのアカウントID
     *
     * @return 指定されたアカウントを親グループとするユーザアカウント
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getDirectGroupMemberUser(int gid) throws SQLException {
        String sql;
        // includeDisabledAccounts widens the member TYPE filter from (1, 3) to (1, 3, 4). In both
        // cases only memberships with ATTR 1 or 2 count.
        if (accountManager.includeDisabledAccounts()) {
            // 無効なユーザアカウントも含める設定の場合
            sql = "SELECT GM.MID FROM " + getTable_IS_GROUP_MEMBER() + " GM, " + getTable_IS_MEMBER() + " M"
                    + " WHERE GM.GID=? AND GM.MID = M.MID AND M.TYPE IN (1, 3, 4) AND GM.ATTR IN (1, 2)";
        }
        else {
            // 有効なユーザアカウントのみをグループに所属させる設定の場合
            sql = "SELECT GM.MID FROM " + getTable_IS_GROUP_MEMBER() + " GM, " + getTable_IS_MEMBER() + " M"
                    + " WHERE GM.GID=? AND GM.MID = M.MID AND M.TYPE IN (1, 3) AND GM.ATTR IN (1, 2)";
        }

        return executeInsuiteQuery(sql, getAccountListHandler(true), gid);
    }

    /**
     * 指定したプロジェクトのメンバーであるグループのAccountListを取得する
     *
     * @param gid プロジェクトのアカウントID
     *
     * @return プロジェクトのメンバーに含まれているグループのAccountList
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getDirectProjectMemberGroup(int gid) throws SQLException {
        // Rows with ATTR 5 whose MID joins to IS_GROUP hold group members of the project, so the
        // MID column here carries group ids.
        String sql = "SELECT GM.MID FROM " + getTable_IS_GROUP_MEMBER() + " GM, " + getTable_IS_GROUP() + " G"
                + " WHERE GM.GID=? AND GM.MID=G.GID AND GM.ATTR=5";
        return executeInsuiteQuery(sql, getAccountListHandler(false), gid);

    }

    /**
     * 指定したアカウントが下位組織を持っているか否かを調べるメソッド
     *
     * @param accountId アカウントID
     *
     * @return 指定したアカウントが下位組織を持っている場合true
     *
     * @throws SQLException 例外が発生した場合
     */
    protected boolean hasGroupMember(int accountId) throws SQLException {
        // Counts child groups of TYPE 1, 2 or 3 whose PARENT is accountId. A null count is treated
        // as having no children.
        String sql = "SELECT COUNT(GID) FROM " + getTable_IS_GROUP() + " WHERE PARENT=? AND TYPE IN (1, 2, 3)";
        Integer count = executeInsuiteQuery(sql, ImprovedScalarHandler.integerHandler, accountId);
        return count != null && count.intValue() > 0;
    }

    /**
     * ユーザが直接所属する親グループのAccountListを取得するメソッド
     *
     * @param accountId ユーザのアカウントID
     * @param accountList 所属する全グループが追加されるAccountList
     * @param condition ユーザが所属する組織の条件
     * (1の場合はプロジェクトも含める)
     *
     * @return ユーザが直接所属するグループのうちTYPEが1または3のAccountList
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getDirectSuperAccountListForUser(int accountId, AccountList accountList, int condition) throws SQLException   {
        // DB TYPEs 1, 2 and 3 are always searched, and condition 1 adds TYPE 4. The default branch
        // adds nothing.
        List<String> typeList = new ArrayList<>();
        typeList.add("1"); // 会社
        typeList.add("2"); // 大組織
        typeList.add("3"); // グループ

        switch (condition) {
        case 1:

            typeList.add("4"); // プロジェクト
            break;

        default:

        }

        String sql = "SELECT G.GID,G.TYPE,G.ORG_TYPE FROM " + getTable_IS_GROUP_MEMBER() + " M, " + getTable_IS_GROUP() + " G"
                + " WHERE M.MID=? AND ATTR IN (1, 2) AND (M.GID = G.GID)";


        // typeList always holds at least three entries, so the TYPE filter is always appended. The
        // two-argument makeSQL returns SQL text, and only accountId is bound.
        if (0 < typeList.size()) {
            sql += " AND " + WhereinClipper.singleton.makeSQL(typeList, "G.TYPE");
        }

        final AccountList groupList = executeInsuiteQuery(sql, new ResultSetHandler<AccountList>() {
            @Override
            public AccountList handle(ResultSet rset) throws SQLException {
                AccountList list = accountManager.createAccountList();
                while (rset.next()) {
                    // Columns are read by position as GID, TYPE and ORG_TYPE, matching the SELECT
                    // list.
                    int gid = rset.getInt(1);
                    int type = rset.getInt(2);
                    int orgType = rset.getInt(3);

                    // For a TYPE 4 row under condition 1, the DB type is replaced with the
                    // manager's org type, so the row can pass the 1-or-3 test below.
                    if (type == 4
                            && condition == 1) {
                        type = accountManager.getGroupOrgType(orgType); // PJの拡張されたtypeを取得
                    }
                    // Every matched GID goes into the caller's accountList, but only type 1 or 3
                    // goes into the returned list. For example, a TYPE 2 group lands only in
                    // accountList.
                    accountList.add(gid);
                    // TYPEが1または3のグループを抽出
                    if (type == 1
                            || type == 3) {
                        list.add(gid);
                    }
                }
                return list;
            }
        }, accountId);

        return groupList;
    }


    /**
     * グループの親組織のAccountListを取得するメソッド
     *
     * @param groupId グループのアカウントID
     * @param condition 取得条件
     * (1の場合はすべて、それ以外は無効なグループを除く)
     *
     * @return グループの親組織のAccountList
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getSuperAccountListForGroup(int groupId, int condition) throws SQLException {
        // Returns the REAL_GID values from rows with ATTR 'D' whose GID equals groupId.
        String sql = "SELECT REAL_GID FROM " + getTable_IS_GROUP_PATH() + " WHERE GID=? AND ATTR='D'";
        AccountList list = executeInsuiteQuery(sql, getAccountListHandler(false), groupId);
        AccountList accountList;

        // condition 1 returns the query result as is. Any other value builds a copy that skips
        // null entries from getObjectList and groups whose status is 8.
        switch (condition) {

        case 1:
            accountList = list;
            break;

        default:

            accountList = accountManager.createAccountList();
            for (Account group: list.getObjectList()) {
                if (group == null || group.getStatus() == 8) {
                    continue;
                }
                accountList.add(group);
            }
            break;
        }

        return accountList;
    }

    /**
     * グループのアカウントIDからグループの自分の管理者へ昇格しているグループに所属しているメンバー
     * と自分の親ユーザを並べたAccountListを取得するメソッド
     *
     * @param groupId 自分に所属しているグループの特定のアカウントID
     *
     * @return 自分のアカウントの昇格したグループの管理者Accountリスト
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getMyAdministratorsGroup(int groupId) throws SQLException {
        // Selects members with ATTR 3, 4 or 6, ordered by ATTR and then MID so the order is the
        // same on every call.
        String sql = "SELECT MID FROM " + getTable_IS_GROUP_MEMBER()
                + " WHERE GID=? AND ATTR IN (3, 4, 6)"
                + " ORDER BY ATTR,MID";
        return executeInsuiteQuery(sql, getAccountListHandler(false), groupId);
    }


    /**
     * アカウントIDからグループの自分の管理者へ昇格しているグループのAccountListを取得するメソッド
     *
     * @param groupId 自分に所属しているグループの特定のアカウントID
     *
     * @return 自分のアカウントの昇格したグループのAccountリスト
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getAdministratableAccountListForGroup(int groupId) throws SQLException {
        // groupId is matched against MID here, so the result lists the groups in which groupId
        // holds an ATTR '6' membership.
        String sql = "SELECT GID FROM " + getTable_IS_GROUP_MEMBER() + " WHERE MID=? AND ATTR='6'";
        return executeInsuiteQuery(sql, getAccountListHandler(false), groupId);
    }

    /**
     * 自身のユーザアカウントからグループの自分の管理者へ昇格しているグループのAccountListを取得するメソッド
     *
     * @param accountId 自分のユーザアカウントID
     *
     * @return 自分のアカウントの昇格したグループのAccountリスト
     *
     * @throws Exception DB取得にて発生したエラー
     */
    protected AccountList getDirectAdministratableAccountListForUser(int accountId) throws Exception {
        // Returns the GIDs where the user holds an ATTR 3 or 4 membership.
        String sql = "SELECT GID FROM " + getTable_IS_GROUP_MEMBER()
                + " WHERE MID=? AND ATTR IN (3, 4)";
        return executeInsuiteQuery(sql, getAccountListHandler(false), accountId);
    }
    /**
     * アカウントIDからグループの自分の管理者へ昇格しているグループのIDのリストを取得するメソッド
     *
     * @param groups 自分に所属しているグループのAccountList
     *
     * @return 自分のアカウントの昇格したグループのAccountリスト、groupsが空の場合はnull
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getAdministratableAccountListForGroupList(AccountList groups) throws SQLException {
        // An empty groups list gives null rather than an empty AccountList. For a non-empty list,
        // the query runs without bind parameters.
        AccountList result;

        if (groups.size() > 0) {

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT GID FROM " + getTable_IS_GROUP_MEMBER() + " WHERE ");

            sql.append(WhereinClipper.singleton.makeSQL(groups.getIdList(), "MID"));

            sql.append(" AND ATTR='6'");

            result = executeInsuiteQuery(sql.toString(), getAccountListHandler(false));
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * アカウントIDから属するプロジェクトの上位のアカウントのIDのリストを取得するメソッド
     *
     * @param groupId 自分に所属しているグループの特定のアカウントID
     *
     * @return 自分のアカウントに属するプロジェクトの親アカウントのリスト
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getSuperProjectAccountListForGroup(int groupId) throws SQLException {
        // Returns the GIDs where groupId is a member with TYPE 2 and ATTR '5'.
        String sql = "SELECT GID FROM " + getTable_IS_GROUP_MEMBER() + " WHERE MID=? AND TYPE=2 AND ATTR='5'";
        return executeInsuiteQuery(sql, getAccountListHandler(false), groupId);
    }

    /**
     * アカウントIDから上位のアカウントのIDのリストを取得するメソッド
     *
     * @param groupId グループの特定のアカウントID
     *
     * @return 上位グループのアカウントのリスト
     *
     * @throws SQLException 例外が発生した場合
     */
    protected AccountList getSuperGroupAccountListForGroup(int groupId) throws SQLException {
        // Single-group form of loadInsuiteGroupPathTable: all ATTR 'U' GIDs for this REAL_GID.
        String sql = "SELECT GID FROM " + getTable_IS_GROUP_PATH() + " WHERE REAL_GID=? AND ATTR='U'";
        return executeInsuiteQuery(sql, getAccountListHandler(false), groupId);
    }


    /**
     * Reads one column of one member row. The table and column names go into the SQL text directly
     * and only the MID is bound; trimToNull turns a blank result into null.
     */
    protected String getIS_MEMBER(String tableName, String columnName, int accountId) throws SQLException{
        String result = executeInsuiteQuery(
                "SELECT " + columnName + " FROM " + tableName + " WHERE MID=?",
                ImprovedScalarHandler.stringHandler,
                accountId);
        return StringUtils.trimToNull(result);
    }

    /**
     * Returns the row for this MID as a String array through
     * ImprovedArrayHandler.stringArrayHandler. The table name is concatenated into the SQL.
     */
    protected String[] getIS_MEMBER_INFO(String dbName, int accountId) throws SQLException{
        return executeInsuiteQuery(
                "SELECT * FROM " + dbName + " WHERE MID=?",
                ImprovedArrayHandler.stringArrayHandler,
                accountId);
    }

    /**
     * Same as getIS_MEMBER_INFO but keyed by GID.
     */
    protected String[] getIS_GROUP_EXT(String dbName, int gid) throws SQLException{
        return executeInsuiteQuery(
                "SELECT * FROM " + dbName + " WHERE GID=?",
                ImprovedArrayHandler.stringArrayHandler,
                gid);
    }

    /**
     * ユーザを検索するメソッド
     *
     * @param keywords ユーザを検索するためのキーワードの配列
     * @param condition 複数のキーワードの条件
     * (0: AND, それ以外: OR)
     * @param searchMethod 検索方法
     *
     * @return 指定されたキーワードに当てはまるユーザ
     */
    protected AccountList findUserByName_multiLang(String[] keywords, int condition, int searchMethod) throws SQLException {
        // Always builds the multi-language form of the user search, joining the US and JAPAN
        // member tables without the existence checks that findUserByName performs.
        StringBuilder sql = new StringBuilder("SELECT A.MID FROM " + getTable_IS_MEMBER() + " A"
                + " LEFT OUTER JOIN " + getTable_IS_MEMBER(Locale.US) + " B ON (A.MID = B.MID)"
                + " LEFT OUTER JOIN " + getTable_IS_MEMBER(Locale.JAPAN) + " C ON (A.MID=C.MID)"
                + " WHERE TYPE IN (1, 3, 4) AND (");
        for (int i = 0; i < keywords.length; i++) {
            if (i > 0) {
                if (condition == 0) {
                    sql.append("AND ");
                }
                else {
                    sql.append("OR ");
                }
            }
            sql.append("(A.NAME LIKE ? ESCAPE '$' OR A.KANA LIKE ? ESCAPE '$' OR A.ALPHA LIKE ? ESCAPE '$' "
                    + "OR B.NAME LIKE ? ESCAPE '$' OR C.NAME LIKE ? ESCAPE '$') ");
        }
        sql.append(")");

        // Binds are built in a second pass over keywords, five per keyword, in the same order as
        // the blocks above.
        List<String> binds = new ArrayList<>();
        for (String keyword : keywords) {
            String sk = accountManager.escapeKeyword(keyword, searchMethod);
            binds.add(sk);
            binds.add(sk);
            binds.add(sk);
            binds.add(sk);
            binds.add(sk);
        }
        return executeInsuiteQuery(sql.toString(), getAccountListHandler(false), binds.toArray());
    }

    /**
     * ユーザのアカウントIDからユーザアカウント情報を取得するメソッド
     *
     * @param accountId 指定したアカウントID
     *
     * @return 指定したアカウントIDをもとに取得したユーザのアカウント情報
     * ユーザが存在しない場合はnull
     */
    protected Account getUserAccountInstance(int accountId) throws SQLException {
        // Loads the base row first, then runs one localized-name query per available locale.
        // readIntlUserName returns at once for null, so a missing user triggers no locale queries.
        long t1 = System.currentTimeMillis();
        String sql = "SELECT MID,TYPE,SORT_LEVEL,USER_ID,PASS,NAME,KANA,ALPHA,NOTE,EMAIL,PRIMARY_GID,USER_LANG,TIMEZONE"
                + " FROM " + getTable_IS_MEMBER()
                + " WHERE MID=?";
        InsuiteAccount user = executeInsuiteQuery(sql, new InsuiteUserHandler(), accountId);
        // 多言語名の取得
        for (Locale locale: accountManager.getAvailableLocales()) {
            readIntlUserName(user, locale);
        }
        // A missing user is logged at info level and returned as null.
        if (user == null) {
            log.info("failed to create user account instance; accountId=" + accountId);
        }
        // Elapsed time is logged at trace level here, whereas the bulk loaders log at info level.
        traceLog("#getUserAccountInstance(accountId=" + accountId + ")", t1);
        return user;
    }

    /**
     * アカウントIDから、グループ情報を取得するメソッド
     *
     * @param accountId 指定したアカウントID
     *
     * @return 指定したアカウントIDから取得したグループのアカウント情報
     * グループが存在しない場合はnull
     */
    protected Account getGroupAccountInstance(int accountId) throws SQLException {
        // Mirrors getUserAccountInstance using the group columns. GRADE and ORG_TYPE are selected
        // because getGroupAccountFromResultSet reads them.
        long t1 = System.currentTimeMillis();
        String sql = "SELECT GID,PARENT,TYPE,PERMIT,GRADE,NAME,KANA,SORT_LEVEL,ALPHA,ORG_TYPE FROM "
                + getTable_IS_GROUP()
                + " WHERE GID=?";
        InsuiteAccount group = executeInsuiteQuery(sql, new InsuiteGroupHandler(), accountId);
        // 多言語名の取得
        for (Locale locale: accountManager.getAvailableLocales()) {
            readIntlGroupName(group, locale);
        }

        if (group == null) {
            log.info("failed to create group account instance; accountId=" + accountId);
        }

        traceLog("#getGroupAccountInstance(accountId=" + accountId + ")", t1);

        return group;
    }

    /**
     * 指定したユーザに指定したロケールのユーザ名・説明を設定する
     *
     * @param user 設定対象となるユーザ
     * @param locale 設定するロケール
     * @param rset 検索結果
     *
     * @throws SQLException 例外参照
     */
    private void setUserLocaleProperty(InsuiteAccount user, Locale locale, ResultSet rset) throws SQLException {
        // 名前と説明を指定したロケールで上書き
        String name = StringUtils.trimToNull(rset.getString("NAME"));
        // Both columns are read before the null checks. A blank NAME or NOTE leaves the existing
        // entry for that locale in place rather than clearing it.
        String description = StringUtils.trimToNull(rset.getString("NOTE"));
        if (user != null) {
            if (name != null) {
                user.setName(locale, name);
            }
            if (description != null) {
                user.setDescription(locale, description);
            }
        }
    }

    /**
     * 指定したグループに指定したロケールのグループ名を設定する
     *
     * @param group 設定対象となるグループ
     * @param locale 設定するロケール
     * @param rset 検索結果
     *
     * @throws SQLException 例外参照
     */
    private void setGroupLocaleProperty(InsuiteAccount group, Locale locale, ResultSet rset) throws SQLException {
        // グループ名を指定したロケールで上書き
        String name = StringUtils.trimToNull(rset.getString("NAME"));
        // A null group or a blank NAME leaves the group unchanged.
        if (group != null && name != null) {
            group.setName(locale, name);
        }
    }

    /**
     * 情報トレースを表示するメソッド
     */
    public void infoLog(String name, long t1) {
        if (log.isInfoEnabled()) {
            // Example: with t1 taken 250 ms earlier, the log reads "#loadInsuiteGroupTable() took
            // 250[ms].".
            log.info(String.format("%s took %d[ms].", name, System.currentTimeMillis() - t1));
        }
    }

    /**
     * トレースを表示するメソッド
     */
    public void traceLog(String name, long t1) {
        if (log.isTraceEnabled()) {
            // Uses the same message format as infoLog, but at trace level.
            log.trace(String.format("%s took %d[ms].", name, System.currentTimeMillis() - t1));
        }
    }

    /**
     * ユーザ情報テーブル名を取得するメソッド
     */
    protected String getTable_IS_MEMBER() {
        return "IS_MEMBER";
    }

    /**
     * 国際対応ユーザ情報テーブル名を取得するメソッド
     */
    protected String getTable_IS_MEMBER(Locale locale) {
        // The locale table name is the base name, then "_", then the language from
        // InsuiteAccountManager.getLocaleLang in upper case. If that language is "en", the table
        // is IS_MEMBER_EN.
        return "IS_MEMBER_" + InsuiteAccountManager.getLocaleLang(locale).toUpperCase();
    }

    protected String getTable_IS_MEMBER_INFO() {
        return "IS_MEMBER_INFO";
    }

    protected String getTable_IS_MEMBER_INFO(Locale locale) {
        return "IS_MEMBER_INFO_" + InsuiteAccountManager.getLocaleLang(locale).toUpperCase();
    }

    /**
     * グループテーブル名を取得するメソッド
     */
    protected String getTable_IS_GROUP() {
        return "IS_GROUP";
    }

    /**
     * 国際対応グループテーブル名を取得するメソッド
     */
    protected String getTable_IS_GROUP(Locale locale) {
        // Locale group tables follow the same naming rule, for example IS_GROUP_EN for "en".
        return "IS_GROUP_" + InsuiteAccountManager.getLocaleLang(locale).toUpperCase();
    }

    protected String getTable_IS_GROUP_EXT() {
        return "IS_GROUP_EXT";
    }

    protected String getTable_IS_GROUP_EXT(Locale locale) {
        return "IS_GROUP_EXT_" + InsuiteAccountManager.getLocaleLang(locale).toUpperCase();
    }


    protected String getTable_IS_GROUP_MEMBER() {
        return "IS_GROUP_MEMBER";
    }

    protected String getTable_IS_GROUP_PATH() {
        return "IS_GROUP_PATH";
    }

    /**
     * AccountListHandlerのインスタンスを生成して返す
     *
     * @param checkMid MIDのチェックを行うか否かのフラグ
     *
     * @return AccountListHandler
     */
    protected AccountListHandler getAccountListHandler(boolean checkMid) {
        // checkMid is passed straight to AccountListHandler. getDirectSubordinateGroupAccountList
        // and getDirectGroupMemberUser pass true; the other callers here pass false.
        return new AccountListHandler(accountManager, checkMid);
    }

    /**
     * AccountListHandlerのインスタンスを生成して返す
     *
     * @return AccountListHandler
     */
    protected AccountListHandler getAccountListHandler() {
        return new AccountListHandler(accountManager);
    }

    /**
     * Reads GID and the superior column for every IS_GROUP_EXT row and lets
     * PrincipalProxyGroupGenerationHandler build the four maps. It then copies them into the
     * caller's maps with putAll, which overwrites matching keys and keeps other entries.
     */
    protected void loadInsuitePrincipalProxy(Map<Integer, int[]> groupPrincipalMap, Map<Integer, int[]> groupProxyMap, Map<Integer, int[]> principalGroupMap, Map<Integer, int[]> proxyGroupMap) throws SQLException {
        long t1 = System.currentTimeMillis();
        String tableName = getTable_IS_GROUP_EXT();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append("GID,");
        // The column name comes from getSuperiorExtColumnName, which caches it after the first
        // lookup.
        sql.append(getSuperiorExtColumnName());
        sql.append(" FROM ");
        sql.append(tableName);
        InsuitePrincipalProxyHierarchy result = executeInsuiteQuery(sql.toString(), new PrincipalProxyGroupGenerationHandler());
        groupPrincipalMap.putAll(result.getGroupPrincipalMap());
        groupProxyMap.putAll(result.getGroupProxyMap());
        principalGroupMap.putAll(result.getPrincipalGroupMap());
        proxyGroupMap.putAll(result.getProxyGroupMap());
        traceLog("#loadInsuitePrincipalProxy ", t1);
    }

    /**
     * Holds the four id maps built by PrincipalProxyGroupGenerationHandler. The getters return the
     * live maps, which the handler fills in place.
     */
    class InsuitePrincipalProxyHierarchy {
        Map<Integer, int[]> groupPrincipalMap = new HashMap<>();
        Map<Integer, int[]> groupProxyMap = new HashMap<>();
        Map<Integer, int[]> principalGroupMap = new HashMap<>();
        Map<Integer, int[]> proxyGroupMap = new HashMap<>();

        /**
         * @return グループ->主任のマップ
         */
        public Map<Integer, int[]> getGroupPrincipalMap() {
            return groupPrincipalMap;
        }

        /**
         * @param groupPrincipalMap グループ->主任のマップ
         */
        public void setGroupPrincipalMap(Map<Integer, int[]> groupPrincipalMap) {
            this.groupPrincipalMap = groupPrincipalMap;
        }

        /**
         * @return グループ->代理者のマップ
         */
        public Map<Integer, int[]> getGroupProxyMap() {
            return groupProxyMap;
        }

        /**
         * @param groupProxyMap グループ->代理者のマップ
         */
        public void setGroupProxyMap(Map<Integer, int[]> groupProxyMap) {
            this.groupProxyMap = groupProxyMap;
        }

        /**
         * @return 主任->グループのマップ
         */
        public Map<Integer, int[]> getPrincipalGroupMap() {
            return principalGroupMap;
        }

        /**
         * @param principalGroupMap 主任->グループのマップ
         */
        public void setPrincipalGroupMap(Map<Integer, int[]> principalGroupMap) {
            this.principalGroupMap = principalGroupMap;
        }

        /**
         * @return 代理者->グループのマップ
         */
        public Map<Integer, int[]> getProxyGroupMap() {
            return proxyGroupMap;
        }

        /**
         * @param proxyGroupMap 代理者->グループのマップ
         */
        public void setProxyGroupMap(Map<Integer, int[]> proxyGroupMap) {
            this.proxyGroupMap = proxyGroupMap;
        }
    }

    /**
     * Turns the superior column of the selected rows into one AccountList. The value has the form
     * "principals;proxies", each a comma-separated id list. PRINCIPAL reads the part before ';',
     * and any other type reads the part after it.
     */
    class SuperiorTypeGenerationHandler implements ResultSetHandler<AccountList> {

        /** 取得対象の種別（上長または代理上長） */
        private Account.SuperiorType type = null;

        /**
         * @param type 取得対象の種別（上長または代理上長）
         */
        public SuperiorTypeGenerationHandler(Account.SuperiorType type) {
            super();
            this.type = type;
        }


        @Override
        public AccountList handle(ResultSet rset) throws SQLException {
            AccountList result = accountManager.createAccountList();

            String colName = getSuperiorExtColumnName();
            String ppStr = null;
            while (rset.next()) {
                ppStr = StringUtils.trimToNull(rset.getString(colName));
                if (StringUtils.isNotEmpty(ppStr)) {
                    // splitPreserveAllTokens keeps an empty leading part. For example, ";5" gives
                    // ["", "5"], meaning no principals and proxy 5, while "3,4" gives one part and
                    // so no proxy part.
                    String[] principalsAndProxys = StringUtils.splitPreserveAllTokens(ppStr, ';');
                    if (type == Account.SuperiorType.PRINCIPAL) {
                        if (StringUtils.isNotEmpty(principalsAndProxys[0])) {
                            // StringUtils.split drops empty tokens, so "3,,4" yields 3 and 4.
                            String[] principals = StringUtils.split(principalsAndProxys[0], ',');
                            for (String p : principals) {
                                // isValidAccount rejects ids that are non-numeric, name no
                                // existing account, or name a type 7 account. Rejected ids are
                                // logged and skipped.
                                if (!isValidAccount(p)) {
                                    log.error("Principal [" + p + "] which setted in INSUITE is invaild!");
                                }
                                else {
                                    result.add(Integer.parseInt(p));
                                }
                            }
                        }
                    }
                    else {
                        // The proxy part is used only when there are exactly two parts, so "1;2;3"
                        // has three parts and yields no proxies.
                        if (principalsAndProxys.length == 2 && StringUtils.isNotEmpty(principalsAndProxys[1])) {
                            String[] proxy = StringUtils.split(principalsAndProxys[1], ',');
                            for (String p : proxy) {
                                if (!isValidAccount(p)) {
                                    log.error("Proxy [" + p + "] which setted in INSUITE is invaild!");
                                }
                                else {
                                    result.add(Integer.parseInt(p));
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Builds, for the chosen type, the reverse mapping from each superior id to the list of GIDs
     * that name it, across all rows.
     */
    class OwnerGroupsBySuperiorGenerationHandler implements ResultSetHandler<Map<Integer, List<Integer>>> {

        /** 取得対象の種別（上長または代理上長） */
        private Account.SuperiorType type = null;

        /**
         * @param type 取得対象の種別（上長または代理上長）
         */
        public OwnerGroupsBySuperiorGenerationHandler(Account.SuperiorType type) {
            super();
            this.type = type;
        }


        @Override
        public Map<Integer, List<Integer>> handle(ResultSet rset) throws SQLException {

            String colName = getSuperiorExtColumnName();
            String ppStr = null;
            int gid = 0;
            Map<Integer, List<Integer>> pGroupMap = new HashMap<>();


            while (rset.next()) {
                gid = rset.getInt("GID");

                ppStr = StringUtils.trimToNull(rset.getString(colName));
                if (StringUtils.isNotEmpty(ppStr)) {
                    String[] principalsAndProxys = StringUtils.splitPreserveAllTokens(ppStr, ';');
                    if (type == Account.SuperiorType.PRINCIPAL) {
                        if (StringUtils.isNotEmpty(principalsAndProxys[0])) {
                            String[] principals = StringUtils.split(principalsAndProxys[0], ',');
                            List<Integer> groupList = null;
                            for (String p : principals) {
                                if (!isValidAccount(p)) {
                                    log.error("Principal [" + p + "] of organization[" + gid + "] which setted in INSUITE is invaild!");
                                }
                                else {
                                    // Example with PRINCIPAL: rows GID 10 "3,4;5" and GID 11 "3"
                                    // give {3: [10, 11], 4: [10]}.
                                    if (pGroupMap.get(Integer.parseInt(p)) == null) {
                                        groupList = new ArrayList<>();
                                    }
                                    else {
                                        groupList = pGroupMap.get(Integer.parseInt(p));
                                    }
                                    groupList.add(gid);
                                    pGroupMap.put(Integer.parseInt(p), groupList);
                                }
                            }
                        }
                    }
                    else {
                        // Proxies follow the same exactly-two-parts rule as in
                        // SuperiorTypeGenerationHandler.
                        if (principalsAndProxys.length == 2 && StringUtils.isNotEmpty(principalsAndProxys[1])) {
                            String[] proxys = StringUtils.split(principalsAndProxys[1], ',');
                            List<Integer> groupList = null;
                            for (String p : proxys) {
                                if (!isValidAccount(p)) {
                                    log.error("Proxy [" + p + "] of organization[" + gid + "] which setted in INSUITE is invaild!");
                                }
                                else {
                                    if (pGroupMap.get(Integer.parseInt(p)) == null) {
                                        groupList = new ArrayList<>();
                                    }
                                    else {
                                        groupList = pGroupMap.get(Integer.parseInt(p));
                                    }
                                    groupList.add(gid);
                                    pGroupMap.put(Integer.parseInt(p), groupList);

                                }
                            }
                        }
                    }
                }
            }
            return pGroupMap;
        }
    }

    /**
     * Builds all four maps in one pass: group to principals, group to proxies, and the two reverse
     * maps. The reverse maps are gathered as Lists and converted to int arrays at the end.
     */
    class PrincipalProxyGroupGenerationHandler implements ResultSetHandler<InsuitePrincipalProxyHierarchy> {
        @Override
        public InsuitePrincipalProxyHierarchy handle(ResultSet rset) throws SQLException {

            InsuitePrincipalProxyHierarchy result = new InsuitePrincipalProxyHierarchy();
            Map<Integer, int[]> groupPrincipalMap =	result.getGroupPrincipalMap();
            Map<Integer, int[]> groupProxyMap = result.getGroupProxyMap();
            Map<Integer, List<Integer>> principalGroupMap = new HashMap<>();
            Map<Integer, List<Integer>> proxyGroupMap = new HashMap<>();

            int gid = 0;
            String ppStr = null;

            String colName = getSuperiorExtColumnName();

            while (rset.next()) {
                gid = rset.getInt("GID");
                ppStr = StringUtils.trimToNull(rset.getString(colName));
                if (StringUtils.isNotEmpty(ppStr)) {
                    String[] principalsAndProxys = StringUtils.splitPreserveAllTokens(ppStr, ';');
                    // Only ids that pass isValidAccount are kept, and a group gets a principal
                    // entry only if at least one id survives.
                    if (StringUtils.isNotEmpty(principalsAndProxys[0])) {
                        String[] principals = StringUtils.split(principalsAndProxys[0], ',');

                        List<Integer> principalList = new ArrayList<>();
                        List<Integer> groupList = null;
                        for (String p : principals) {
                            if (!isValidAccount(p)) {
                                log.error("Principal [" + p + "] of organization[" + gid + "] which setted in INSUITE is invaild!");
                            }
                            else {
                                principalList.add(Integer.parseInt(p));
                                if (principalGroupMap.get(Integer.parseInt(p)) == null) {
                                    groupList = new ArrayList<>();
                                }
                                else {
                                    groupList = principalGroupMap.get(Integer.parseInt(p));
                                }
                                groupList.add(gid);
                                principalGroupMap.put(Integer.parseInt(p), groupList);
                            }
                        }

                        if (principalList.size() > 0) {
                            int[] ids = new int[principalList.size()];
                            for (int i = 0; i < principalList.size(); i++) {
                                ids[i] = principalList.get(i).intValue();
                            }
                            // Example: rows GID 10 "3;5" and GID 11 "3" give groupPrincipal
                            // {10:[3], 11:[3]}, groupProxy {10:[5]}, principalGroup {3:[10, 11]}
                            // and proxyGroup {5:[10]}.
                            groupPrincipalMap.put(gid, ids);
                        }

                    }
                    // The proxy part is read only when the value splits into exactly two parts.
                    if (principalsAndProxys.length == 2 && StringUtils.isNotEmpty(principalsAndProxys[1])) {
                        String[] proxys = StringUtils.split(principalsAndProxys[1], ',');

                        List<Integer> proxyList = new ArrayList<>();
                        List<Integer> groupList = null;
                        for (String p : proxys) {
                            if (!isValidAccount(p)) {
                                log.error("Proxy [" + p + "] of organization[" + gid + "] which setted in INSUITE is invaild!");
                            }
                            else {
                                proxyList.add(Integer.parseInt(p));
                                if (proxyGroupMap.get(Integer.parseInt(p)) == null) {
                                    groupList = new ArrayList<>();
                                }
                                else {
                                    groupList = proxyGroupMap.get(Integer.parseInt(p));
                                }
                                groupList.add(gid);
                                proxyGroupMap.put(Integer.parseInt(p), groupList);
                            }
                        }

                        if (proxyList.size() > 0) {
                            int[] ids = new int[proxyList.size()];
                            for (int i = 0; i < proxyList.size(); i++) {
                                ids[i] = proxyList.get(i).intValue();
                            }
                            groupProxyMap.put(gid, ids);
                        }

                    }
                }
            }

            // 主任・代理上長の組織IDがオブジェクトとして格納されているのでint配列に直す
            Iterator<Map.Entry<Integer, List<Integer>>> iter = principalGroupMap.entrySet().iterator();
            // The conversion keeps each list's order, which is the row order of the result set.
            while (iter.hasNext()) {
                Map.Entry<Integer, List<Integer>> entry = iter.next();
                int keyId = entry.getKey().intValue();
                List<Integer> value = entry.getValue();
                int[] gids = new int[value.size()];
                for (int i = 0; i < value.size(); i++) {
                    gids[i] = value.get(i).intValue();
                }
                result.getPrincipalGroupMap().put(keyId, gids);
            }

            iter = proxyGroupMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, List<Integer>> entry = iter.next();
                int keyId = entry.getKey().intValue();
                List<Integer> value = entry.getValue();
                int[] gids = new int[value.size()];
                for (int i = 0; i < value.size(); i++) {
                    gids[i] = value.get(i).intValue();
                }
                result.getProxyGroupMap().put(keyId, gids);
            }
            return result;
        }

    }

    /**
     * INSUITEの上長又は代理上長に合致するAccountListを取得する
     *
     * @param type 上長・代理上長コード
     * @param gid  検索対象のグループID
     * @return　検索結果のMID群(AccountList)
     */
    public AccountList getSuperior(Account.SuperiorType type, int gid) {

        // Reads the superior column of one group. On any exception, the returned list holds only
        // getSuperiorExceptionMid(), so callers get a list rather than an exception.
        long t1 = System.currentTimeMillis();
        String tableName = getTable_IS_GROUP_EXT();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(getSuperiorExtColumnName());
        sql.append(" FROM ");
        sql.append(tableName);
        sql.append(" WHERE GID=?");
        AccountList result = null;
        try{
            result = executeInsuiteQuery(sql.toString(), new SuperiorTypeGenerationHandler(type), gid);
        }
        catch(Exception e){
            log.error("Failed to getSuperior", e);
            result = accountManager.createAccountList();
            result.add(getSuperiorExceptionMid());
        }
        // The elapsed time is logged under the label "#loadInsuitePrincipalProxy ", the same label
        // used by the loader.
        traceLog("#loadInsuitePrincipalProxy ", t1);
        return result;
    }

    /**
     * Returns the groups whose superior column names the user, or any of the user's superordinate
     * accounts, for the given type.
     */
    public AccountList getOwnerGroupsBySuperior(Account.SuperiorType type, int mid) {

        AccountList result = accountManager.createAccountList();

        long t1 = System.currentTimeMillis();
        String tableName = getTable_IS_GROUP_EXT();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("GID,");
        sql.append(getSuperiorExtColumnName());
        sql.append(" FROM ");
        sql.append(tableName);

        try{
            Account user = null;
            Set<Integer> supers = new HashSet<>();
            // An unknown mid returns an empty list before any query runs.
            user = accountManager.getAccountInstance(mid);
            if (user == null) {
                return result;
            }
            // getSuperordinateAccounts(0) supplies the higher accounts, and mid is added so that
            // groups naming the user directly are included.
            supers = user.getSuperordinateAccounts(0);
            supers.add(mid);


            // The whole IS_GROUP_EXT table is read and inverted, then looked up once for each id
            // in supers.
            Map<Integer, List<Integer>> pGroupMap = executeInsuiteQuery(sql.toString(), new OwnerGroupsBySuperiorGenerationHandler(type));

            for (Integer id : supers) {
                List<Integer> ids = pGroupMap.get(id);

                if (ids != null ) {
                    result.addAll(ids);
                }
            }
        }
        catch(Exception e){
            // On an exception, the fallback id is appended to whatever had already been collected.
            log.error("Failed to getOwnerGroupsBySuperior", e);
            result.add(getSuperiorExceptionMid());
        }
        traceLog("#loadInsuitePrincipalProxy ", t1);
        return result;
    }

    /**
     * 上長・代理上長が設定されたカラムを取得する
     * @return カラム名
     */
    public String getSuperiorExtColumnName() {
        // The first call asks CustomFunction for the column name. On failure or null it falls back
        // to "TEXTAREA09". Either result is cached, so later calls make no lookup.
        if(superiorExtColumnName != null) {
            return superiorExtColumnName;
        }
        String result = null;
        try {
            result = new CustomFunction.GetSuperiorExtColumnName().execute();
        } catch (Exception e) {
            log.error("Failed to getPrincipalExtColumnName", e);
        }
        if (result != null ) {
            superiorExtColumnName = result;
        } else {
            result = SUPERIOR_EXT_COLUMN_NAME;
            superiorExtColumnName = result;
        }
        return result;
    }

    /**
     * 上長・代理上長の取得時に例外発生した場合、上長IDを取得できないため、身代わりのID
     * @return 身代わりのアカウントID
     */
    public int getSuperiorExceptionMid() {
        // Same caching as getSuperiorExtColumnName: the CustomFunction result, or
        // SUPERIOR_EXCEPTION_MID when it fails or returns null, is stored for later calls.
        if(superiorExceptionMid != null) {
            return superiorExceptionMid;
        }
        Integer result = null;
        try {
            result = new CustomFunction.GetSuperiorExceptionMid().execute();
        } catch (Exception e) {
            log.error("Failed to getPrincipalExceptionMid", e);
        }
        if (result != null ) {
            superiorExceptionMid = result;
        } else {
            result = SUPERIOR_EXCEPTION_MID;
            superiorExceptionMid = result;
        }
        return result;
    }

    /**
     * アカウントの存在確認を行う
     *
     * @param strAccountId String 存在有無を確認するID
     * @return boolean true:存在し、かつタイプが7以外 false:それ以外
     * @throws SQLException 例外が発生した場合
     */
    private boolean isValidAccount(String strAccountId) throws SQLException {

        // Returns true only when the string is numeric, an account exists for that id and the
        // account's type is not 7. For example, "12a" and " 12" both fail the numeric test.
        if (StringUtils.isNumeric(strAccountId) && accountManager.getAccountInstance(Integer.parseInt(strAccountId)) != null
                && accountManager.getAccountInstance(Integer.parseInt(strAccountId)).getType() != 7) {
            return true;
        }
        else {
            return false;
        }
    }

    // 以下、INSUITE連携用ソースコード
    /**
     * <p>
     * IS_MEMBER_INFOテーブルから必要な追加情報を取得する統合メソッド
     * 通常情報:INFO
     * プロフィール情報:PROF
     * のカラムを対象とする
     * 利用カラムは指示可能とする
     * </p>
     * @param gids Collection ユーザID
     * @param locale Locale テーブル判定使用ロケール
     * @param indices int[] 取得カラム
     * @return Map 追加情報が格納されたマップ
     */
    public Map<Integer, String[]> getUserInfoInfo(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        // A null locale selects the base table, and any other locale selects its locale table. The
        // ids are matched against the mid column, reading INFO-prefixed columns.
        String table = (locale == null) ? getTable_IS_MEMBER_INFO() : getTable_IS_MEMBER_INFO(locale);
        return executeInsuiteExtraInfoQuery(gids, table, "mid", "INFO", indices);
    }

    /**
     * Same table choice as getUserInfoInfo, reading PROF-prefixed columns instead.
     */
    public Map<Integer, String[]> getUserInfoProf(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        String table = (locale == null) ? getTable_IS_MEMBER_INFO() : getTable_IS_MEMBER_INFO(locale);
        return executeInsuiteExtraInfoQuery(gids, table, "mid", "PROF", indices);
    }

    /**
     * IS_GROUP_EXTテーブルから必要な追加情報(TEXTカラム)を取得する統合メソッド
     * @param gids Collection
     * @param locale Locale
     * @param indices int[]
     * @return Map
     */
    public Map<Integer, String[]> getGroupExtText(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        // Group variant: ids are matched against the gid column of the base or locale IS_GROUP_EXT
        // table, reading TEXT-prefixed columns.
        String table = (locale == null) ? getTable_IS_GROUP_EXT() : getTable_IS_GROUP_EXT(locale);
        return executeInsuiteExtraInfoQuery(gids, table, "gid", "TEXT", indices);
    }
    /**
     * IS_GROUP_EXTテーブルから必要な追加情報(OPTカラム)を取得する統合メソッド
     * @param gids Collection
     * @param locale Locale
     * @param indices int[]
     * @return Map
     */
    public Map<Integer, String[]> getGroupExtOpt(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        String table = (locale == null) ? getTable_IS_GROUP_EXT() : getTable_IS_GROUP_EXT(locale);
        return executeInsuiteExtraInfoQuery(gids, table, "gid", "OPT", indices);
    }

    /**
     * IS_GROUP_EXTテーブルから必要な追加情報(CHECKカラム)を取得する統合メソッド
     * @param gids Collection
     * @param locale Locale
     * @param indices int[]
     * @return Map
     */
    public Map<Integer, String[]> getGroupExtCheck(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        String table = (locale == null) ? getTable_IS_GROUP_EXT() : getTable_IS_GROUP_EXT(locale);
        return executeInsuiteExtraInfoQuery(gids, table, "gid", "CHECK", indices);
    }

    /**
     * IS_GROUP_EXTテーブルから必要な追加情報(TEXTAREAカラム)を取得する統合メソッド
     * @param gids Collection
     * @param locale Locale
     * @param indices int[]
     * @return Map
     */
    public Map<Integer, String[]> getGroupExtTextarea(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        // Reads TEXTAREA-prefixed columns, the same family the default superior column name
        // belongs to.
        String table = (locale == null) ? getTable_IS_GROUP_EXT() : getTable_IS_GROUP_EXT(locale);
        return executeInsuiteExtraInfoQuery(gids, table, "gid", "TEXTAREA", indices);
    }

    /**
     * <p>
     * 指定したテーブルから必要な追加情報を全レコード分取得する共通メソッド
     * </p>
     *
     * @param tableName String 情報取得対象テーブル名
     * @param accountIdColumn String 対象ユーザIDカラム
     * @param columnPrefix String 対象カラムプレフィックス
     * @param indices int[] 追加取得カラム
     * @return Map
     * @throws SQLException
     *             <p>
     *             対象カラムがすべてNullのレコードは除外する
     *             </p>
     */
    private Map<Integer, String[]> executeInsuiteExtraInfoQuery(final String tableName, final String accountIdColumn,
            final String columnPrefix, int[] indices) throws SQLException {

        // Column names are the prefix plus a two-digit index. For example, prefix "TEXT" with
        // indices {1, 12} gives TEXT01 and TEXT12, and an index over 99 keeps all its digits.
        final List<String> columnList = Lists.transform(Ints.asList(indices), new Function<Integer, String>() {
            @Override
            public String apply(@Nullable Integer input) {
                return String.format("%s%02d", columnPrefix, input);
            }
        });

        String columns = Joiner.on(", ").join(columnList);

        // The condition is an OR of "is not null" tests, so rows where every requested column is
        // null are skipped.
        final String condition = Joiner.on(" or ").join(Iterables.transform(columnList, new Function<String, String>() {
            @Override
            public String apply(@Nullable String input) {
                return String.format("%s is not null", input);
            }
        }));

        // Example: select gid, TEXT01, TEXT12 from IS_GROUP_EXT where TEXT01 is not null or TEXT12
        // is not null.
        final String sql = String.format("select %s, %s from %s where %s", accountIdColumn, columns, tableName, condition);

        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession("isdb");

            return executeInsuiteQuery(sql, new ResultSetHandler<Map<Integer, String[]>>() {
                @Override
                public Map<Integer, String[]> handle(ResultSet rs) throws SQLException {
                    // Each values array follows the order of indices. If an account id repeats,
                    // the last row for it is kept.
                    Map<Integer, String[]> map = Maps.newHashMap();
                    while (rs.next()) {
                        Integer accountId = rs.getInt(accountIdColumn);
                        String[] values = new String[columnList.size()];
                        int index = 0;
                        for (String name : columnList) {
                            values[index++] = rs.getString(name);
                        }

                        map.put(accountId, values);
                    }
                    return map;
                }
            });
        } finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * <p>
     * 指定したテーブルから必要な追加情報を取得する共通メソッド 複数対象を想定して複数指定ありのIN句だけ対応
     * </p>
     * @param gids
     *            Collection<int>： ユーザグループID(ユーザID含む)
     * @param tableName
     *            String： 情報取得対象テーブル名
     * @param accountIdColumn
     *            String： 対象ユーザIDカラム
     * @param columnPrefix
     *            String： 対象カラムプレフィックス
     * @param indices
     *            int[]： 追加取得カラム
     * @return Map<Integer, String[]>： 追加情報が格納されたマップ
     * @throws SQLException
     *
     *             <p>
     *             対象カラムがすべてNullのレコードは除外する
     *             </p>
     */
    private Map<Integer, String[]> executeInsuiteExtraInfoQuery(Collection<Integer> gids, final String tableName, final String accountIdColumn,
            final String columnPrefix, int[] indices) throws SQLException {

        // Column naming and the not-null condition match the full-table variant above.
        final List<String> columnList = Lists.transform(Ints.asList(indices), new Function<Integer, String>() {
            public String apply(@Nullable Integer input) {
                return String.format("%s%02d", columnPrefix, input);
            }
        });

        String columns = Joiner.on(", ").join(columnList);

        final String condition = Joiner.on(" or ").join(Iterables.transform(columnList, new Function<String, String>() {
            public String apply(@Nullable String input) {
                return String.format("%s is not null", input);
            }
        }));

        DatabaseSession db = null;
        Map<Integer, String[]> resultMap = Maps.newHashMap();
        Map<Integer, String[]> workMap = null;
        // ImmutableList.copyOf throws NullPointerException for a null id. The ids are split into
        // chunks of at most 16384; for example, 40000 ids give chunks of 16384, 16384 and 7232. An
        // empty collection gives no chunk, no query and an empty map.
        List<List<Integer>> BindValueSequences = Lists.partition(ImmutableList.copyOf(gids), MAX_BINDVALUE_FORGIDS);
        try {
            db = Application.getHibikiApplication().getDatabaseSession("isdb");

            int sequenceNum = BindValueSequences.size();

            for (int gidSequenceCount = 0; gidSequenceCount < sequenceNum; gidSequenceCount++) {

                // 分割したIDごとに取得結果を追加
                StringBuilder gidsInSQL = new StringBuilder();
                List<Object> gidsBinds = new ArrayList<>();
                // Each chunk gets its own IN condition and its own bind list, so the bind count
                // per statement stays within the chunk size.
                WhereinClipper.singleton.makeSQL(BindValueSequences.get(gidSequenceCount), accountIdColumn, gidsInSQL, gidsBinds);

                // The OR chain is wrapped in parentheses so that the AND with the id condition
                // applies to the whole chain, not only to its last test.
                final String sql = String.format("select %s, %s from %s where ( %s ) and %s", accountIdColumn, columns, tableName,
                        condition, gidsInSQL.toString());

                workMap = executeInsuiteQueryNoOptimize(sql, new ResultSetHandler<Map<Integer, String[]>>() {
                    @Override
                    public Map<Integer, String[]> handle(ResultSet rs) throws SQLException {
                        Map<Integer, String[]> map = Maps.newHashMap();
                        while (rs.next()) {
                            Integer accountId = rs.getInt(accountIdColumn);
                            String[] values = new String[columnList.size()];
                            int index = 0;
                            for (String name : columnList) {
                                values[index++] = rs.getString(name);
                            }

                            map.put(accountId, values);
                        }
                        return map;
                    }
                }, gidsBinds.toArray());

                // Chunk results are merged into resultMap. An id overwrites an earlier entry only
                // if it appears in gids more than once.
                if (workMap != null && workMap.size() > 0) {
                    resultMap.putAll(workMap);
                }
            }
            return resultMap;
        }
        finally {
            if (db != null)
                db.close();
        }

    }


    /**
     * ユーザのアカウント外部キーを取得する
     *
     * @param account Account アカウント
     * @return String 外部キー 該当しなければnull
     */
    public String getExternalKey(Account account) throws SQLException {

        String sql = null;
        // Account type 1 is looked up in IS_EXTERNAL_MEMBER, and types 0, 2, 3 and 4 in
        // IS_EXTERNAL_GROUP. Any other type, such as 9, returns null without a query.
        switch (account.getType()) {
        case 1:
            sql = "SELECT EXT_MID FROM IS_EXTERNAL_MEMBER WHERE INT_MID=?";
            break;
        case 3:
        case 0:
        case 2:
        case 4:
            // グループ外部キーを返す
            sql = "SELECT EXT_GID FROM IS_EXTERNAL_GROUP WHERE INT_GID=?";
            break;
        default:
        }

        if (sql == null) {
            return null;
        }
        return executeInsuiteQuery(sql, ImprovedScalarHandler.stringHandler, account.getId());
    }


    /**
     * 複数のアカウントに対して外部キーを取得する
     *
     * @param accountList List<Account> アカウントリスト
     * @return Map<Integer, String> 各外部キー 該当しないアカウントはマップに含まれない
     */
    public Map<Integer, String> getExternalKey(List<Account> accountList) throws SQLException {

        // Splits the accounts by type using the same rule as the single-account version, then runs
        // one query per table.
        List<Integer> accountIds = new ArrayList<>();
        List<Integer> groupsIds = new ArrayList<>();
        Map<Integer, String> result = new HashMap<>();
        ArrayList<Object> sqlGroupBinds = new ArrayList<>();
        ArrayList<Object> sqlAccoutBinds = new ArrayList<>();

        for(Account ac : accountList){

            switch (ac.getType()) {
            case 1:
                accountIds.add(ac.getId());
                break;
            case 3:
            case 0:
            case 2:
            case 4:
                groupsIds.add(ac.getId());
                break;
            default:
            }

        }

        // The group query runs first and the member query second, both merging into result. If a
        // member id equals a group id, the member's value replaces the group's.
        String sqlGroup = "SELECT INT_GID, EXT_GID FROM IS_EXTERNAL_GROUP WHERE ";
        sqlGroup += WhereinClipper.singleton.makeSQL(groupsIds, "INT_GID", sqlGroupBinds);

        result.putAll(executeInsuiteQueryNoOptimize(sqlGroup, new ResultSetHandler<Map<Integer, String>>() {
            @Override
            public Map<Integer, String> handle(ResultSet rs) throws SQLException {
                // This map is local to the handler and shadows the outer result; putAll merges it
                // into the outer map afterwards.
                Map<Integer, String> result = new HashMap<>();
                while (rs.next()) {
                    result.put(rs.getInt("INT_GID"), rs.getString("EXT_GID"));
                }
                return result;
            }
        }, sqlGroupBinds.toArray()));


        String sqlAccout = "SELECT INT_MID, EXT_MID FROM IS_EXTERNAL_MEMBER WHERE ";
        sqlAccout += WhereinClipper.singleton.makeSQL(accountIds, "INT_MID", sqlAccoutBinds);

        result.putAll(executeInsuiteQueryNoOptimize(sqlAccout, new ResultSetHandler<Map<Integer, String>>() {
            @Override
            public Map<Integer, String> handle(ResultSet rs) throws SQLException {
                Map<Integer, String> result = new HashMap<>();
                while (rs.next()) {
                    result.put(rs.getInt("INT_MID"), rs.getString("EXT_MID"));
                }
                return result;
            }
        }, sqlAccoutBinds.toArray()));



        return result;
    }
}
