/*
 * Lists the tabs of a locale's index, looks one up by id, and names the preselected tab.
 */
package jp.co.fenritia.insuite.common.tabbedidx;

import java.util.List;

public interface TabbedIndex {

	/**
	 * Tabのリストを取得する
	 */
	public List<Tab> getTabList();

	/**
	 * TabIDからTabを取得する
	 *
	 */
	public Tab findTabById(int id);

	/**
	 * デフォルトで選択されるTabを取得する
	 */
	public Tab getDefaultTab();

}
