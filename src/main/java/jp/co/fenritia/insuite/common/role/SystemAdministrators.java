package jp.co.fenritia.insuite.common.role;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * システム管理者の集合を表すクラス.
 * システムワイドに存在するシステム管理者を表す。
 * アカウント名はデフォルトのアカウント名を基準とする。
 */
public interface SystemAdministrators {

	/**
	 * システム管理権限を設定する.
	 * @param authority システム管理権限
	 */
	public void setAuthority(Authority authority);
	
	/**
	 * システム管理権限を持つロールを設定する.
	 * @param role システム管理権限を持つロール
	 */
	public void setRole(Role role);
	
	/**
	 * システム管理者であるかどうかを判定する
	 * @param account アカウント
	 * @return true=システム管理者, false=非システム管理者
	 * @throws RoleException ロール例外
	 */
	public boolean isAdministrator(Account account) throws RoleException;

	/**
	 * システム管理者リストを返す
	 * @return システム管理者リスト
	 * @throws RoleException ロール例外
	 */
	public AccountList getAdministrators() throws RoleException;

	/**
	 * システム管理者リストを保存する
	 * @param adminList システム管理者リスト
	 * @param account 保存を行うアカウント
	 * @throws RoleException ロール例外
	 */
	public void saveAdministrators(AccountList adminList, Account account) throws RoleException;
}
