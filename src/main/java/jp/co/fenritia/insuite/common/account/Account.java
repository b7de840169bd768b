package jp.co.fenritia.insuite.common.account;

import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

/**
 * アカウント抽象インターフェースです。
 *
 */
public interface Account extends Comparable {

	/**
	 * アカウントの上下関係の種類「principal(Relation)」を判別します。
	 */
	public static final int TYPE_SUPERIOR_PRINCIPAL = 0;

	/**
	 * アカウントの上下関係の種類「proxy(Relation)」を判別します。
	 */
	public static final int TYPE_SUPERIOR_PROXY = 1;

	/**
	 * アカウントの上下関係の種類「両方(Relation)」を判別します。
	 */
	public static final int TYPE_SUPERIOR_BOTH = 2;

	/**
	 * アカウントの種類「すべての種類(type)」を判別します。
	 */
	public static final int TYPE_ABSTRACT = 0;

	/**
	 * アカウントの種類「ユーザ(type)」を判別します。
	 */
	public static final int TYPE_USER = 1;

	/**
	 * アカウントの種類「組織(type)」を判別します。
	 */
	public static final int TYPE_GROUP = 2;

	/**
	 * アカウントの種類「プロジェクト(type)」を判別します。
	 */
	public static final int TYPE_PROJECT = 3;

	/**
	 * アカウントの種類「職階(type)」を判別します。
	 */
	public static final int TYPE_GRADE = 4;

	/**
	 * アカウントの種類「システム管理者(type)」を判別します。
	 */
	public static final int TYPE_ADMIN = 9;

	/**
	 * アカウントの種類「不正(type)」を判別します。
	 */
	public static final int TYPE_INVALIDATE = 7;

	/**
	 * アカウントの種類「ユーザ(find)」を判別します。
	 */
	public static final int FIND_USER = 1;

	/**
	 * アカウントの種類「組織(find)」を判別します。
	 */
	public static final int FIND_GROUP = 2;

	/**
	 * アカウントの種類「すべての種類(find)」を判別します。
	 */
	public static final int FIND_BOTH = 3;

	/**
	 * データベースのアカウントステータス「有効ユーザ」を判別します。
	 */
	public static final int STATUS_ACTIVE = 0;

	/**
	 * データベースのアカウントステータス「制限付きユーザ」を判別します。
	 */
	public static final int STATUS_RESTRICTED = 1;

	/**
	 * データベースのアカウントステータス「特権ユーザ」を判別します。
	 */
	public static final int STATUS_SUPERUSER = 5;

	/**
	 * データベースのアカウントステータス「無効ユーザ」を判別します。
	 */
	public static final int STATUS_DISABLED = 8;

	/**
	 * 論理削除のデータベースのアカウントステータス「無効ユーザ」を判別します。
	 */
	public static final int STATUS_DELETED = 9;

	/**
	 * 表示順のレートへの適用除外を判別します。
	 */
	public static final int SORT_DUMMY = 99;

	/**
	 * フィルタとして名前を取得する。
	 */
    public static final ObjectFilterCondition<Account, String> getName = new ObjectFilterCondition.AbstractFilterCondition<Account, String>() {
		@Override
		public String filter(Account in) {
			// A null element yields null instead of a call to getName, so the filter can run over
			// lists that contain nulls.
			return in != null ? in.getName() : null;
		}
	};

    /**
     * アカウントIDを取得します。
     *
     * @return 内部ID
     */
    public int getId();

    /**
     * ベースディレクトリを取得します。
     *
     * @return ベースディレクトリのパス
     */
    public String getBaseDirectory();

    /**
     * アカウント名を取得します。
     *
     * @return アカウント名
     */
    public String getName();

    /**
     * アカウント名を取得します。
     *
     * @param locale ロケール
     * @return アカウント名
     */
    public String getName(Locale locale);

    /**
     * 読み仮名を取得します。
     *
     * @return 読み仮名
     */
    public String getPhoneticName();

    /**
     * 読み仮名を取得します。
     *
     * @param locale ロケール
     * @return 読み仮名
     */
    public String getPhoneticName(Locale locale);

    /**
     * E-mailを取得します。
     *
     * @return E-mail
     */
    public String getEmail();

    /**
     * ロケールを取得します。
     *
     * @return ロケール
     */
    public Locale getLocale();

    /**
     * タイムゾーンを取得します。
     *
     * @return タイムゾーン
     */
    @Deprecated
    public TimeZone getTimeZone();

    /**
     * アカウント説明を取得します。
     *
     * @return アカウント説明
     */
    public String getDescription();

    /**
     * アカウント説明を取得します。
     *
     * @param locale ロケール
     * @return アカウント説明
     */
    public String getDescription(Locale locale);

    /**
     * アカウントタイプを取得します。
     *
     * @return APPSPHERE でのアカウントタイプ
     */
    public int getType();

    /**
     * アカウントステータスを取得します。
     *
     * @return データベースのステータス
     */
    public int getStatus();

    /**
     * ログインIDを取得します。
     *
     * @return ログインID
     */
    public String getLoginId();

    /**
     * パスワードを検証します。
     *
     * @param password 入力されたパスワード
     * @return 成功・失敗
     */
    public boolean verifyPassword(String password);

    /**
     * パスワードが変更可能かを取得します。
     *
     * @return 変更可能・変更不可能
     */
    public boolean canChangePassword();

    /**
     * ソートの順番を取得します。
     *
     * @return 順番
     */
    public int getSortOrder();

    /**
     * 配下アカウントリストを取得します。
     *
     * @param recursively 再帰
     * @return アカウントリスト
     */
    public AccountList getSubordinateAccountList(int recursively) throws Exception;

