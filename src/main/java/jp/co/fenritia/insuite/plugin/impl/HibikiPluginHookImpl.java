/*
 * Holds one hook declared in a plugin's hbx.xml: its hook point, a method name and either a script
 * file or a class. Setters fill it while the plugin is parsed; register() then binds class-based
 * hooks to the manager as handlers, while script-based hooks keep their file in the shared
 * ScriptCache and hand it out through getScript().
 */
package jp.co.fenritia.insuite.plugin.impl;

import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.plugin.HibikiPluginHook;
import jp.co.fenritia.insuite.plugin.HibikiPluginManager;
import jp.co.fenritia.insuite.system.js.HibikiScript;
import jp.co.fenritia.insuite.system.js.ScriptCache;

/**
 * 
 * PluginHookのインプリメンテーションファイル
 * 
 *
 */
public class HibikiPluginHookImpl implements HibikiPluginHook {


	private String hookPoint = null;
	private String methodName = null;
	private String sourceFilename = null;
	private String className = null;
	private ClassLoader classLoader = null;
	private ScriptCache scriptCache = null;

	protected HibikiPluginHookImpl(final ClassLoader classLoader) {
		setClassLoader(classLoader);
	}

	public String getHookPoint() {
		return this.hookPoint;
	}

	protected void setHookPoint(final String hookPoint) {
		this.hookPoint = hookPoint;
	}

	/**
	 * setScriptCacheObject must be called first, because a non-empty filename is put into the
	 * cache at once; a null or empty name is stored but not cached.
	 */
	protected void setScript(final String scriptSourceFilename) throws HibikiPluginException {
		this.sourceFilename = scriptSourceFilename;
		if ( this.sourceFilename != null && this.sourceFilename.length() > 0){
			scriptCache.putScript(scriptSourceFilename);
		}
	}

	public HibikiScript getScript() throws HibikiPluginException {
		if ( this.sourceFilename!=null ) {
			return scriptCache.getScript(sourceFilename);
		}else{
			return null;
		}
	}

	public String getMethodName() {
		return this.methodName;
	}

	protected void setMethodName(final String functionName) {
		this.methodName = functionName;
	}

	protected void setScriptCacheObject(final ScriptCache scriptCache) {
		this.scriptCache = scriptCache;
	}

	protected void setClassName(final String className) {
		this.className = className;
	}

	protected void setClassLoader(final ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	protected void register(final HibikiPluginManager pluginManager) throws ClassNotFoundException, HibikiPluginException {
		// 各 Hooks の準備
		// scriptに紐付いた Hooks は、HookPoints にてscript 評価を行う。
		// class に紐付いた Hooks はfunctionとして追加する。
		// (いずれもscript, classのいずれかは必須)
		if ( className != null ){
			// The class is loaded and initialized through the plugin's own loader, so it can come
			// from the plugin's class-path entries.
			Class<?> c = Class.forName(this.className, true, this.classLoader);
			pluginManager.addHookPointHandler(this.hookPoint, c, this.methodName);
			// Clearing the script makes getScript() return null, so a hook given both a class and
			// a script acts only through the class.
			this.sourceFilename = null;
		}
	}

}
