/*
 * Exposes an installed plugin to JavaScript under the class name "Plugin". It is constructed with
 * a plugin name and provides getScript(name), which runs one of the plugin's scripts in a fresh
 * object scope and returns that object. A missing plugin or script yields NOT_FOUND instead of an
 * exception.
 */
package jp.co.fenritia.insuite.plugin.impl;

import jp.co.fenritia.insuite.plugin.HibikiPlugin;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.js.impl.HibikiScriptImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * <p>
 * JavaScript Reference Object to access the methods of HibikiPlugin.
 * </p>
 * 
 */
public class PluginReference extends ScriptableObject {
	private static final long serialVersionUID = 7623354538201171497L;

	private static Log log = LogFactory.getLog(PluginReference.class);

	private static final String CLASS_NAME = "Plugin";

	private HibikiPlugin plugin = null;

	public String getClassName() {
		return CLASS_NAME;
	}

	public PluginReference() {
	}

	/**
	 * A name that is not installed is logged and swallowed, leaving plugin null so that later
	 * getScript calls return NOT_FOUND.
	 */
	public PluginReference(String pluginName) {
		try {
			plugin = Application.getHibikiApplication().getPluginManager().findPlugin(pluginName);
			if (plugin == null) {
				log.error("'" + pluginName + "' is not installed on this server.");
				throw new HibikiPluginException("plugin not found.");
			}
		} catch (HibikiPluginException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * The jsFunction_ prefix makes Rhino expose this as the JavaScript method getScript.
	 */
	public static Object jsFunction_getScript(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		final PluginReference pluginRef = (PluginReference) thisObj;
		if (pluginRef.plugin == null) {
			return NOT_FOUND;
		}

		if (args.length > 0) {
			String scriptName = Context.toString(args[0]);
			final HibikiScriptImpl hibikiScript;
			try {
				hibikiScript = (HibikiScriptImpl) pluginRef.plugin.getScript(scriptName);
				if (hibikiScript != null) {
					final Script script = hibikiScript.getScript();
					// The script's top-level definitions are placed on this new object, which is
					// returned as a module-like value.
					final Scriptable localScope = cx.newObject(thisObj);
					script.exec(cx, localScope);
					return localScope;
				}
			} catch (HibikiPluginException e) {
				log.error(e.getMessage());
			}
		}

		return NOT_FOUND;
	}

	@Override
	public Object get(String name, Scriptable start) {
		return super.get(name, start);
	}
}
