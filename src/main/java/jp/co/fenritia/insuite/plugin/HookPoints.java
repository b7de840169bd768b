/*
 * Callbacks for a plugin's load and unload hook points, whose names are given by the two
 * constants; each callback returns a boolean.
 */
package jp.co.fenritia.insuite.plugin;

public interface HookPoints {
    public static String ON_LOAD = "onLoad";
    public static String ON_UNLOAD = "onUnload";

    public boolean onLoad(HibikiPlugin plugin) throws HibikiPluginException;
    public boolean onUnload(HibikiPlugin plugin) throws HibikiPluginException;
}
