/*
 * Holds a top menu read from a top-menu XML document, and also acts as one side-menu entry
 * standing for that whole menu. Parsing turns each direct item child into a MenuItemImpl and
 * passes it to addItem. addItem keeps the list sorted and indexes each item by link URL and by
 * menu ID for the two find methods. As a side-menu entry, its link is the first item's link, and
 * its permissions are kept in its own list. Clones get new collections but share the items.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.common.menu.SideMenuItem;
import jp.co.fenritia.insuite.system.PermissionChecker;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MenuImpl implements Menu, SideMenuItem, Cloneable {
    private static Log log = LogFactory.getLog(MenuImpl.class);
    
    private String descriptor = null;
    private boolean dynamic = false;
    /**
     * Kept sorted by MenuItem.compareTo; every item added stays in this list, even when its keys
     * repeat those of an earlier item.
     */
    private final List<MenuItem> itemList = new LinkedList<MenuItem>();
    /**
     * For MenuItemImpl, getMenuId falls back to the link URL, so an item without a menu-id is
     * indexed here by its link; a later item with the same key replaces the earlier one in the
     * map.
     */
    private final Map<String, MenuItem> menuIdMap = new HashMap<String, MenuItem>();    
    private final Map<String, MenuItem> linkUrlMap = new HashMap<String, MenuItem>();
    private String iconFilename = null;
    private String resourceName = null;
    private String resourceBundle = null;
    /**
     * Not final because clone gives the copy its own list.
     */
    private List<PermissionChecker> permissionList = new ArrayList<PermissionChecker>();
    private String id; // ここだけは SideMenuItem 互換

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Returns the internal list, not a copy, so it reflects later addItem and clear calls.
     */
    public synchronized List<MenuItem> getList() {
        return itemList;
    }

    /**
     * The whole list is re-sorted on each add; Collections.sort is stable, so items that compare
     * equal stay in the order they were added.
     */
    public synchronized void addItem(MenuItem item) {
        itemList.add(item);
        Collections.sort(itemList);
        if (item.getLinkUrl() != null) {
            linkUrlMap.put(item.getLinkUrl(), item);
        }
        if (item.getMenuId() != null) {
            menuIdMap.put(item.getMenuId(), item);
        }
    }

    /**
     * Tries the full path, then drops the last &-parameter, then the whole query, until a key
     * matches. Example: "/a?x=1&y=2" tries "/a?x=1&y=2", then "/a?x=1", then "/a", and returns
     * null if none of these match. A null path is looked up as the text "null".
     */
    public MenuItem findItemByLinkUrl(String path) {
        MenuItem menuItem = null;

        String evl = String.valueOf(path);
        while (true) {
            menuItem = linkUrlMap.get(evl);
            if (menuItem != null) {
                return menuItem;
            }

            int idx = evl.lastIndexOf("&");
            if (idx == -1) {
                idx = evl.lastIndexOf("?");
                if (idx == -1) {
                    return menuItem;
                }
            }

            evl = evl.substring(0, idx);
        }
    }

    @Override
    public MenuItem findItemById(String menuId) {
        return menuIdMap.get(menuId);
    }


    public synchronized void clear() {
        itemList.clear();
        linkUrlMap.clear();
        menuIdMap.clear();
    }

    /**
     * As a side-menu entry, the menu links to its first item, which is the one with the lowest
     * sort order; an empty menu logs a fatal message and yields null.
     */
    public String getLinkUrl() {
        if (itemList.size() > 0) {
            MenuItem top = itemList.get(0);
            return top.getLinkUrl();
        } else {
            log.fatal("Menu item list of " + descriptor + " is empty.");
            return null;
        }
    }

    /**
     * Builds on getLinkUrl(), so the extra parameters are added to the first item's link.
     */
    public String getLinkUrl(Map<String, String> parameterMap) {
        return SideMenuItemImpl.generateUrlWithParameters(getLinkUrl(), parameterMap);
    }

    /**
     * Does nothing except log, because the link always comes from the first item.
     */
    public void setLinkUrl(String linkUrl) {
        log.fatal("#setLinkUrl(String), you should not call this method.");
    }

    public String getIconFilename() {
        return iconFilename;
    }

    public void setIconFilename(String iconFilename) {
        this.iconFilename = iconFilename;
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
     * ファイルからメニューセットを読み込みます。
     */
    private void load(String menuDefFilename) throws Exception {
        load(XmlTools.parse(menuDefFilename, false));
    }

    /**
     * A root element other than top-menu leaves the object empty, with no descriptor. Attributes
     * are applied before items are parsed, and this order matters: each MenuItemImpl without its
     * own resource-bundle copies this menu's value in its constructor.
     */
    private void load(Document dom) {
        Element menuElement = dom.getDocumentElement();
        if (! "top-menu".equals(menuElement.getNodeName())) {
            return;
        }

        if (menuElement.hasAttribute("id")) {
            setId(menuElement.getAttribute("id"));
        }
        setDescriptor(menuElement.getAttribute("descriptor"));
        if (menuElement.hasAttribute("resource-name")) {
            setResourceName(menuElement.getAttribute("resource-name"));
        }
        if (menuElement.hasAttribute("resource-bundle")) {
            setResourceBundle(menuElement.getAttribute("resource-bundle"));
        }
        if (menuElement.hasAttribute("dynamic")) {
            // Boolean.valueOf gives true only for "true", in any letter case; any other text gives
            // false.
            setDynamic(Boolean.valueOf(menuElement.getAttribute("dynamic")));
        }
        NodeList elements = menuElement.getChildNodes();
        // Only direct child elements named item are read; text, comments and deeper elements are
        // skipped.
        for (int i=0; i<elements.getLength(); i++) {
            Node node = elements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ("item".equals(node.getNodeName())) {
                    addItem(new MenuItemImpl((Element)node, this));
                }
            }
        }
    }

    protected MenuImpl(String menuDefFilename) throws Exception {
        load(menuDefFilename);
    }

    protected MenuImpl(InputStream defFileStream) throws ParserConfigurationException, SAXException, IOException {
        load(XmlTools.parse(defFileStream));
    }

    private MenuImpl() {
        // cloneのためだけのprivate
    }

    /**
     * Shallow copy. The copy gets new list and map objects, so adding items to it leaves the
     * original unchanged, but the items themselves are shared. permissionList is copied too, so
     * permission changes on the copy leave the original unchanged.
     */
    @Override
    public MenuImpl clone() {
        MenuImpl menu = new MenuImpl();
        menu.descriptor = descriptor;
        menu.iconFilename = iconFilename;
        menu.itemList.addAll(itemList);
        menu.linkUrlMap.putAll(linkUrlMap);
        menu.menuIdMap.putAll(menuIdMap);
        menu.resourceBundle = resourceBundle;
        menu.resourceName = resourceName;
        menu.permissionList = new ArrayList<PermissionChecker>(permissionList);
        menu.dynamic = dynamic;
        menu.id = id;
        return menu;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    @Override
    public List<PermissionChecker> getRequiredPermission() {
        return permissionList;
    }

    @Override
    public void addRequiredPermission(PermissionChecker permission) {
        permissionList.add(permission);
    }

    /**
     * Replaces the whole list. Each comma-separated name is trimmed and instantiated through its
     * no-argument constructor; for example, "a.B, c.D" yields two checkers. On the first failure,
     * PermissionChecker.impossible is added and the remaining names are not read; checkers made
     * before the failure stay in the list.
     */
    @Override
    public void setRequiredPermissions(String classNames) {
        permissionList.clear();
        String[] classes = classNames.split(",");
        for (int i = 0; i < classes.length; i ++) {
            String className = StringUtils.strip(classes[i]);
            try {
                PermissionChecker p = (PermissionChecker)(Class.forName(className).newInstance());
                addRequiredPermission(p);
            } catch (Exception e) {
                log.error("failed to instantiate side-menu-item permission " + className, e);
                addRequiredPermission(PermissionChecker.impossible);
                return;
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Link scripts are not kept for a whole menu: the getter logs and returns null, and the setter
     * only logs.
     */
    @Override
    public String getLinkJS() {
        log.fatal("MenuImpl does not support #setLinkJS()");
        return null;
    }

    @Override
    public void setLinkJS(String jscode) {
        log.fatal("MenuImpl does not support #setLinkJS()");
    }
}
