/*
 * Registry interface for plugins: finding, loading and unloading them by name, listing the loaded
 * ones, and managing hook points. Handlers are registered per hook point as a class plus a method
 * name and read back as Method objects. callHookPoint takes a hook point name with an argument
 * array and returns an Object. The manager also exposes the install directory and the shared timer
 * thread.
 */
package jp.co.fenritia.insuite.plugin;

import java.lang.reflect.Method;
import java.util.Collection;

public interface HibikiPluginManager {

    public String getInstallDirectory();

    public HookPoints getHookPointsInstance();

    public HibikiPluginTimerThread getHibikiPluginTimerThread();

    public Object callHookPoint(String hookPoint, Object[] args) throws HibikiPluginException;

    public void addHookPointHandler(String hookPoint, Class<?> hookClass, String methodName)
        throws HibikiPluginException;

    public Collection<Method> getHookPointHandler(String hookPoint);

    public HibikiPlugin findPlugin(String pluginName) throws HibikiPluginException;

    public Collection<HibikiPlugin> getLoadedPlugins() throws HibikiPluginException;

    public HibikiPlugin load(String pluginName) throws HibikiPluginException;

    public void unload(String pluginName) throws HibikiPluginException;

    public void terminate() throws HibikiPluginException;

}
