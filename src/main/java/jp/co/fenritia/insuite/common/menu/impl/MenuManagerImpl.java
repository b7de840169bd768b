/*
 * Loads top-menu definitions, keeps them in a map keyed by each menu's descriptor, and publishes a
 * per-request copy of a stored menu into request attributes. loadMenu(String) needs init to have
 * been called first. It then tries a file under /WEB-INF/top-menu in the web application, then the
 * same path on the classpath, and finally treats the name itself as a definition file name. Reads
 * and writes of the shared map synchronize on this instance. The setMenuToRequest and
 * setMenuToRequestById overloads funnel into two four-argument methods that store the menu, the
 * parameter map, the current path, and the item selected by link URL or by id.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.common.menu.MenuManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * 
 * メニューの生成及び所得等を行います。
 * </pre>
 *
 */
public class MenuManagerImpl implements MenuManager {
	
	private static Log log = LogFactory.getLog(MenuManagerImpl.class);

	/** 標準のルートディレクトリ名です。 */
	public static final String DEF_FILE_ROOT = "/WEB-INF/top-menu";
	/** &lt;map key="メニュー記述子" value="Menu"&gt;の表です。 */
	private final HashMap<String, Menu> menuMap = new HashMap<String, Menu>();

	/** ServletContext をローカルに保管します。 */
	private ServletContext servletContext = null;

	/** リクエスト内にTopMenuを登録します。 */
	public static final String REQ_TOP_MENU = "topMenu";
	/** リクエスト内にTopMenuItemを登録します。 */
	public static final String REQ_TOP_MENU_SELECTED_ITEM = "topMenuSelected";
	/** リクエスト内にパラメータ置換マップを登録します。 */
	public static final String REQ_PARAMETER_MAP = "parameterMap";
	/** リクエスト内にカレントURLを登録します。 */
	public static final String REQ_CURRENT_PATH = "currentPath";
	/** リクエスト内にカレントメニューIDを登録します。 */
	public static final String REQ_MENU_ID = "menuId";

	/**
	 * Returns null for a descriptor that no load has registered; synchronized so it sees menus
	 * added by concurrent loads.
	 */
	@Override
	public synchronized Menu getMenu(String descriptor) {
		Menu menu = menuMap.get(descriptor);
		return menu;
	}

	@Override
	public Menu loadMenu(String menuDefFilename) throws Exception {
		Menu menu = null;
		// Without a ServletContext no source is tried at all and nothing is registered, so init
		// must come before this call.
		if (servletContext == null) {
			return menu;
		}
		// 与えられたファイル名をルート配下で検索します。
		File dir = new File(servletContext.getRealPath(DEF_FILE_ROOT));
		if (dir.exists() && dir.isDirectory()) {
			File file = new File(dir, menuDefFilename);
			if (file.exists()) {
				// The definition is loaded from the absolute path of the file found under the web
				// application's real directory.
				menu = new MenuImpl(file.getAbsolutePath());
			}
		}
		// ルート配下に存在しなければクラスパスから検索します。
		if (menu == null) {
			// The classpath name drops the leading slash of DEF_FILE_ROOT: for "main.xml" the
			// resource looked up is "WEB-INF/top-menu/main.xml".
			InputStream in = MenuManagerImpl.class.getClassLoader().getResourceAsStream(
					DEF_FILE_ROOT.substring(1) + "/" + menuDefFilename);
			if (in != null) {
				menu = new MenuImpl(in);
			}
		}
		// クラスパスにも無い場合は、menuDefFilename を設定ファイル名とみなします。
		if (menu == null) {
			// As a last resort the given name is passed straight to MenuImpl, so a name that
			// resolves nowhere fails with whatever exception MenuImpl throws.
			menu = new MenuImpl(menuDefFilename);
		}
		if (menu != null) {
			// 読み込んだメニューを記述子で登録します。
			log.info("Top menu instance is successfully generated. description='" + menu.getDescriptor() + "'");
			synchronized (this) {
				// A menu whose descriptor is already registered replaces the earlier entry.
				menuMap.put(menu.getDescriptor(), menu);
			}
		}
		return menu;
	}
	
	/**
	 * Unlike the name-based overload, this needs no ServletContext and always reads the given
	 * file.
	 */
	@Override
	public Menu loadMenu(File file) throws Exception {
		Menu menu = new MenuImpl(file.getAbsolutePath());
		log.info("Top menu instance is successfully generated. description='" + menu.getDescriptor() + "'");
		synchronized (this) {
			menuMap.put(menu.getDescriptor(), menu);
		}
		return menu;
	}

