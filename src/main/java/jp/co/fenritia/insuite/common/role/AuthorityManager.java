package jp.co.fenritia.insuite.common.role;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * 権限マネージャインタフェース
 */
public interface AuthorityManager {

	/**
	 * 予約権限ID範囲の最大値
	 */
	public static final int RESERVED_MAX = 10000;

	/**
	 * 新規権限を返す
	 * @return 権限
	 */
	public Authority createNewAuthority();

	/**
	 * 権限をロードする
	 * @param authorityId 権限ID
	 * @return 権限
	 * @throws RoleException 例外
	 */
	public Authority loadAuthority(int authorityId) throws RoleException;

	/**
	 * 権限を保存する
	 * @param authority 権限
	 * @param session アカウント
	 * @throws RoleException 例外
	 */
	public void saveAuthority(Authority authority, Account session) throws RoleException;
}
