package jp.co.fenritia.insuite.common.account;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * アカウントのマネージャです。
 *
 */
public interface AccountManager {

	/**
	 * 名前/ログインID検索条件文字列の AND連結
	 */
	public static final int FIND_CONDITION_AND = 0;

	/**
	 * 名前/ログインID検索条件文字列の OR連結
	 */
	public static final int FIND_CONDITION_OR = 1;

	/**
	 * アカウント一覧データの前方一致検索
	 */
	public static final int PREFIX_SEARCH = 1;

	/**
	 * アカウント一覧データの部分一致検索
	 */
	public static final int SUBSTRING_SEARCH = 2;

	/**
	 * アカウント検索をします。
	 *
	 * @param gid 内部ID
	 * @return アカウントインスタンス
	 * @throws SQLException 例外
	 */
	public Account getAccountInstance(int gid) throws SQLException;

	/**
	 * 最上位組織IDを配列で返します。
	 *
	 * @return 最上位組織ID配列
	 */
	public int[] getRootAccounts() throws Exception;

	/**
	 * Role の場合、Role の階層構造トップの親組織を返します。
	 *
	 * @param id アカウント内部ID
	 * @return 組織ID
	 */
	public int getRoleRootAccount(int id) throws Exception;

	/**
	 * 初期化メソッドです。
	 *
	 * @param dataPath データのディスクパス
	 */
	public void init(String dataPath, ServletContext servletContext) throws Exception;

	/**
	 * 終了トリガーに対応します。
	 */
	public void terminate();

	/**
	 * アカウントを名前で検索します。
	 *
	 * @param keywords キーワード
	 * @param condition 条件
	 * @param type アカウントタイプ
	 * @return アカウントリスト
	 * @throws Exception 例外
	 */
	public AccountList findByName(String[] keywords, int condition, int type) throws Exception;

	/**
	 * アカウントを検索します。(searchMethodに依存する)
	 *
	 * @param keywords キーワード
	 * @param condition 条件
	 * @param type アカウントタイプ
	 * @param searchMethod 検索方法
	 * @return アカウントリスト
	 * @throws Exception 例外
	 */
	public AccountList findByName(String[] keywords, int condition, int type, int searchMethod) throws Exception;

	/**
	 * 指定のログインIDのアカウントを検索します。
	 *
	 * @param loginId ログインID
	 * @return 検索結果アカウント
	 * @throws Exception 例外
	 */
	public Account findByLoginId(String loginId) throws Exception;

	/**
	 * 指定の種類のアカウントを検索します。
	 *
	 * @param type アカウントタイプ
	 * @return アカウントリスト
	 * @throws Exception 例外
	 */
	public AccountList findByType(int type) throws Exception;

	/**
	 * マネージャの担当するアカウント内部IDの範囲を返します。
	 *
	 * @return int[2] の配列のリスト。各配列の先頭の値以上、次の値以下の内部IDを担当する
	 */
	public List<int[]> getIdRange();

	/**
	 * 当該アカウントのinfoページのURLを取得します。
	 *
	 * @param id アカウントID
	 * @return URL 文字列。マネージャが担当しないアカウントに対しては null を返す
	 */
	public String getInfoUrl(int id);

	/**
	 * マネージャの担当するアカウントか返します。
	 *
	 * @param account アカウント
	 * @return 判定
	 */
	public boolean isMine(Account account);

	/**
	 * パスワードを変更します。
	 *
	 * @param account アカウント
	 * @param password パスワード
	 * @throws Exception 例外
	 */
	public void changePassword(Account account, String password) throws Exception;

	/**
	 * キャッシュ済みのアカウントオブジェクトを破棄します。
	 *
	 * @param id 内部ID
	 */
	public void clearCache(int id);

	/**
	 * アカウントリストを取得します。
	 *
	 * @return アカウントリスト
	 */
	public AccountList createAccountList();

	/**
	 * ログインIDとパスワードを検証します。
	 *
	 * @param loginId ログインID
	 * @param password パスワード
	 * @return アカウント
	 */
	public Account verifyPassword(String loginId, String password) throws Exception;

	/**
	 * 指定のGIDのユーザ情報を取得します。
	 *
	 * @param gids GIDのコレクション
	 * @param locale ロケール
	 * @param specified 指定インデックス配列
	 * @return ユーザ情報MAP
	 */
	public Map<Integer, String[]> getUserInfoInfo(Collection<Integer> gids, Locale locale, int[] specified) throws SQLException;

	/**
	 * 指定のGIDのプロフィールを取得します。
	 *
	 * @param gids GIDのコレクション
	 * @param locale ロケール
	 * @param specified 指定インデックス配列
	 * @return プロフィールMAP
	 */
	public Map<Integer, String[]> getUserInfoProf(Collection<Integer> gids, Locale locale, int[] specified) throws SQLException;

	/**
	 * 指定のGIDのグループ情報を取得します。 テキストの場合
	 *
	 * @param gids GIDのコレクション
	 * @param locale ロケール
	 * @param specified 指定インデックス配列
	 * @return グループ情報MAP
	 */
	public Map<Integer, String[]> getGroupExtText(Collection<Integer> gids, Locale locale, int[] specified) throws SQLException;

	/**
	 * 指定のGIDのグループ情報を取得します。 オプションの場合
	 *
	 * @param gids GIDのコレクション
	 * @param locale ロケール
	 * @param specified 指定インデックス配列
	 * @return グループ情報MAP
	 */
	public Map<Integer, String[]> getGroupExtOpt(Collection<Integer> gids, Locale locale, int[] specified) throws SQLException;

	/**
	 * 指定のGIDのグループ情報を取得します。 チェックの場合
	 *
	 * @param gids GIDのコレクション
	 * @param locale ロケール
	 * @param specified 指定インデックス配列
	 * @return グループ情報MAP
	 */
	public Map<Integer, String[]> getGroupExtCheck(Collection<Integer> gids, Locale locale, int[] specified) throws SQLException;

	/**
	 * 指定のGIDのグループ情報を取得します。 テキストエリアの場合
	 *
	 * @param gids GIDのコレクション
	 * @param locale ロケール
	 * @param specified 指定インデックス配列
	 * @return グループ情報MAP
	 */
	public Map<Integer, String[]> getGroupExtTextarea(Collection<Integer> gids, Locale locale, int[] specified) throws SQLException;

	/**
	 * 指定のアカウントの外部キーを取得します。
	 *
	 * @param account アカウント
	 * @return 外部キー
	 */
	public String getExternalKey(Account account);

	/**
	 * 指定のアカウント群の外部キーを
	 * 取得します。
	 *
	 * @param accountList アカウントリスト
	 * @return 外部キーマップ
	 */
	public Map<Integer, String> getExternalKey(List<Account> accountList);

	/**
	 * 配下アカウントを検索します。
	 *
	 * @param parentId 親アカウントID
	 * @param keywords キーワード群
	 * @param keywordCondition 検索条件
	 * @param matchMode 一致方法
	 * @param status ステータス
	 * @param types タイプ
	 * @param offset オフセット
	 * @param limit 検索制限
	 * @return アカウントリスト
	 */
	public AccountList find(
			int parentId,
			String[] keywords,
			int keywordCondition,
			int matchMode,
			List<Integer> status,
			List<Integer> types,
			int offset,
			Integer limit
			) throws Exception;

	/**
	 * ロボットアカウントか否かを判定します。
	 * @param account アカウントインスタンス
	 * @return 判定結果（ロボットアカウントの場合は true）
	 */
	public boolean isRobot(Account account);
}
