/*
 * Represents one menu entry, built from an XML item element or left empty by the no-argument
 * constructor. setLinkUrl stores the link and parses it into a URI and a map of its query
 * parameters; the merge-mode link builder reads both of these. A link can come out plain, with
 * extra parameters appended through SideMenuItemImpl, or with its query rebuilt from the link's
 * own parameters, the current page's query and caller parameters. Items are ordered by sort order
 * and then by default title. They are equal when their menu IDs match or, when neither has one,
 * when their link URLs match.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.common.menu.SideMenuItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class MenuItemImpl implements MenuItem {
    private static Log log = LogFactory.getLog(MenuItemImpl.class);
    
    private String menuId = null;
    private String linkUrl = null;
    private String linkJS = null;
    /**
     * Smaller values sort first; an item without a sort-order keeps MenuItem.DEFAULT_SORT_ORDER.
     */
    private int sortOrder = DEFAULT_SORT_ORDER;
    /**
     * Titles per locale; defaultTitle is the fallback when the requested locale has no entry.
     */
    private final HashMap<Locale, String> titleMap = new HashMap<Locale, String>();
    private String defaultTitle = null;
    private String resourceName = null;
    private String resourceBundle = null;
    /**
     * Both are derived from linkUrl in setLinkUrl, and stay in step with it only when the link is
     * set through that method.
     */
    private URI linkURI= null;
    private final Map<String, String> linkQueryMap = new HashMap<String, String>();
    private boolean queryParameterMergeMode = false;
    /**
     * A single checker, read from the permission attribute; it stays null when that attribute is
     * absent.
     */
    private PermissionChecker permission = null;

    /**
     * Falls back to the link URL, so an item without a menu-id is identified by its link; the
     * result is null only when both are null.
     */
    public String getMenuId() {
        if (menuId != null) {
            return menuId;
        } else {
            return getLinkUrl();
        }
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }
    
    /**
     * 対比するpathからクエリパラメータを引き継ぐ設定
     * @param m "true"の場合マージする
     */
    private void setQueryParameterMergeMode(String m) {
        // A missing attribute leaves the current mode unchanged; otherwise only "true", in any
        // letter case, enables merging.
        if (m == null) {
            return;
        }
        this.queryParameterMergeMode = Boolean.valueOf(m);
    }
 
    public void setQueryParameterMergeMode(boolean mode) {
        this.queryParameterMergeMode = mode;
    }

    public boolean getQueryParameterMergeMode() {
        return queryParameterMergeMode;
    }

    /**
     * リンクURLを返します。
     * @return リンク先URL (絶対URLとは限らない)
     */
    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * 複数のリンクを一元管理するために,対比するpathのクエリパラメータと,自身のクエリパラメータをマージし,
     * リンク先のURIを生成して返します.
     * リンク先のURIはnullでないことが期待されています.
     * @param currentPath 対比するパス
     * @return リンク先URL (絶対URLとは限らない)
     * @throws java.io.UnsupportedEncodingException
     */
    public String getLinkUrl(String currentPath) throws java.io.UnsupportedEncodingException {
        return getLinkUrl(currentPath, null);
    }

    /**
     * Without merge mode, currentPath is ignored. With merge mode, the query is built from the
     * link's own parameters, then the current page's parameters that the link lacks, then
     * parameterMap, which overrides both. Example: link "/list?tab=a&page=1", current
     * "/list?page=3&sort=n" and parameterMap {tab=b} give path /list with tab=b, page=1 and
     * sort=n.
     */
    public String getLinkUrl(String currentPath, Map<String, String> parameterMap) throws java.io.UnsupportedEncodingException {
        if (!queryParameterMergeMode) {
            return getLinkUrl(parameterMap);
        }

        String enc = "UTF-8";
        String scheme = linkURI.getScheme();
        // Only links with no scheme, or with http or https, are rebuilt; any other scheme returns
        // linkUrl unchanged. URI.create throws IllegalArgumentException when currentPath is not a
        // valid URI.
        if ((scheme == null) || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            URI uri = URI.create(currentPath);
            if (uri != null) {
                // The link's parameters come from a HashMap, so their order need not match the
                // link's own order; keys added afterwards go after them, and overwriting an
                // existing key keeps its place.
                Map<String, String> tmpMap = new LinkedHashMap<String, String>();
                if (linkQueryMap != null) {
                    tmpMap.putAll(linkQueryMap); // linkQueryMapはconfigファイルで設定されるものなので
                                                 // linkに付与されるパラメータ
                }
                convParamToMap(uri.getQuery(), tmpMap);
                if (parameterMap != null) {
                    tmpMap.putAll(parameterMap); // 指定されるparameterMapの方を優先
                }
                StringBuilder buf = new StringBuilder();
                if (tmpMap != null) {
                    for (Map.Entry<String, String> entry : tmpMap.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (buf.length() > 0) {
                            buf.append("&");
                        }
                        // URLEncoder encodes both key and value in UTF-8, so a space becomes '+';
                        // a null value is written as "key=".
                        buf.append(URLEncoder.encode(key, enc));
                        buf.append("=");
                        buf.append((value != null) ? URLEncoder.encode(value, enc) : "");
                    }
                }
                // The link's scheme, host and path are kept; its query is rebuilt from tmpMap and
                // any fragment is dropped. An empty map still leaves a trailing '?'.
                return (scheme != null ? scheme + "://" + linkURI.getRawAuthority() : "") + linkURI.getPath() + "?" + buf.toString();
            }
        }

        return linkUrl;
    }

    /**
     * クエリパラメータをMapへ変換し格納します
     * linkQueryMap に同じキーがある場合はその値を優先します
     * @param param
     * @param map
     */
    private void convParamToMap(String param, Map<String, String> map) {
        // Splits on '&'. Pieces without '=' are dropped, and a key that repeats in the query keeps
        // its last value. getQuery returns the decoded query, which the caller encodes again.
        if (StringUtils.isEmpty(param)) {
            return;
        }
        String args[] = param.split("&");
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                int idx = args[i].indexOf("=");
                // "=value" のように idx が 0 の場合もある
                if (idx >= 0) {
                    String key = args[i].substring(0, idx);
                    String value = linkQueryMap.get(key);
                    if (value == null) {
                        if (idx < args[i].length()) {
                            value = args[i].substring(idx+1);
                        }
                    }
                    map.put(key, value);
                }
            }
        }
    }

    /**
     * No merging here: parameterMap is added to the stored link through
     * SideMenuItemImpl.generateUrlWithParameters.
     */
    public String getLinkUrl(Map<String, String> parameterMap) {
        return SideMenuItemImpl.generateUrlWithParameters(linkUrl, parameterMap);
    }

    /**
     * Reparses on every call. URI.create throws IllegalArgumentException for an invalid URL.
     * linkQueryMap is cleared first, so parameters from an earlier link do not stay.
     */
    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
        this.linkQueryMap.clear();
        this.linkURI = (linkUrl != null) ? URI.create(linkUrl) : null;
        if (linkURI == null) {
            return;
        }
        //クエリパラメータをMapに設定する
        String query = linkURI.getQuery();
        if (query != null) {
            // Each piece is split at its first '=', so "q=a=b" stores q as "a=b"; pieces without
            // '=' are skipped, and a repeated key keeps its last value.
            String args[] = query.split("&");
            if (args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    int idx = args[i].indexOf("=");
                    // "=value" のように idx が 0 の場合もある
                    if (idx >= 0) {
                        String key = args[i].substring(0, idx);
                        String value = null;
                        if (idx < args[i].length()) {
                            value = args[i].substring(idx+1);
                        }                        
                        this.linkQueryMap.put(key, value);
                    }
                }
            }
        }
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getTitle(Locale locale) {
        if (resourceName != null) {
            return null; // resource-name で指定されているときは定数を返さない
        } else {
            // The map is searched for the exact locale, with no fallback to the language alone, so
            // ja_JP does not match a title stored for ja; a miss returns defaultTitle.
            String title = titleMap.get(locale);
            if (title == null) {
                title = defaultTitle;
            }
            return title;
        }
    }

    /**
     * このメニューのタイトル文字列を取得します。
     * システムの locale のタイトルを取得し、無い場合はデフォルトのタイトルを返します。
     * @return タイトル文字列
     */
    public String getTitle() {
        // Unlike getTitle(Locale), this still returns defaultTitle when a resource name is set,
        // because the null from that call falls through to the check below.
        String title = getTitle(Application.getHibikiApplication().getSystemLocale());
        if (title == null) {
            title = defaultTitle;
        }
        return title;
    }

    /**
     * The first locale-specific title also becomes the default when no default is set yet; a later
     * setTitle(String) replaces it.
     */
    public void setTitle(Locale locale, String title) {
        titleMap.put(locale, title);
        if (defaultTitle == null) {
            defaultTitle = title;
        }
    }

    /**
     * 書式の無い単一の文字列でタイトルを設定します。
     * @param title 標準タイトル文字列
     */
    public void setTitle(String title) {
        this.defaultTitle = title;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(String resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * Menu IDs are compared when either item has one; otherwise the link URLs are compared.
     */
    @Override
    public boolean equals(Object obj) {
        // Only MenuItemImpl instances can be equal. An item with a menu ID never equals one
        // without, because StringUtils.equals treats null and non-null as different.
        if (! (obj instanceof MenuItemImpl)) {
            return false;
        }
        MenuItemImpl mi = (MenuItemImpl)obj;
        if (mi.menuId != null || menuId != null) {
            return StringUtils.equals(mi.menuId, menuId);
        } else {
            return StringUtils.equals(mi.linkUrl, this.linkUrl);
        }
    }

    /**
     * Uses the key that equals compares (menuId when present, otherwise linkUrl), so equal items
     * share a hash.
     */
    @Override
    public int hashCode() {
        int hash;
        if (menuId != null) {
            hash = menuId.hashCode();
        } else {
            hash = linkUrl.hashCode();
        }
        return hash;
    }

    /**
     * Ties on sort order are broken by default title in String.compareTo order, which is
     * case-sensitive. When either title is null the result is 0, so the stable sort in MenuImpl
     * keeps such items in insertion order.
     */
    public int compareTo(MenuItem obj) {
        MenuItemImpl mi = (MenuItemImpl) obj;
        if (sortOrder < mi.sortOrder) {
            return -1;
        }
        if (sortOrder > mi.sortOrder) {
            return 1;
        }
        if (defaultTitle != null && mi.defaultTitle != null) {
            // sortOrder が同じ場合はデフォルトタイトルで比較する
            return defaultTitle.compareTo(mi.defaultTitle);
        } else {
            return 0;
        }
    }

    /**
     * Reads the item's attributes. The menu is used only to inherit a resource bundle, and only
     * when it is a SideMenuItem, as MenuImpl is. A sort-order that is not an integer is logged and
     * the default is kept. A permission class that cannot be instantiated is logged and replaced
     * by PermissionChecker.impossible.
     */
    protected MenuItemImpl(Element itemElement, Menu menu) {
        if (itemElement.hasAttribute("menu-id")) {
            setMenuId(itemElement.getAttribute("menu-id"));
        } else {
            setMenuId(null);
        }
        // Going through setLinkUrl, even for null, fills or resets linkURI and linkQueryMap.
        if (itemElement.hasAttribute("link-url")) {
            setLinkUrl(itemElement.getAttribute("link-url"));
        } else {
            setLinkUrl(null);
        }
        if (itemElement.hasAttribute("link-js")) {
            setLinkJS(itemElement.getAttribute("link-js"));
        } else {
            setLinkJS(null);
        }
        if (itemElement.hasAttribute("resource-name")) {
            resourceName = itemElement.getAttribute("resource-name");
        } else {
            resourceName = null;
        }
        if (itemElement.hasAttribute("resource-bundle")) {
            resourceBundle = itemElement.getAttribute("resource-bundle");
        } else {
            if (menu instanceof SideMenuItem) {
                // item で定義されていない場合は親メニューの定義を使う
                resourceBundle = ((SideMenuItem)menu).getResourceBundle();
            } else {
                resourceBundle = null;
            }
        }
        if (itemElement.hasAttribute("query-parameter-merge-mode")) {
            setQueryParameterMergeMode(itemElement.getAttribute("query-parameter-merge-mode"));
        }

        if (itemElement.hasAttribute("sort-order")) {
            try {
                sortOrder = Integer.parseInt(itemElement.getAttribute("sort-order"));
            } catch (NumberFormatException e) {
                log.error(e.getMessage(), e);
            }
        }

        if (itemElement.hasAttribute("permission")) {
            try {
                PermissionChecker p = (PermissionChecker)(Class.forName(itemElement.getAttribute("permission")).newInstance());
                setRequiredPermission(p);
            } catch (Exception e) {
                log.error("failed to instantiate side-menu-item permission", e);
                setRequiredPermission(PermissionChecker.impossible);
            }
        }
    }

    public PermissionChecker getRequiredPermission() {
        return permission;
    }

    protected void setRequiredPermission(PermissionChecker permission) {
        this.permission = permission;
    }

    /**
     * Leaves every field at its default, with no link or parsed URI until setLinkUrl is called.
     */
    protected MenuItemImpl() {
    }

    /**
     * The deprecated action script shares its value with the link script.
     */
    @Override
    public String getActionJS() {
        return getLinkJS();
    }

    @Override
    public void setActionJS(String js) {
        setLinkJS(js);
    }

    @Override
    public String getLinkJS() {
        return linkJS;
    }

    @Override
    public void setLinkJS(String linkJS) {
        this.linkJS = linkJS;
    }

}
