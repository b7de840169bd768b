package jp.co.fenritia.insuite.system.js.impl;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The returned array replaces args for later hooks and the function call.
 */
public interface PrepareFunctionHook {
	/**
	 * prepare arguments.
	 * @param cx
	 * @param globalScope
	 * @param localScope
	 * @param args
	 * @return
	 */
	public Object[] prepareArguments 
		(Context cx, Scriptable globalScope, Scriptable localScope, Object[] args);
}