	@Override
	public MenuItem createNewItem() {
		return new MenuItemImpl();
	}

	/**
	 * Keeps only the last segment of the request URI and appends the query string. Example: URI
	 * "/app/menu/list.do" with query "a=1" gives "list.do?a=1". A URI ending in "/" keeps "/",
	 * because a one-character remainder is not stripped.
	 */
	private static String getRequestedPath(HttpServletRequest request) {
		String uri = request.getRequestURI();
		int idx = uri.lastIndexOf(("/"));
		uri = uri.substring(idx);
		if (uri.length() > 1 && uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		String query = request.getQueryString();
		if (query != null) {
			uri = uri + "?";
			uri = uri + query;
		}
		return uri;
	}

	@Override
	public void setMenuToRequest(HttpServletRequest request, String descriptor) {
		setMenuToRequest(request, descriptor, getRequestedPath(request));
	}

	@Override
	public void setMenuToRequest(HttpServletRequest request, String descriptor, Map<String, String> parameterMap) {
		setMenuToRequest(request, descriptor, getRequestedPath(request), parameterMap);
	}

	@Override
	public void setMenuToRequest(HttpServletRequest request, String descriptor, String requestedUrl) {
		setMenuToRequest(request, descriptor, requestedUrl, (Map<String, String>) null);
	}

	@Override
	public void setMenuToRequest(HttpServletRequest request, String descriptor, String requestedUrl, Map<String, String> parameterMap) {
		// The request gets a clone, so the instance held in menuMap is not the one handed on.
		Menu m = getMenu(descriptor);
		if (m != null) {
			m = (Menu) m.clone();
			setMenuToRequest(request, m, requestedUrl, parameterMap);
		} else {
			// An unknown descriptor only logs a warning; no request attribute is set.
			log.warn("Could not find the menu called " + descriptor);
		}
	}

	@Override
	public void setMenuToRequest(HttpServletRequest request, Menu menu) {
		setMenuToRequest(request, menu, getRequestedPath(request));
	}

	@Override
	public void setMenuToRequest(HttpServletRequest request, Menu menu, String requestedUrl) {
		setMenuToRequest(request, menu, requestedUrl, null);
	}

	/**
	 * A null parameterMap is stored as null. The selected-item attribute is set only when an item
	 * matches requestedUrl, so otherwise any value already in the request stays.
	 */
	private void setMenuToRequest(HttpServletRequest request, Menu menu, String requestedUrl, Map<String, String> parameterMap) {
		request.setAttribute(REQ_TOP_MENU, menu);
		request.setAttribute(REQ_PARAMETER_MAP, parameterMap);
		request.setAttribute(REQ_CURRENT_PATH, requestedUrl);
		MenuItem item = menu.findItemByLinkUrl(requestedUrl);
		if (item != null) {
			request.setAttribute(REQ_TOP_MENU_SELECTED_ITEM, item);
		}
	}

	@Override
	public void setMenuToRequestById(HttpServletRequest request, String descriptor, String menuId) {
		setMenuToRequestById(request, descriptor, menuId, null);
	}

	@Override
	public void setMenuToRequestById(HttpServletRequest request, String descriptor, String menuId, Map<String, String> parameterMap) {
		// Same as the URL-based variant, except that an unknown descriptor is ignored without a
		// log entry.
		Menu m = getMenu(descriptor);
		if (m != null) {
			m = (Menu) m.clone();
			setMenuToRequestById(request, m, menuId, parameterMap);
		}
	}

	@Override
	public void setMenuToRequestById(HttpServletRequest request, Menu menu, String menuId) {
		setMenuToRequestById(request, menu, menuId, null);
	}

	/**
	 * Besides storing the menu id, this always derives the current path from the request, and it
	 * looks up the selected item by id instead of by link URL.
	 */
	public void setMenuToRequestById(HttpServletRequest request, Menu menu, String menuId, Map<String, String> parameterMap) {
		request.setAttribute(REQ_TOP_MENU, menu);
		request.setAttribute(REQ_PARAMETER_MAP, parameterMap);
		request.setAttribute(REQ_CURRENT_PATH, getRequestedPath(request));
		request.setAttribute(REQ_MENU_ID, menuId);
		MenuItem item = menu.findItemById(menuId);
		if (item != null) {
			request.setAttribute(REQ_TOP_MENU_SELECTED_ITEM, item);
		}
	}

	@Override
	public void init(ServletContext servletContext) {
		// The stored context is read only by loadMenu(String).
		this.servletContext = servletContext;
	}
}
