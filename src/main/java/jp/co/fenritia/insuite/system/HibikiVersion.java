/*
 * Reads the version and the last-changed date from one fixed module properties file through the
 * given ModuleRegistration, and returns null when the registration has no properties for that
 * file.
 */
package jp.co.fenritia.insuite.system;

/**
 *
 * Hibiki自体のバージョン情報を保持するクラス
 *
 */
public class HibikiVersion {

	/** バージョン情報を持つプロパティファイルのパス */
	private static final String propFileName = "jp/co/fenritia/hibiki/smartdb/smartdb.properties";

	public static String getVersion(ModuleRegistration registration) {
		ModuleProperties mp = registration.getModuleProperties(propFileName);
		return mp != null ? mp.getVersion() : null;
	}

	public static String getLastChangedDate(ModuleRegistration registration) {
		ModuleProperties mp = registration.getModuleProperties(propFileName);
		return mp != null ? mp.getLastChangedDate() : null;
	}

}
