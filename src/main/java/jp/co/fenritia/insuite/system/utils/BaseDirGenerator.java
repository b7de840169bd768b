/*
 * Builds a nested directory path for a numeric id by rounding it down to successive powers of a
 * thousand, then joining the levels from coarsest to finest and ending with the id itself.
 */
package jp.co.fenritia.insuite.system.utils;

/**
 * ベースのサーバフォルダを生成するクラス
 * 
 */
public class BaseDirGenerator {

	public static String generate(long id) {
		// Integer division followed by multiplication rounds each level down. For example, id
		// 1234567 gives "/0/0/0/1000000/1234000/1234567".
		long group1000 = id / 1000 * 1000;
		long group1000000 = id / 1000000 * 1000000;
		long group1000000000 = id / 1000000000 * 1000000000;
		long group1000000000000 = id / 1000000000000L * 1000000000000L;
		long group1000000000000000 = id / 1000000000000000L * 1000000000000000L;

		StringBuilder dirname = new StringBuilder();
		dirname.append("/");
		dirname.append(group1000000000000000);
		dirname.append("/");
		dirname.append(group1000000000000);
		dirname.append("/");
		dirname.append(group1000000000);
		dirname.append("/");
		dirname.append(group1000000);
		dirname.append("/");
		dirname.append(group1000);
		dirname.append("/");
		dirname.append(id);

		return dirname.toString();
	}
}
