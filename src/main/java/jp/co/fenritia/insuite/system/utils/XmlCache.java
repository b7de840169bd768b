package jp.co.fenritia.insuite.system.utils;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings of the cache of parsed XML documents.
 */
public class XmlCache {

	private static Log log = LogFactory.getLog(XmlCache.class);

	/** System default key of the number of cached XML documents. */
	private static final String CONF_CACHE_SIZE = "system.xml-cache.size";

	private static final int DEFAULT_CACHE_SIZE = 100;

	private static volatile int defaultCacheSize = DEFAULT_CACHE_SIZE;

	private XmlCache() {
	}

	/**
	 * Reads the cache size from the system defaults (called once the defaults are loaded).
	 */
	public static void loadDefaultCacheSize() {
		defaultCacheSize = Application.getHibikiApplication().getSystemDefault()
				.defaultInt(CONF_CACHE_SIZE, DEFAULT_CACHE_SIZE);
		if (log.isDebugEnabled()) {
			log.debug("XML cache size: " + defaultCacheSize);
		}
	}

}
