/*
 * Removes accounts that registered InvisibleAccountFilter extensions hide from a viewer, either
 * from an AccountList or from a TreeView's node map. Both paths ask getInvisibleAccountsByViewer
 * for the hidden ids. That method runs every filter in turn, then exempts the viewer's
 * primary-assignment path and the tree and role roots. The list path drops just those ids; the
 * tree path also drops every node beneath one.
 */
package jp.co.fenritia.insuite.common.account.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.action.InvisibleAccountFilter;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.view.tree.TreeView;

/**
 * 非表示アカウント判定のヘルパークラスです。
 */
public class InvisibleAccountFilterUtil {
	/**
	 * 表示可能かつ指定したアカウントリストから、非表示とすべきユーザアカウントを除外します。
	 * 
	 * @param accountList 指定したアカウントリスト
	 * @param accountPane 判定の対象
	 * @param viewer 利用ユーザ 
	 */	
	public static void filterAccounts(AccountList accountList, InvisibleAccountFilter.AccountPane accountPane, Account viewer) throws Exception {
		List<InvisibleAccountFilter> filters = getFilters();
		if (filters.isEmpty() || accountList == null || accountList.isEmpty()) {
			return;
		}
		List<Integer> invisibleIds = getInvisibleAccountsByViewer(filters,
				accountList.getIdList(), accountPane, viewer);
		if (!invisibleIds.isEmpty()) {
			// Rebuilds the id list in its original order minus the hidden ids; when nothing is
			// hidden the list is left untouched.
			List<Integer> results = Lists.newArrayList();
			results.addAll(accountList.getIdList());
			results.removeAll(invisibleIds);
			accountList.setIdList(results);
		}
	}

	/**
	 * 表示可能な組織ツリーのViewからアカウントツリーから、非表示とすべきユーザアカウントを除外します。
	 * 
	 * @param treeView 組織ツリーのView
	 * @param accountPane 判定の対象
	 * @param viewer 利用ユーザ 
	 */
	public static void filterAccountTree(TreeView treeView, InvisibleAccountFilter.AccountPane accountPane, Account viewer) throws Exception {
		// 組織ツリーのノード情報を取得します。
		TreeMap<Long, TreeView.Element> map = treeView.getAllElements();
		if (map.isEmpty()) {
			return;
		}
		// 指定した組織ツリーの全ノードのアカウントIDを抽出します。
		List<Integer> accountIds = Lists.newArrayList();
		for (TreeView.Element elm : map.values()) {
			accountIds.add((int)elm.getId());
		}
		// 非表示とすべきアカウントを取得します。
		List<Integer> invisibleIds = getInvisibleAccountsByViewer(getFilters(),
				accountIds, accountPane, viewer);
		if (invisibleIds.isEmpty()) {
			return;
		}
		// 親ノードを伝い、非表示アカウント以下のノードを組織ツリーから削除します。
		TreeView.Element root = getRootElement(map);
		// Keys are collected first and removed afterwards, because removing from the TreeMap
		// during this entry iteration would break the iterator.
		List<Long> delete = new ArrayList<>();
		for (Iterator<Map.Entry<Long, TreeView.Element>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Long, TreeView.Element> run = it.next();
			if (isBeneath(run.getValue(), invisibleIds, map, root)) {
				delete.add(run.getKey());
			}
		}
		for (Long key : delete) {
			map.remove(key);
		}
	}

	private static List<Integer> getInvisibleAccountsByViewer(
			List<InvisibleAccountFilter> filters, List<Integer> accountIds,
			InvisibleAccountFilter.AccountPane accountPane, Account viewer)
			throws Exception {
		if (filters == null || filters.isEmpty() || accountIds == null
				|| accountIds.isEmpty()) {
			return Lists.newArrayList();
		}
		// 表示可能なユーザリストを取得します。
		List<Integer> filteredVisibleIds = Lists.newArrayList(accountIds);
		// Each filter receives the previous filter's output, so an id removed by one filter stays
		// removed.
		for (InvisibleAccountFilter f : filters) {
			filteredVisibleIds = f.filterInvisibleAccounts(filteredVisibleIds,
					accountPane, viewer.getId());
		}
		// フィルタで除外されたアカウントがある場合、主務の組織パスに含まれるアカウントを表示可能とします。
		if (filteredVisibleIds.size() != accountIds.size()) {
			AccountManager man = Application.getHibikiApplication()
					.getAccountManager();
			List<Integer> mustVisibleIds = getAccountsOfPrimaryAssignedPath(man, viewer);

			// 組織ツリーのルートアカウントとロールのルートアカウントを表示可能とします。
			int[] roots = man.getRootAccounts();
			// The roots are exempted only when exactly one root account exists.
			if (roots != null && roots.length == 1) {
				int rootAccountId = roots[0];
				mustVisibleIds.add(rootAccountId);
				mustVisibleIds.add(man.getRoleRootAccount(rootAccountId));
			}
			// 主務アカウントのリストに含まれるユーザは非表示にしません。
			List<Integer> invisibleIds = new ArrayList<>();
			for (Integer accountId : accountIds) {
				if (!filteredVisibleIds.contains(accountId) && !mustVisibleIds.contains(accountId)) {
					invisibleIds.add(accountId);
				}
			}
			return invisibleIds;
		}

		return Lists.newArrayList();
	}

	// 指定したユーザの主務のアカウントの組織パスを上位から順に含むリストを取得します。
	private static List<Integer> getAccountsOfPrimaryAssignedPath(
			AccountManager man, Account viewer) throws Exception {
		List<Integer> accountList = new ArrayList<>();
		// Walks upward from the viewer through primary assignments until getAccountInstance
		// returns null; inserting at index 0 leaves the topmost account first and the viewer last.
		for (Account account = viewer; account != null;) {
			accountList.add(0, account.getId()); // 先頭に追加します。
			account = man.getAccountInstance(account.getPrimaryAssignedAccount());
		}
		return accountList;
	}

	private static List<InvisibleAccountFilter> getFilters() {
		return ExtensionPoints.getExtensionPoints().getInstances(
				InvisibleAccountFilter.class, null);
	}

	/**
	 * True when elm, or any ancestor below top, has an id in ids. Top itself is never tested, and
	 * a parent missing from the map ends the walk with false.
	 */
	private static boolean isBeneath(TreeView.Element elm, List<Integer> ids, Map<Long, TreeView.Element> map, TreeView.Element top) {
		// 組織ツリーのルートまで親ノードを伝います。
		while (elm != null && elm.getId() != top.getId()) {
			// 指定したアカウントの配下なら true を返します。
			if (ids.contains((int)elm.getId())) {
				return true;
			}
			// 親ノードのElementをmapから取得
			elm = map.get(elm.getParentId());
		}
		return false;
	}

	/**
	 * Starts at the lowest key and climbs while the parent id is still a key, so the result is the
	 * topmost node on that entry's chain; an empty or null map gives null.
	 */
	private static TreeView.Element getRootElement(TreeMap<Long, TreeView.Element> map) {
		TreeView.Element elm = null;
		if (map != null && !map.isEmpty()) {
			// 最初のノードから始めます。
			elm = map.firstEntry().getValue();
			// この組織ツリーのルートノードまで親ノードを遡って取得します。
			while (map.containsKey(elm.getParentId())) {
				elm = map.get(elm.getParentId());
			}
		}
		return elm;
	}
}