    /**
     * 配下組織アカウントリストを取得します。
     *
     * @param recursively 再帰
     * @return アカウントリスト
     */
    public AccountList getSubordinateGroupAccountList(int recursively) throws Exception;

    /**
     * 配下ユーザアカウントリストを取得します。
     *
     * @param recursively 再帰
     * @return アカウントリスト
     */
    public AccountList getSubordinateUserAccountList(int recursively) throws Exception;

    /**
     * 配下ユーザアカウントリストを取得します。(再帰仕様)
     *
     * @return アカウントリスト
     */
    @Deprecated
    public AccountList getAllSubordinateUserAccountList() throws Exception;

    /**
     * 上位アカウントリストを取得します。
     *
     * @param relation 関係の種類
     * @return アカウントリスト
     */
    public AccountList getSuperordinateAccountList(int relation) throws Exception;

    /**
     * 上位アカウントリスト（無効なアカウントも含む）を取得します。
     *
     * @param relation 関係の種類
     * @return アカウントリスト
     */
    public AccountList getSuperordinateAccountListWithDisabledAccount(int relation) throws Exception;

    /**
     * プロジェクトリストを取得します。
     *
     * @return プロジェクトリスト
     */
    public AccountList getAssignedAccountList() throws Exception;

    /**
     * プロジェクトリスト（無効なアカウントも含む）を取得します。
     *
     * @return プロジェクトリスト
     */
    public AccountList getAssignedAccountListWithDisabledAccount() throws Exception;

    /**
     * 主所属アカウントIDを取得します。
     *
     * @return 主所属アカウントID
     */
    public int getPrimaryAssignedAccount() throws Exception;

    /**
     * ルート組織群IDを取得します。
     *
     * @return ルート組織群ID
     * @throws Exception 例外
     */
    public int getRootAccount() throws Exception;

    /**
     * 実務・名目の上司を取得します。
     *
     * @param superiorType 上司タイプ
     * @return 上司アカウントリスト
     */
    public AccountList getSuperior(SuperiorType superiorType);

    /**
     * 上司を取得します。
     *
     * @return 上司アカウントリスト
     */
    public AccountList getSuperior();

    /**
     * システム管理者か判別します。
     *
     * @return システム管理者か
     * @throws Exception 例外
     */
    public boolean isSystemAdministrator() throws Exception;

    /**
     * 自分の管理者を取得します。
     *
     * @return 管理者のアカウントリスト
     */
    @Deprecated
    public AccountList getMyAdministrators() throws Exception;

    /**
     * 管理可能アカウント一覧を取得します。
     *
     * @return 管理可能アカウントリスト
     * @throws Exception 例外
     */
    public AccountList getAdministratableAccountList() throws Exception;

    /**
     * 配下組織群があるか判別します。
     *
     * @return 配下組織群があるか否か
     */
    public boolean hasSubordinateGroupAccount() throws Exception;

    /**
     * アカウントをロックします。
     */
    public void lock() throws Exception;

    /**
     * アカウントロックを解除します。
     */
    public void unlock() throws Exception;

    /**
     * プロパティをセットします。
     *
     * @param name プロパティ名
     * @param property プロパティ値
     */
    public void setAttribute(String name, Object property) throws Exception;

    /**
     * プロパティを取得します。
     *
     * @param name プロパティ名
     * @return プロパティ値
     */
    public Object getAttribute(String name) throws Exception;

    /**
     * プロパティを削除します。
     *
     * @param name プロパティ名
     */
    public void removeAttribute(String name) throws Exception;

    /**
     * プロパティ群を削除します。
     */
    public void removeAllAttributes() throws Exception;

    /**
     * コンフィグレーション設定を取得します。
     *
     * @return コンフィグレーション設定
     */
    public Configuration getConfiguration() throws Exception;

    /**
     * 上位アカウントを取得します。
     *
     * @param type 所属組織の種類
     * @return アカウントIDセット
     */
    public Set<Integer> getSuperordinateAccounts(int type) throws Exception;

    /**
     * 配下アカウントを取得します。
     *
     * @param recursively 再帰
     * @return アカウントIDセット
     */
    public Set<Integer> getSubordinateAccounts(int recursively) throws Exception;

    /**
     * 配下グループを取得します。
     *
     * @param recursively 再帰
     * @return アカウントIDセット
     */
    public Set<Integer> getSubordinateGroupAccounts(int recursively) throws Exception;

    /**
     * 配下ユーザアカウントを取得します。
     *
     * @param recursively 再帰
     * @return アカウントIDセット
     */
    public Set<Integer> getSubordinateUserAccounts(int recursively) throws Exception;

    /**
     * 配下アカウントが閲覧できるかを判別します。
     *
     * @param account アカウント
     * @return 閲覧できるか
     */
    public boolean canSeeSubordinate(Account account) throws Exception;

    /**
     * 表示不可かを取得します。
     *
     * @return 表示不可か
     */
    public boolean isInvisible();

    /**
     * キャッシュオブジェクトをpreloadします。
     */
    @Deprecated
    public void preloadCachedObject();

    /**
     * キャッシュオブジェクトをexpireします。
     */
    @Deprecated
    public void expireCachedbject();

    /**
     * アカウントに紐付くプロジェクトリストを取得します。
     *
     * @return プロジェクトリスト
     */
    @Deprecated
    public AccountList getAssignedProject() throws Exception;

    /**
     * アカウントの上下関係の種類を列挙します。
     *
     * @see Account#getSuperior(SuperiorType)
     */
    public enum SuperiorType {

        /** 実上司 */
        PRINCIPAL,

        /** 名目上司 */
        PROXY
    }

}
