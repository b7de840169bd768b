/*
 * Contract for a side-menu registry: it is initialised with the servlet context and a MenuManager,
 * loads side menus from a file name, a File or a built object, and finds them by relative path.
 */
package jp.co.fenritia.insuite.common.menu;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * サイドメニュー管理クラス.
 */
public interface SideMenuManager {
    public SideMenu getSideMenu(String relpath);

    public void init(ServletContext servletContext, MenuManager menuManager);

    /**
     * @param filename
     * @return loaded side menu
     */
    public SideMenu loadMenu(String filename) throws Exception;

    public SideMenu loadMenu(File file) throws Exception;

    /**
     * @param menu
     */
    public void loadMenu(SideMenu menu);
}
