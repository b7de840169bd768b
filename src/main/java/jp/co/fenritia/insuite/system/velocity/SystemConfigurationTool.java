/*
 * Exposes the application's system default configuration to Velocity templates through typed
 * getters that never let a lookup exception escape. init captures the Configuration once, and each
 * getter reads from it. A failing lookup is logged with its key, and the caller's default is
 * returned instead.
 */
package jp.co.fenritia.insuite.system.velocity;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.view.tools.ViewTool;

public class SystemConfigurationTool implements ViewTool {

	private Configuration defaults;
	private static final Log log = LogFactory.getLog(SystemConfigurationTool.class);

	@Override
    public void init(Object initData) {
		defaults = Application.getHibikiApplication().getSystemDefault();
	}

	public String getString(String key, String defaultValue) {
		// If init has not run, the null reference throws inside this try, so the default is still
		// returned.
		try {
		    return defaults.getString(key, defaultValue);
		}
		catch (Exception e) {
			log.error("failed to get system default " + key, e);
		}
		return defaultValue;
	}

	public Integer getInteger(String key, Integer defaultValue) {
		try {
			return defaults.getInteger(key, defaultValue);
		}
		catch (Exception e) {
			log.error("failed to get system default " + key, e);
		}
		return defaultValue;
	}

	public Long getLong(String key, Long defaultValue) {
		try {
			return defaults.getLong(key, defaultValue);
		}
		catch (Exception e) {
			log.error("failed to get system default " + key, e);
		}
		return defaultValue;
	}

	/**
	 * Widens an int default so that a template passing an int literal reaches the Long overload;
	 * for example, 5 becomes 5L.
	 */
	public Long getLong(String key, int defaultValue) {
	    return getLong(key, Long.valueOf(defaultValue));
	}

    public Boolean getBoolean(String key, Boolean defaultValue) {
		try {
			return defaults.getBoolean(key, defaultValue);
		}
		catch (Exception e) {
			log.error("failed to get system default " + key, e);
		}
		return defaultValue;
	}
}
