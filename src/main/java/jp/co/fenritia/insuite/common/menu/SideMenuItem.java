/*
 * Contract for a single side-menu entry: an ID, a link URL that can take extra parameters, a link
 * script, icon and message-resource settings, and permission checkers that can be added one by one
 * or loaded from comma-separated class names.
 */
package jp.co.fenritia.insuite.common.menu;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.system.PermissionChecker;

public interface SideMenuItem extends Cloneable {

    public String getId();

    public void setId(String id);

    public String getLinkUrl();

    public String getLinkUrl(Map<String, String> parameterMap);

    public void setLinkUrl(String linkUrl);

    public String getLinkJS();

    public void setLinkJS(String jscode);

    public String getIconFilename();

    public void setIconFilename(String iconFilename);

    public String getResourceName();

    public void setResourceName(String resourceName);

    public String getResourceBundle();

    public void setResourceBundle(String resourceBundle);

    /**
     * このリンクを表示するにあたって、必須権限をすべて持っていなくてはならない。
     */
    public List<PermissionChecker> getRequiredPermission();

    public void addRequiredPermission(PermissionChecker p);

    /**
     * 必須権限クラス名をカンマ区切りの文字列から読み込みます。
     */
    public void setRequiredPermissions(String classNames);

    /**
     * Narrowed to SideMenuItem so that copies need no cast.
     */
    public SideMenuItem clone();
}
