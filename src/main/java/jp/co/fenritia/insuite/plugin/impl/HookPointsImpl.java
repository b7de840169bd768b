package jp.co.fenritia.insuite.plugin.impl;

import java.lang.reflect.Method;
import java.util.Collection;

import jp.co.fenritia.insuite.plugin.HibikiPlugin;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.plugin.HibikiPluginHook;
import jp.co.fenritia.insuite.plugin.HookPoints;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.js.HibikiScript;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * The default implementation class of {@link HookPoints}.
 * </p>
 * 
 */
public class HookPointsImpl implements HookPoints {

	private static Log log = LogFactory.getLog(HookPointsImpl.class);

	protected HookPointsImpl() {
	}

	/**
	 * A hook without a script yields null, which the caller treats as "no result".
	 */
	private Object callFunction(HibikiPluginHook hook, Object[] args) throws Throwable {
		HibikiScript script = hook.getScript();
		if (script != null) {
			return script.callFunction(hook.getMethodName(), args);
		} else {
			return null;
		}
	}

	private static Collection<HibikiPlugin> getLoadedPlugins() throws HibikiPluginException {
		return Application.getHibikiApplication().getPluginManager().getLoadedPlugins();
	}

	private static Collection<Method> getHookHandlerMethods(String hookPoint) {
		return Application.getHibikiApplication().getPluginManager().getHookPointHandler(hookPoint);
	}

	/**
	 * The first non-null result wins. Plugin script hooks are tried before Java handlers, and
	 * plugins are visited in the manager's map order, which is unspecified. Returns null when
	 * nothing answers. An exception stops the chain.
	 */
	protected Object callFunction(String hookPoint, Object[] args) throws Throwable {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			log.trace("Calling HookPoint: '" + hookPoint + "'");
			beginTime = System.currentTimeMillis();
		}

		try {
			// execute HookPoint of JavaScript installed
			for (HibikiPlugin plugin : getLoadedPlugins()) {
				if (plugin != null) {
					// Every loaded plugin must be a HibikiPluginImpl, or this cast throws.
					HibikiPluginHook hook = (HibikiPluginHook) ((HibikiPluginImpl) plugin).getHookMap().get(hookPoint);
					if (hook != null) {
						Object result = callFunction(hook, args);
						if (result != null) {
							return result;
						}
					}
				}
			}

			// get HookPoint handler methods written in Java.
			Collection<Method> c = getHookHandlerMethods(hookPoint);
			if (c != null) {
				for (Method method : c) {
					if (method != null) {
						// The receiver is ignored for static methods, which addHookPointHandler
						// enforces. The args array must match the handler's parameters.
						Object result = method.invoke(method, args);
						if (result != null) {
							return result;
						}
					}
				}
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("HookPoint '" + hookPoint + "' took " + (System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}

		return null;
	}

	/**
	 * This method is called when plugin is loaded.
	 * 
	 * @param plugin
	 *            The HibikiPlugin object that is being loaded.
	 * @return the result of the plugin's 'onLoad' hook, or true if the hook
	 *         is not defined or returns nothing.
	 * @throws HibikiPluginException
	 *             if the hook fails.
	 */
	@Override
	public boolean onLoad(HibikiPlugin plugin) throws HibikiPluginException {
		HibikiPluginImpl pluginImpl = (HibikiPluginImpl) plugin;
		HibikiPluginHook hook = (HibikiPluginHook) pluginImpl.getHookMap().get("onLoad");
		if (hook != null) {
			try {
				// The plugin itself is the only argument to the hook.
				Object[] args = new Object[1];
				args[0] = plugin;
				// The hook must return a Boolean or nothing. Any other type fails the cast and is
				// wrapped in a HibikiPluginException.
				Boolean result = (Boolean) callFunction(hook, args);
				return result != null ? result.booleanValue() : true;
			} catch (Throwable e) {
				throw new HibikiPluginException(e);
			}
		}
		return true;
	}

	/**
	 * This method is called when plugin is unloaded.
	 * 
	 * @param plugin
	 *            The HibikiPlugin object that is being unloaded.
	 * @return the result of the plugin's 'onUnload' hook, or true if the hook
	 *         is not defined or returns nothing.
	 * @throws HibikiPluginException
	 *             if the hook fails.
	 */
	@Override
	public boolean onUnload(HibikiPlugin plugin) throws HibikiPluginException {
		HibikiPluginImpl pluginImpl = (HibikiPluginImpl) plugin;
		HibikiPluginHook hook = (HibikiPluginHook) pluginImpl.getHookMap().get("onUnload");
		if (hook != null) {
			try {
				Object[] args = new Object[1];
				args[0] = plugin;
				Boolean result = (Boolean) callFunction(hook, args);
				return result != null ? result.booleanValue() : true;
			} catch (Throwable e) {
				throw new HibikiPluginException(e);
			}
		}
		return true;
	}
}
