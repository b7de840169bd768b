/*
 * Maps one request URI to a plugin script and serves it by calling that script's "service"
 * function. The setters configure the cache, path, script and encoding, and setScriptCacheObject
 * must precede setScript because setScript registers the file in the cache.
 */
package jp.co.fenritia.insuite.plugin.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.plugin.ScriptPluginAction;
import jp.co.fenritia.insuite.system.js.HibikiScript;
import jp.co.fenritia.insuite.system.js.ScriptCache;

/**
 * <p>
 * The default implementation class of {@link ScriptPluginAction}.
 * </p>
 * 
 */
public class ScriptPluginActionImpl implements ScriptPluginAction {

	private String path = null;

	private String sourceFilename = null;

	private String encoding = null;

	private ScriptCache scriptCache;

	/*
	 * (Non Javadoc)
	 * 
	 * @see
	 * jp.co.fenritia.insuite.plugin.ScriptPluginAction#matchURI(javax.servlet
	 * .http.HttpServletRequest)
	 */
	@Override
	public boolean matchURI(HttpServletRequest request) {
		// The match is exact: context "/app" with path "/foo" accepts only the URI "/app/foo.hbx".
		String checkURI = request.getContextPath() + path + ".hbx";
		return request.getRequestURI().equals(checkURI);
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see jp.co.fenritia.insuite.plugin.ScriptPluginAction#getScriptPath()
	 */
	@Override
	public String getScriptPath() {
		return sourceFilename;
	}

	public String getEncoding() {
		return encoding;
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see
	 * jp.co.fenritia.insuite.plugin.ScriptPluginAction#service(javax.servlet
	 * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public String service(HttpServletRequest request, HttpServletResponse response)
			throws HibikiPluginException, IOException {

		// The script is fetched from the cache on each request rather than being held by this
		// object.
		HibikiScript script = scriptCache.getScript(sourceFilename);
		Object[] args = new Object[] { request, response };

		Object result = null;
		try {
			result = script.callFunction("service", args);
		} catch (Throwable e) {
			// Any Throwable from the script is wrapped, including errors such as a missing service
			// function.
			throw new HibikiPluginException("Failed to execute service() method.", e);
		}

		// A non-null result is converted with toString(), and null is passed through unchanged.
		return result != null ? result.toString() : null;
	}

	protected ScriptPluginActionImpl() {
	}

	protected void setScriptCacheObject(ScriptCache scriptCache) {
		this.scriptCache = scriptCache;
	}

	protected void setPath(String path) {
		this.path = path;
	}

	protected void setScript(String sourceFilename) throws HibikiPluginException {
		this.sourceFilename = sourceFilename;
		// The file is registered in the cache at configuration time, so service() can later fetch
		// it by the same name.
		scriptCache.putScript(sourceFilename);
	}

	protected void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
