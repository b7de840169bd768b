package jp.co.fenritia.insuite.common.role;

import java.io.Serializable;

import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * ユーザロールインタフェース
 */
public interface Role extends Serializable, Cloneable {

	/**
	 * クローン
	 * @return クローンオブジェクト
	 * @exception  CloneNotSupportedException 
	 */
	public Object clone() throws CloneNotSupportedException;

	/**
	 * ロールIDを返す
	 * @return ロールID
	 */
	public int getRoleId();

	/**
	 * ロールIDをセットする
	 * @param roleId ロールID
	 */
	public void setRoleId(int roleId);

	/**
	 * ロール名を返す
	 * @return ロール名
	 */
	public String getRoleName();

	/**
	 * ロール名をセットする
	 * @param roleName ロール名
	 * @throws RoleException
	 */
	public void setRoleName(String roleName) throws RoleException;

	/**
	 * ロール説明を返す
	 * @return ロール説明
	 */
	public String getDescription();

	/**
	 * ロール説明をセットする
	 * @param description ロール説明
	 * @throws RoleException 例外
	 */
	public void setDescription(String description) throws RoleException;

	/**
	 * 権限リストを返す
	 * @return 権限リスト
	 * @throws RoleException
	 */
	public AuthorityList getAuthorityList() throws RoleException;

	/**
	 * 権限リストをセットする.
	 * 注意：IDリストのみクリア・追加する。
	 * @param authorityList 権限リスト
	 * @throws RoleException 例外
	 */
	public void setAuthorityList(AuthorityList authorityList) throws RoleException;

	/**
	 * ロール管理者アカウントリストを返す.
	 * [再初期化対象]
	 * @return ロール管理者アカウントリスト
	 */
	public AccountList getAdminAccountList();

	/**
	 * ロール管理者アカウントリストをセットする.
	 * [再初期化対象]
	 * @param accountList ロール管理者アカウントリスト
	 */
	public void setAdminAccountList(AccountList accountList);

	/**
	 * ロール所属アカウントリストを返す.
	 * [再初期化対象]
	 * @return ロール所属アカウントリスト
	 */
	public AccountList getMemberAccountList();

	/**
	 * ロール所属アカウントリストをセットする.
	 * [再初期化対象]
	 * @param accountList ロール所属アカウントリスト
	 */
	public void setMemberAccountList(AccountList accountList);
}
