/*
 * Represents one side menu item: its id, link URL or JavaScript link, icon, resource name and
 * bundle, and the permission checkers required to show it. createInstance builds an item from an
 * item element. It starts either from a clone of the menu registered under the element's menu
 * descriptor, or from a blank item carrying the cluster's bundle, and then overrides it with the
 * element's attributes. getLinkUrl(Map) appends URL-encoded parameters to the stored link URL
 * through generateUrlWithParameters.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.menu.SideMenuItem;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * サイドメニューアイテムを表します。
 * 
 */
public class SideMenuItemImpl implements SideMenuItem {
	/** ログファクトリです。 */
	private static Log log = LogFactory.getLog(SideMenuItemImpl.class);
	/** メニューアイテムのIDです。 */
	private String id = null;
	/** リンクURL。 */
	private String linkUrl = null;
	/** JavaScriptリンク。 */
	private String linkJS = null;
	/** メニューのアイコンファイルの名前。 */
	private String iconFilename = null;
	/** メニューアイテムのリソース参照名。 */
	private String resourceName = null;
	/** メニューアイテムのリソースバンドル名。 */
	private String resourceBundle = null;
	/** このメニューを表示するのに必要となるアクセス権限の配列。 */
	private final List<PermissionChecker> permissionList = new ArrayList<PermissionChecker>();

	@Override
	public SideMenuItemImpl clone() {
		SideMenuItemImpl obj = new SideMenuItemImpl();
		obj.id = id;
		obj.linkUrl = linkUrl;
		obj.linkJS = linkJS;
		obj.iconFilename = iconFilename;
		obj.resourceBundle = resourceBundle;
		obj.resourceName = resourceName;
		// The copy gets its own list holding the same checker instances.
		obj.permissionList.addAll(permissionList);
		return obj;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getLinkJS() {
		return linkJS;
	}

	@Override
	public void setLinkJS(String linkJS) {
		this.linkJS = linkJS;
	}

	/**
	 * このアイテムのURLを返します。
	 * 
	 * @return 生成URL
	 */
	@Override
	public String getLinkUrl() {
		return linkUrl;
	}

	/**
	 * URLにパラメータを追加します。 以下が Javascript での効果です。 <br>
	 * document.location.href="" + defUrl + "?" + key1 + "=" + value1 + "&"
	 * + key2 + "="+ value2 + "&" + .....;
	 * 
	 * @param defUrl
	 *            URL(すでに ? が含まれている場合は & で連結します。)
	 * @param parameterMap
	 *            URLに付加するパラメータ群のMap
	 * @return 生成URL
	 */
	protected static String generateUrlWithParameters(String defUrl, Map<String, String> parameterMap) {
		// A null base URL gives an empty string, even when parameters are given.
		if (defUrl == null) {
			return "";
		}
		// A null or empty map returns defUrl unchanged, without any encoding.
		if (parameterMap != null && parameterMap.size() > 0) {
			String enc = "UTF-8";
			StringBuilder url = new StringBuilder();
			url.append(defUrl);
			boolean hasQuery = false;
			// Example: "list.do" with {a="x y"} gives "list.do?a=x+y", while "list.do?p=1" with
			// the same map gives "list.do?p=1&a=x+y". Pairs follow the map's iteration order.
			if (-1 != defUrl.indexOf("?")) {
				hasQuery = true;
			} else {
				url.append("?");
			}
			try {
				for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
					String key = entry.getKey();
					String val = entry.getValue();
					if (hasQuery) {
						url.append("&");
					} else {
						// The first pair after a freshly appended "?" gets no "&"; every later
						// pair does.
						hasQuery = true;
					}
					// Keys and values are both encoded as UTF-8 form data, so a space becomes "+".
					url.append(URLEncoder.encode(key,enc));
					url.append("=");
					url.append(URLEncoder.encode(val,enc));
				}
			} catch (UnsupportedEncodingException e) {
				log.fatal(e.getMessage(), e);
				return null; // unreachable
			}
			return url.toString();
		} else {
			return defUrl;
		}
	}

	/**
	 * このアイテムのURLを返します。
	 * 
	 * @param parameterMap
	 *            URLに付加するパラメータ群のMap
	 * @return 生成URL
	 */
	@Override
	public String getLinkUrl(Map<String, String> parameterMap) {
		// Uses the stored link URL, so a null link URL yields an empty string.
		return generateUrlWithParameters(linkUrl, parameterMap);
	}

	/**
	 * このアイテムのリンクURLをセットします。
	 * 
	 * @param linkUrl
	 *            リンクURL
	 */
	@Override
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	@Override
	public String getIconFilename() {
		return iconFilename;
	}

