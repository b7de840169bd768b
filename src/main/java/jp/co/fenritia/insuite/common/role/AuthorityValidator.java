package jp.co.fenritia.insuite.common.role;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * 権限ヴァリデータインタフェース
 */
public interface AuthorityValidator {

	/**
	 * 権限チェックを行う.
	 * @param authority 権限
	 * @param login アカウント
	 * @return 【true=保持されている, false=保持されていない】
	 * @exception  RoleException
	 */
	public boolean checkAuthority(Authority authority, Account login) throws RoleException;

	/**
	 * 権限チェックを行う.
	 * @param authorityId 権限ID
	 * @param login アカウント
	 * @return 【true=保持されている, false=保持されていない】
	 * @exception  RoleException
	 */
	public boolean checkAuthority(int authorityId, Account login) throws RoleException;
}
