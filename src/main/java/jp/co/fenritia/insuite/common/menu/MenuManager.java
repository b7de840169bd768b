package jp.co.fenritia.insuite.common.menu;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * メニュー定義を管理します。
 */
public interface MenuManager {
    /**
     * IDでMenuをレジストラから取得します。
     * @param id
     * @return ID設定されていない場合null
     */
    public Menu getMenu(String id);

    /**
     * メニューを読み込みます。
     * @param filename メニューを記述したXML定義ファイル
     * @return
     * @throws Exception
     */
    public Menu loadMenu(String filename) throws Exception;

    /**
     * メニューを読み込みます。
     * @param file メニューを記述したXML定義ファイル
     * @return
     */
    public Menu loadMenu(File file) throws Exception;

    /**
     * Returns a new item; it appears in a menu only once passed to Menu.addItem.
     */
    public MenuItem createNewItem();

    /**
     * メニューをリクエストにセットします。
     * @param request
     * @param menuKey メニューID
     */
    public void setMenuToRequest(HttpServletRequest request, String menuKey);

    /**
     * メニューをリクエストにセットします。
     * @param request
     * @param menuKey
     * @param parameterMap
     */
    public void setMenuToRequest(HttpServletRequest request, String menuKey, Map<String, String> parameterMap);

    /**
     * メニューをリクエストにセットします。
     * @param request
     * @param menuKey メニューID
     * @param currentPath
     */
    public void setMenuToRequest(HttpServletRequest request, String menuKey, String currentPath);

    /**
     * メニューをリクエストにセットします。
     * @param request
     * @param menu
     */
    public void setMenuToRequest(HttpServletRequest request, Menu menu);

    /**
     * メニューをリクエストにセットします。
     * @param request
     * @param menu
     * @param currentPath
     */
    public void setMenuToRequest(HttpServletRequest request, Menu menu, String currentPath);

    /**
     * Takes both the page path used for query merging and the extra parameters added to menu
     * links.
     */
    public void setMenuToRequest(HttpServletRequest request, String menuKey, String currentPath, Map<String, String> parameterMap);

    /**
     * メニューIDを指定してメニューをリクエストにセットします。
     * @param request
     * @param menuId
     * @param currentPath
     * @param parameterMap メニュー遷移先への引き続きパラメータ
     */
    public void setMenuToRequestById(HttpServletRequest request, String menuId, String currentPath, Map<String, String> parameterMap);

    /**
     * メニューIDを指定してメニューをリクエストにセットします。
     * @param request
     * @param menuId
     * @param currentPath
     */
    public void setMenuToRequestById(HttpServletRequest request, String menuId, String currentPath);

    /**
     * Same as the ID overload, but takes an already loaded Menu.
     */
    public void setMenuToRequestById(HttpServletRequest request, Menu menu, String currentPath);


    public void init(ServletContext servletContext);

}
