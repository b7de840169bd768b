/*
 * Builds the English tab index: one tab per letter a to z, a single tab for the digits, and
 * optionally an All tab covering every letter and digit. Each tab matches both cases of its
 * letters, and a tab's id is the character code of its first character.
 */
package jp.co.fenritia.insuite.common.tabbedidx.intl;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.tabbedidx.Tab;
import jp.co.fenritia.insuite.common.tabbedidx.TabbedIndex;
import jp.co.fenritia.insuite.system.Application;

/**
 * 英語用のTabbedIndex
 *
 */
public class IntlTabbedIndex implements TabbedIndex {

	/**
	 * ｢All｣タブを使用するか否かの設定項目名
	 */
	public static final String CONF_USE_SELECT_ALL = "hibiki.tabbed-index.use-select-all";

	/**
	 * タブのリスト
	 */
	private final List<Tab> tabList = new ArrayList<Tab>();

	public List<Tab> getTabList() {
		return tabList;
	}

	/**
	 * TabIDから検索したTabを返す
	 */
	public Tab findTabById(int id) {
		for (Tab tab : tabList) {
			if (tab.getTabId() == id) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * タブのデフォルト選択値はaタブ
	 */
	public Tab getDefaultTab() {
		// The char widens to 97, the id given to the letter tab a.
		return findTabById('a');
	}

	/**
	 * コンストラクタ
	 * 1文字a-zのTabを生成
	 * 0-9のTabを生成
	 * システム設定をオプションにAllタブを生成
	 */
	public IntlTabbedIndex() throws Exception {
		// 1文字a-zのTabを生成
		for (char c = 'a'; c <= 'z'; c++) {
			tabList.add(genTabInstance(c, c));
		}
		// 0-9のTabを生成
		Tab nTab = genTabInstance('0', '9');
		// Replaces the generated label "0123456789"; the tab keeps id 48, the code of '0'.
		nTab.setLabel("0-9");
		tabList.add(nTab);
		// システム設定をオプションにAllタブを生成
		Boolean useSelectAll = Application.getHibikiApplication().getSystemDefault().getBoolean(CONF_USE_SELECT_ALL, Boolean.valueOf(true));
		if (useSelectAll) {
			Tab tabAll = new Tab();
			tabAll.setLabel("All");
			tabAll.setTabId(0xFF);
			for (char c = 'a'; c <= 'z'; c++) {
				String s = String.valueOf(c).toUpperCase();
				tabAll.addSearchKey(s.toLowerCase());
				tabAll.addSearchKey(s);
			}
			for (char c = '0'; c <= '9'; c++) {
				tabAll.addSearchKey(String.valueOf(c));
			}
			tabList.add(tabAll);
		}
	}

	/**
	 * Tab生成
	 * 検索キーも同時に生成
	 */
	private Tab genTabInstance(char begin, char end) {
		Tab tab = new Tab();
		String label = "";
		for (char c = begin; c <= end; c++) {
			String s = String.valueOf(c).toUpperCase();
			tab.addSearchKey(s.toLowerCase());
			tab.addSearchKey(s);
			label += s;
		}
		tab.setLabel(label);
		tab.setTabId(begin);
		return tab;
	}

}
