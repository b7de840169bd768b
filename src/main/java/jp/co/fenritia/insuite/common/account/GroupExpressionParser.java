package jp.co.fenritia.insuite.common.account;

/**
 * グループパーサのインターフェースです。
 *
 */
public interface GroupExpressionParser {

	/**
	 * 表現に該当するメンバーのアカウントリストを取得します。
	 *
	 * @param expression 表現
	 * @return アカウントリスト
	 */
	public AccountList getMembers(String expression);

	/**
	 * 間接的に存在するアカウントか否か返します。
	 *
	 * @param expression 表現
	 * @param checkAccount 確認アカウント
	 * @return 判定
	 */
	public boolean indirectlyContainsAccount(String expression, Account checkAccount);

	/**
	 * グループパーサの抽象基底クラスです。
	 *
	 */
	public abstract class AbstractGroupExpressionParser implements GroupExpressionParser {

        @Override
        public boolean indirectlyContainsAccount(String expression, Account checkAccount) {
            final AccountList list = getMembers(expression);
            // A null or empty member list returns false without querying the list.
            if (list != null && !list.isEmpty()) {
                return list.indirectlyContainsAccount(checkAccount);
            }
            return false;
        }
	}
}
