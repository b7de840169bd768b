/*
 * Declares how a loaded script is used: load it from a file, call its top-level functions by name
 * (optionally with a time limit), expose its Rhino global scope, and unload it.
 */
package jp.co.fenritia.insuite.system.js;

import java.io.File;
import java.io.IOException;

import jp.co.fenritia.insuite.plugin.HibikiPluginException;

import org.mozilla.javascript.Scriptable;

public interface HibikiScript {

	Object callFunction(
	    String functionName,
	    Object[] args)
	throws Throwable;

	Object callFunction(
	    String functionName,
	    Object[] args,
	    long timeout)
	throws Throwable;

	Scriptable getGlobalScope();

	void load(
	    File file)
	throws HibikiPluginException,
	    IOException;

	void unload()
	throws HibikiPluginException;

}
