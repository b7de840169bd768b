/*
 * A plugin action backed by a script, reporting that script's path.
 */
package jp.co.fenritia.insuite.plugin;

public interface ScriptPluginAction extends HibikiPluginAction {

	public String getScriptPath();

}