	@Override
	public void setIconFilename(String iconFilename) {
		this.iconFilename = iconFilename;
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

	/** デフォルトコンストラクタは無効化。 **/
	private SideMenuItemImpl() {
	}

	/**
	 * 必要となるインスタンスを作成。
	 * 
	 * @param cluster
	 *            クラスターアイテムが含まれるクラスター
	 * @return 生成されたクラスターアイテム
	 */
	protected static SideMenuItem createInstance(SideMenuItemCluster cluster) {
		// A blank item that only inherits the cluster's resource bundle; createInstance(Element,
		// ...) also uses it as its fallback.
		SideMenuItemImpl item = new SideMenuItemImpl();
		item.setResourceBundle(cluster.getResourceBundle());
		return item;
	}

	/**
	 * 指定された要素をもとに MenuItem を組み立てます。
	 * 
	 * @param itemElement
	 *            item要素
	 * @param cluster
	 *            アイテムが含まれるクラスター
	 */
	protected static SideMenuItem createInstance(Element itemElement, SideMenuItemCluster cluster) {
		SideMenuItem item = null;
		// The menu found under this descriptor is cloned, so the setters below change only this
		// copy. If nothing is found a fresh item is built.
		if (itemElement.hasAttribute("menu")) {
			SideMenuItem menu = (SideMenuItem) Application.getHibikiApplication().getMenuManager().getMenu(itemElement.getAttribute("menu"));
			if (menu != null) {
				item = menu.clone();
			}
		}
		if (item == null) {
			item = SideMenuItemImpl.createInstance(cluster);
		}
		// Link URL, JavaScript link, id and icon keep the cloned values when their attributes are
		// absent.
		if (itemElement.hasAttribute("link-url")) {
			item.setLinkUrl(itemElement.getAttribute("link-url"));
		}
		if (itemElement.hasAttribute("link-js")) {
			item.setLinkJS(itemElement.getAttribute("link-js"));
		}
		if (itemElement.hasAttribute("id")) {
			item.setId(itemElement.getAttribute("id"));
		}
		// The resource name is always overwritten, with an empty string when the attribute is
		// missing. The bundle always falls back to the cluster's, so a cloned item's name and
		// bundle never survive.
		item.setResourceName(itemElement.getAttribute("resource-name"));
		if (itemElement.hasAttribute("resource-bundle")) {
			item.setResourceBundle(itemElement.getAttribute("resource-bundle"));
		} else {
			item.setResourceBundle(cluster.getResourceBundle());
		}
		if (itemElement.hasAttribute("icon")) {
			item.setIconFilename(itemElement.getAttribute("icon"));
		}
		if (itemElement.hasAttribute("permission")) {
			String csp = itemElement.getAttribute("permission");
			// Replaces any permissions copied from a cloned item instead of adding to them.
			item.setRequiredPermissions(csp);
		}
		return item;
	}

	/**
	 * このアイテムを利用するために必要なパーミッションクラスのリストを返します。
	 * 
	 * @return このクラスを利用するために必要となるPermissionクラス母集団
	 */
	@Override
	public List<PermissionChecker> getRequiredPermission() {
		// Returns the live list, so callers' changes affect this item.
		return permissionList;
	}

	/**
	 * このアイテムを利用するために必要となるパーミッションのリストに追加します。
	 * 
	 * @param permission
	 *            要求されるパーミッションクラスのインスタンス
	 */
	@Override
	public void addRequiredPermission(PermissionChecker permission) {
		permissionList.add(permission);
	}

	@Override
	public void setRequiredPermissions(String classNames) {
		// Clearing first makes each call a replacement of the whole list.
		permissionList.clear();
		// パーミッションクラス名は , で区切られているものとします。
		String[] classes = classNames.split(",");
		for (int i = 0; i < classes.length; i++) {
			// StringUtils.strip removes surrounding whitespace from each name.
			String className = StringUtils.strip(classes[i]);
			try {
				PermissionChecker p = (PermissionChecker) Class.forName(className).newInstance();
				addRequiredPermission(p);
			} catch (Exception e) {
				log.error("failed to instantiate side-menu-item permission " + className, e);
				// On the first name that fails, PermissionChecker.impossible is added and the loop
				// stops, so later names are never tried. For "a.X,b.Y" with a.X failing, the list
				// holds only impossible. Clusters instead continue past failures.
				addRequiredPermission(PermissionChecker.impossible);
				break;
			}
		}
	}
}
