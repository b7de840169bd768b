/*
 * A tab node of the index, holding a label, an integer id, a sorted set of search keys and a list
 * of child tabs; a tab with no keys of its own answers with the union of its children's keys.
 */
package jp.co.fenritia.insuite.common.tabbedidx;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Tab {

	/**
	 * タブのラベル
	 */
	private String label = null;

	/**
	 * タブのID
	 */
	private int tabId = 0;

	/**
	 * 検索対象のキー
	 */
	private final Set<String> searchKey = new TreeSet<String>();

	/**
	 * 子Tabリスト
	 */
	private final List<Tab> subTabList = new ArrayList<Tab>();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getTabId() {
		return tabId;
	}

	public void setTabId(int tabId) {
		this.tabId = tabId;
	}

	/**
	 * 自タブの検索キー(自タブに無ければ子タブの検索キー)
	 */
	public Set<String> getSearchKey() {
		// Recurses through the children, so a keyless parent of tabs {a,A} and {b,B} returns a new
		// set A, B, a, b; otherwise the internal set itself is returned.
		if (searchKey.size() == 0 && subTabList.size() > 0) {
			TreeSet<String> subkeys = new TreeSet<String>();
			for(Tab tab : subTabList) {
				subkeys.addAll(tab.getSearchKey());
			}
			return subkeys;
		} else {
			return searchKey;
		}
	}

	public void addSearchKey(String searchKey) {
		this.searchKey.add(searchKey);
	}

	/**
	 * 全ての検索キーを削除する
	 */
	public void clearSearchkey() {
		this.searchKey.clear();
	}

	/**
	 * 子タブ一覧
	 */
	public List<Tab> getSubTabList() {
		return subTabList;
	}

	/**
	 * 子タブを追加する
	 */
	public void addSubTab(Tab tab) {
		this.subTabList.add(tab);
	}

	/**
	 * 全ての子タブを削除する
	 */
	public void clearSubTabList() {
		this.subTabList.clear();
	}

	/**
	 * 子タブのインスタンスをIDから取得する
	 */
	public Tab getSubTab(int tabId) {
		// Checks direct children only, returning the first one with the id, or null.
		for (Tab tab : subTabList) {
			if(tab.getTabId() == tabId) {
				return tab;
			}
		}
		return null;
	}

}
