package jp.co.fenritia.insuite.common.action;

import java.util.List;

/**
 * 設定された条件に基づいて該当するユーザや組織がセレクタに表示されないようフィルタリングすることが出来る。<br>
 * <br>
 * フィルタリングの対象となるのは、以下の箇所。
 * <ul>
 * <li>組織一覧</li>
 * <li>カスタム</li>
 * <li>ロール</li>
 * <li>検索結果</li>
 * <li>プルダウン</li>
 * <li>文書一覧のグループID欄の組織一覧</li>
 * <li>決裁経路の指定ユーザの組織一覧</li>
 * <li>委譲者検索の組織一覧</li>
 * <li>業務日報集計グループの作成・検索条件の組織一覧</li>
 * </ul>
 */
public interface InvisibleAccountFilter {

	/**
	 * フィルタリングが行われるパネルの種別。
	 *
	 */
	public static enum AccountPane {
		// アカウントセレクタ ツリーパネル
		ACCOUNT_SELECTOR_TREE,
		// アカウントセレクタ カスタマイズパネル
		ACCOUNT_SELECTOR_CUSTOM,
		// アカウントセレクタ ロールパネル
		ACCOUNT_SELECTOR_ROLE,
		// アカウントセレクタ 検索結果パネル
		ACCOUNT_SELECTOR_RESULT,
		// アカウントセレクタ プルダウンメニュー
		ACCOUNT_SELECTOR_PULLDOWN,
		// 文書一覧 ツリーパネル
		DOCUMENT_LIST_TREE,
		// 決裁経路 確認パネル
		SANCTION_ROUTE_CONFIRM_TREE,
		// 委譲者検索 ツリーパネル
		SANCTION_DELEGATION_SEARCH,
		// 業務日報 集計のツリーパネル
		BINDER_LIST_SEARCH_PULLDOWN

	}

	/**
	 * ユーザや組織がセレクタに表示されないようフィルタリングを行う。<br>
	 * @param accountIds フィルタリング対象のアカウントID一覧
	 * @param pane フィルタリングが行われるパネル
	 * @param paneType パネルの詳細な種類
	 * @return accountIdsをフィルタリングした後の結果
	 */
	public List<Integer> filterInvisibleAccounts(List<Integer> accountIds, AccountPane pane, int paneType);
}
