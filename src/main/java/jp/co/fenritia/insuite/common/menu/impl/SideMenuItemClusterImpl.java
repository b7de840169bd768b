/*
 * Represents one cluster of a side menu, built from a cluster element: its id, its resource name,
 * its resource bundle (falling back to the parent menu's), its required permission checkers and
 * its extra flag. These are followed by one item per direct item child. Items are created through
 * SideMenuItemImpl.createInstance with this cluster, so they can inherit its bundle, which is set
 * before the item loop. clone copies the fields and clones every item. It also copies the
 * permission list, while sharing the checker instances and the parent menu reference.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.co.fenritia.insuite.common.menu.SideMenu;
import jp.co.fenritia.insuite.common.menu.SideMenuItem;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.system.PermissionChecker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * サイドメニューの一つのクラスターを表します。
 * 
 */
public class SideMenuItemClusterImpl implements SideMenuItemCluster {
	/** ログファクトリです。 */
	private static final Log log = LogFactory.getLog(SideMenuItemClusterImpl.class);
	/** クラスターIDです。 */
	private String id = null;
	/** クラスター名表示用のリソース参照名です。 */
	private String resourceName = null;
	/** クラスター名表示用のリソースバンドル名です。 */
	private String resourceBundle = null;
	/** クラスターが含む{@link SideMenuItem}のリストです */
	private LinkedList<SideMenuItem> itemList = new LinkedList<SideMenuItem>();
	/** このクラスタが含まれるサイドメニュー定義です。 */
	private SideMenuImpl sideMenu = null;
	/** このメニューを表示するのに必要となるアクセス権限の配列です。 */
	private List<PermissionChecker> permissionList = new ArrayList<PermissionChecker>();
	/** extra 属性のフラグです。 */
	private boolean extra = false;

	/**
	 * このクラスターの短い複写を作成します。
	 * 
	 * @return 内部の大部分がコピーされたクラスター
	 */
	@Override
	public Object clone() {
		SideMenuItemClusterImpl obj = new SideMenuItemClusterImpl();
		obj.id = id;
		obj.resourceBundle = resourceBundle;
		obj.resourceName = resourceName;
		obj.sideMenu = sideMenu;
		obj.extra = extra;
		Iterator<SideMenuItem> itItem = itemList.iterator();
		while (itItem.hasNext()) {
			SideMenuItem item = itItem.next();
			// Each item is cloned, so the copy holds its own item objects.
			obj.itemList.add(item.clone());
		}
		// The new list holds the same PermissionChecker instances as this one.
		obj.permissionList.addAll(permissionList);
		return obj;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * クラスターHTMLのタグIDを設定します。
	 * 
	 * @param id
	 *            クラスターHTMLのID
	 */
	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getResourceName() {
		return resourceName;
	}

	@Override
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	@Override
	public String getResourceBundle() {
		return resourceBundle;
	}

	@Override
	public void setResourceBundle(String resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	@Override
	public List<SideMenuItem> getItemList() {
		return itemList;
	}

	@Override
	public void addItem(SideMenuItem item) {
		itemList.add(item);
	}

	protected SideMenu getSideMenu() {
		return sideMenu;
	}

	/** デフォルトコンストラクタは無効化。 **/
	private SideMenuItemClusterImpl() {
	}

	/**
	 * 指定されたDOM要素からクラスターを構成します。
	 * 
	 * @param clusterElement
	 *            cluster要素
	 * @param sideMenu
	 *            クラスターが含まれるサイドメニュー
	 */
	protected SideMenuItemClusterImpl(Element clusterElement, SideMenuImpl sideMenu) {
		this.sideMenu = sideMenu;
		// cluster idを取得
		if (clusterElement.hasAttribute("id")) {
			// Without an id attribute the id stays null.
			setId(clusterElement.getAttribute("id"));
		}
		// resource-nameを取得
		resourceName = clusterElement.getAttribute("resource-name");
		// resource-bundleを取得
		if (clusterElement.hasAttribute("resource-bundle")) {
			resourceBundle = clusterElement.getAttribute("resource-bundle");
		} else {
			// Falls back to the parent menu's bundle, which SideMenuImpl.load sets before building
			// clusters; that bundle may itself be null.
			resourceBundle = sideMenu.getResourceBundle();
		}
		if (clusterElement.hasAttribute("permission")) {
			String csp = clusterElement.getAttribute("permission");
			// パーミッションクラス名は , で区切られているものとします。
			String[] classes = csp.split(",");
			// Example: "a.P, b.Q" yields the trimmed names "a.P" and "b.Q", instantiated in that
			// order through their no-argument constructors.
			for (int i = 0; i < classes.length; i++) {
				String className = classes[i].trim();
				try {
					PermissionChecker p = (PermissionChecker) Class.forName(className).newInstance();
					addRequiredPermission(p);
				} catch (Exception e) {
					log.error("failed to instantiate side-menu-item permission", e);
					// A class that cannot be loaded, built or cast to PermissionChecker adds
					// PermissionChecker.impossible in its place, and the loop goes on with the
					// next name.
					addRequiredPermission(PermissionChecker.impossible);
				}
			}
		}
		if (clusterElement.hasAttribute("extra")) {
			// parseBoolean is true only for "true" in any letter case; any other value gives
			// false.
			extra = Boolean.parseBoolean(clusterElement.getAttribute("extra"));

		} else {
			extra = false;
		}
		// item要素を巡回します。
		NodeList elements = clusterElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& "item".equals(node.getNodeName())) {
				// Each item is built with this cluster so it can default to the cluster's bundle.
				addItem(SideMenuItemImpl.createInstance((Element) node, this));
			}
		}
	}

	/**
	 * このクラスタを利用するために必要なパーミッションクラスのリストを返します。
	 * 
	 * @return このクラスタを利用するために必要となるPermissionクラス母集団
	 */
	@Override
	public List<PermissionChecker> getRequiredPermission() {
		// Returns the live list, so callers' changes affect this cluster.
		return permissionList;
	}

	/**
	 * このクラスタを利用するために必要となるパーミッションのリストに追加します。
	 * 
	 * @param permission
	 *            要求されるパーミッションクラスのインスタンス
	 */
	protected void addRequiredPermission(PermissionChecker permission) {
		permissionList.add(permission);
	}

	@Override
	public SideMenuItem createNewItem() {
		// The new item starts with only this cluster's resource bundle set and is not added to the
		// item list.
		return SideMenuItemImpl.createInstance(this);
	}

	@Override
	public boolean isExtra() {
		return extra;
	}

	@Override
	public void setExtra(boolean extra) {
		this.extra = extra;
	}
}
