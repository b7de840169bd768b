/*
 * Keeps a map of side menus keyed by each menu's own key and hands out clones of them. init
 * supplies the servlet context and menu manager. loadMenu(String) tries three sources in turn: a
 * file in the web context's directory, then a class-path resource, then a path relative to the
 * working directory. Every loaded menu is registered through loadMenu(SideMenu). Reads and writes
 * of the map are synchronized on this instance.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.menu.SideMenu;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * サイドメニュー業務クラス.
 */
public class SideMenuManagerImpl implements SideMenuManager {

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(SideMenuManagerImpl.class);

	/**
	 * 共通メニューファイルが配置されるデフォルトのディレクトリ
	 */
	public static final String DEF_FILE_ROOT = "/WEB-INF/side-menu";

	/**
	 * ServletContextの参照
	 */
	private ServletContext servletContext = null;

	/**
	 * MenuManagerの参照
	 */
	private MenuManager menuManager = null;

	/**
	 * サイドメニューマップ
	 */
	private HashMap<String, SideMenu> sideMenuMap = new HashMap<String, SideMenu>();

	/**
	 * SideMenuインスタンスを返す
	 * @param key キー
	 * @return SideMenu
	 */
	public synchronized SideMenu getSideMenu(String key) {

		SideMenu menu = sideMenuMap.get(key);

		// Callers get a clone, never the stored instance; an unknown key gives null.
		return (SideMenu)((menu != null) ? menu.clone() : null);
	}

	/**
	 * MenuManagerを返す
	 *
	 */
	@Deprecated
	public MenuManager getMenuManager() {

		// 追加時に明示的にセットしないとここから初期化が始まる
		synchronized (this) {
			// With no manager from init, one is fetched from the application on first call and
			// cached; the lock stops two threads fetching it at once.
			if (menuManager == null)
				menuManager = Application.getHibikiApplication().getMenuManager();
		}

		return menuManager;
	}

	/**
	 * 業務クラスを初期化する
	 *
	 * @param servletContext ServletContext
	 * @param menuManager MenuManager
	 */
	public void init(ServletContext servletContext, MenuManager menuManager) {

		this.servletContext = servletContext;
		this.menuManager = menuManager;
	}

	/**
	 * XMLファイルからサイドメニューをロードする
	 *
	 * @param menuDefFilename フォルダからのサイドメニュー定義ファイルの相対(ファイル名)
	 */
	public SideMenu loadMenu(String menuDefFilename) throws Exception {

		// 指定パスのファイルを読み込み
		SideMenuImpl menu = null;

		// 1. WebコンテキストからFileが直接読み込めれば、まずこれを試みる
		if (this.servletContext != null) {

			// Maps the default root to a real directory; this step is skipped when init was never
			// given a servlet context.
			File dir = new File(this.servletContext.getRealPath(DEF_FILE_ROOT));

			if (dir.exists() && dir.isDirectory()) {

				File file = new File(dir, menuDefFilename);

				if (file.exists()) {
					menu = new SideMenuImpl(file.getAbsolutePath());
				}
			}
		}

		// 2. 上記でリソースが得られなかった場合は、Classloaderから取得を試みる
		if (menu == null) {

			// Class-loader resource names carry no leading slash, so "foo.xml" is looked up as
			// "WEB-INF/side-menu/foo.xml".
			InputStream in = SideMenuManagerImpl.class.getClassLoader().
				getResourceAsStream(DEF_FILE_ROOT.substring(1) + "/" + menuDefFilename);

			if (in != null) {
				menu = new SideMenuImpl(in);
			}
		}

		// 3. 上記でもダメだったら、カレントディレクトリ直下として取得してみる・・
		if (menu == null) {
			// Last resort: the name is used as a plain file path, resolved against the process's
			// working directory.
			menu = new SideMenuImpl(menuDefFilename);
		}

		// 読み込めた物体をシステムに登録
		if (menu != null)
			loadMenu(menu);

		return menu;
	}

	/**
	 * Skips the directory and class-path search, loads the given file directly and registers it
	 * like the other overloads.
	 */
	public SideMenu loadMenu(File file) throws Exception {

		// 指定パスのファイルを読み込み
		SideMenuImpl menu = new SideMenuImpl(file.getAbsolutePath());

		// 読み込めた物体をシステムに登録
		loadMenu(menu);

		return menu;
	}

	/**
	 * SideMenuインスタンスをロードする
	 *
	 * @param menu SideMenu
	 */
	public synchronized void loadMenu(SideMenu menu) {

		// The key comes from the menu itself, so a second menu with the same key replaces the
		// first; only the log message differs.
		if (sideMenuMap.containsKey(menu.getKey())) {
			log.info("Replacing side menu instance '" + menu.getKey() + "'");
		} else {
			log.info("Side menu instance is successfully generated. description='" + menu.getKey() + "'");
		}

		sideMenuMap.put(menu.getKey(), menu);
	}
}
