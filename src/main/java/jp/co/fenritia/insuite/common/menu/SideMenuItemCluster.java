/*
 * Contract for a group of side-menu items: an ID, message-resource settings, the item list and its
 * own permission checkers, an extra flag for clusters that are not system-defined, a factory for
 * new items, and cloning.
 */
package jp.co.fenritia.insuite.common.menu;

import java.util.List;

import jp.co.fenritia.insuite.system.PermissionChecker;

public interface SideMenuItemCluster extends Cloneable {
    public String getId();

    public void setId(String id);

    
    public String getResourceName();

    public void setResourceName(String resourceName);

    public String getResourceBundle();

    public void setResourceBundle(String resourceBundle);

    /**
     * 
     * @return List of SideMenuItem
     */
    public List<SideMenuItem> getItemList();

    public void addItem(SideMenuItem item);

    public List<PermissionChecker> getRequiredPermission();
    
    /**
     * システム定義ではないクラスター。
     * @return
     */
    public boolean isExtra();
    
    public void setExtra(boolean f);
    
    public SideMenuItem createNewItem();

    public Object clone();
}
