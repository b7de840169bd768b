package jp.co.fenritia.insuite.common.role;

/**
 * 権限クラス
 */
public interface Authority {

	/**
	 * 権限IDを返す
	 * @return 権限ID
	 */
	public int getId();

	/**
	 * 権限IDをセットする
	 * @param id 権限ID
	 */
	public void setId(int id);

	/**
	 * 権限名を返す
	 * @return 権限名
	 */
	public String getName();

	/**
	 * 権限名を設定する
	 * @param name 権限名
	 * @throws RoleException 例外
	 */
	public void setName(String name) throws RoleException;

	/**
	 * 権限説明を返す
	 * @return 権限説明
	 */
	public String getDescription();

	/**
	 * 権限説明を設定する
	 * @param description 権限説明
	 * @throws RoleException  例外
	 */
	public void setDescription(String description) throws RoleException;
}
