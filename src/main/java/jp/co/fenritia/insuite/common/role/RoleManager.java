package jp.co.fenritia.insuite.common.role;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * ユーザロールマネージャインタフェース
 */
public interface RoleManager {

	/**
	 * 新規ロールを返す
	 * @return ロール
	 * @throws RoleException Exception
	 */
	public Role createNewRole() throws RoleException;

	/**
	 * アカウントの所属ロールを返す
	 * @throws RoleException
	 */
	public RoleList getAccountRoleList(Account account) throws RoleException;

	/**
	 * 権限の所属ロールを返す
	 * @throws RoleException
	 */
	public RoleList getAuthorityRoleList(Authority authority) throws RoleException;
	
	/**
	 * ロールを保存する
	 * @param role ロール
	 * @param account アカウント
	 * @throws RoleException Exception
	 */
	public void saveRole(Role role, Account account) throws RoleException;

	/**
	 * ロールを保存する（トランザクション用）
	 * @param session データベースセッション
	 * @param role ロール
	 * @param account アカウント
	 * @throws RoleException Exception
	 */
	public void saveRole(DatabaseSession session, Role role, Account account) throws RoleException;

	/**
	 * ロールをロードする
	 * @param roleId ロールID
	 * @param account アカウント
	 * @return ロール
	 * @throws RoleException Exception
	 */
	public Role loadRole(int roleId, Account account) throws RoleException;

	/**
	 * ロールをロードする（トランザクション用）
	 * @param session データベースセッション
	 * @param roleId ロールID
	 * @param account アカウント
	 * @return ロール
	 * @throws RoleException Exception
	 */
	public Role loadRole(DatabaseSession session, int roleId, Account account) throws RoleException;
}
