package jp.co.fenritia.insuite.system.utils;

import java.util.Properties;
import java.util.ResourceBundle;

public class ResourceUtil {
	/**
     * Returns the resource string for the given key, or null if it cannot be read.
     */
	public static String getResourceString(final ResourceBundle property, final String key) {
		String value = null;
        try {
        	// A missing key, null bundle or null key gives null instead of an exception.
        	value = property.getString(key);
        } catch(Exception e) {
        	// nop
        }
        return value;
	}
	public static String getString(Properties prop, String key) {
		return ResourceUtil.getString(prop, key, null);
	}

	public static String getString(Properties prop, String key, String defaultValue) {
		String value = null;
		try {
			// A null prop gives null even when a default is passed, because the exception skips
			// the default.
			value = prop.getProperty(key);
			if (value == null) {
				value = defaultValue;
			}
		} catch (Exception e) {
			//Noop
		}
		return value;
	}

}
