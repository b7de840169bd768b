/*
 * Contract for a side menu: icon and message-resource settings, a list of item clusters, a hook
 * for post-processing, a key, and a public clone.
 */
package jp.co.fenritia.insuite.common.menu;

import java.util.List;

public interface SideMenu extends Cloneable {
    public String getIconFilename();

    public void setIconFilename(String iconFilename);

    public String getResourceName();

    public void setResourceName(String resourceName);

    public String getResourceBundle();

    public void setResourceBundle(String resourceBundle);

    /**
     * このサイドメニューの動的な処理を行う hook を取得します。
     * @return postProcess などのメソッドを持った hook
     */
    public SideMenuHook getHook();

    public List<SideMenuItemCluster> getClusterList();

    public void addCluster(SideMenuItemCluster cluster);

    /**
     * Declared public here because Object.clone is protected.
     */
    public Object clone();

    public String getKey();
}
