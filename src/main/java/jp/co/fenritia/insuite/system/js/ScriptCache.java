/*
 * Keeps one loaded script per source filename, resolved against a base directory, and reloads it
 * when the file's modification time is newer than the one recorded at load. Both methods are
 * synchronized on the cache, so a reload and a lookup never interleave.
 */
package jp.co.fenritia.insuite.system.js;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.system.js.impl.HibikiScriptImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptCache {

	private static Log log = LogFactory.getLog(ScriptCache.class);

	/**
	 * Filled together with updDateMap in putScript, and only after load succeeds, so a filename is
	 * in both maps or in neither.
	 */
	private Map<String, HibikiScript> scriptCache = new HashMap<String, HibikiScript>();
	// sourceFilename => updDate
	private Map<String, Long> updDateMap = new HashMap<String, Long>();

	private String baseDirectory = null;


	public synchronized HibikiScript putScript(String sourceFilename) throws HibikiPluginException {

		File sourceFile;
		try {
			// The base directory is joined by plain concatenation, so it needs a trailing
			// separator: "/scripts/" + "a.js" works, "/scripts" gives "/scriptsa.js".
			sourceFile = new File(this.baseDirectory + sourceFilename);
			HibikiScript script=new HibikiScriptImpl();
			
			script.load(sourceFile);

			scriptCache.put(sourceFilename, script);
			updDateMap.put(sourceFilename, sourceFile.lastModified());
			return script;

		} catch (IOException e) {
			throw new HibikiPluginException(e);
		}

	}



	public synchronized HibikiScript getScript(String sourceFilename) throws HibikiPluginException {

		File sourceFile = new File(this.baseDirectory + sourceFilename);
		Long cachedUpdDate = updDateMap.get(sourceFilename);

		// lastModified() returns 0 for a missing file, so a cached entry stays a hit after its
		// file is deleted.
		if (cachedUpdDate != null && cachedUpdDate >= sourceFile.lastModified()) {

			if (log.isTraceEnabled()) {
				log.trace("Hit script cache object for '" + sourceFilename + "'");
			}

			return scriptCache.get(sourceFilename);

		} else {

			if (log.isInfoEnabled()) {
				log.info("Script cache has been expired. sourceFilename='" + sourceFilename + "'");
			}

			return putScript(sourceFilename);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param baseDirectory base directory of the script files.
	 */
	public ScriptCache(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

}
