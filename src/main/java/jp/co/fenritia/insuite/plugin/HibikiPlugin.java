/*
 * Contract for a plugin. It covers the plugin's identity and descriptive text, optionally per
 * locale, and the encodings for its scripts and Velocity templates. It also gives the directory
 * its files live under and access to its actions, scripts, manifests and class loader. The load,
 * enable, disable and unload methods form its lifecycle, and isLoaded and isEnabled report its
 * state.
 */
package jp.co.fenritia.insuite.plugin;

import java.util.List;
import java.util.Locale;
import java.util.jar.Manifest;

import jp.co.fenritia.insuite.system.js.HibikiScript;

public interface HibikiPlugin {
    public String getPackageName();
    /**
     * HbxTool concatenates this directly in front of template file names, so it serves as a path
     * prefix.
     */
    public String getPackageDirectoryName();
    public String getName(Locale locale);
    public String getName();
    public String getDescription(Locale locale);
    public String getDescription();
    public String getAuthor();
    public String getVersion();
    public String getScriptEncoding();
    public String getVelocityEncoding();

    public List<Manifest> getManifests();
    public ClassLoader getClassLoader();
    public List<HibikiPluginAction> getActionList() throws HibikiPluginException;
    public HibikiScript getScript(String scriptName) throws HibikiPluginException;

    public void load() throws HibikiPluginException;
    public boolean isLoaded() throws HibikiPluginException;
    public void enable() throws HibikiPluginException;
    public boolean isEnabled();
    public void disable() throws HibikiPluginException;
    public void unload() throws HibikiPluginException;
}
