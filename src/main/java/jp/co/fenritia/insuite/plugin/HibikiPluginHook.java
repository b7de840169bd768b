/*
 * Binds a named hook point to a method name and the plugin script that contains that method.
 */
package jp.co.fenritia.insuite.plugin;

import jp.co.fenritia.insuite.system.js.HibikiScript;

public interface HibikiPluginHook {
    public String getHookPoint();
    public HibikiScript getScript() throws HibikiPluginException;
    public String getMethodName();
}
