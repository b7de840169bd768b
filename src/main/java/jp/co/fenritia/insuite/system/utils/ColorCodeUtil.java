/*
 * Validates and normalizes HTML hex colour codes in the forms #RRGGBB and #RGB, treating blank
 * input as acceptable. Normalization expands the short form by doubling each digit and passes
 * anything else through unchanged.
 */
package jp.co.fenritia.insuite.system.utils;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * カラーコードに関するクラス
 * 
 */
public class ColorCodeUtil {

	/**
	 * HTMLカラーコードを6桁のパターン
	 */
	private static Pattern colorPattern6 = Pattern.compile("^\\#[\\da-fA-F]{6}$");

	/**
	 * HTMLカラーコードを3桁のパターン
	 */
	private static Pattern colorPattern3 = Pattern.compile("^\\#[\\da-fA-F]{3}$");

	/**
	 * 正しいHTMLカラーコードかどうかを判定します<br>
	 * カラーコードの書式は、#FFFFFF か #FFF<br>
	 * 空欄の場合も正しいコードと判定します
	 * 
	 * @param strColorCode
	 * @return true/正しい false/正しく無い
	 */
	public static boolean isValidRGBString(String strColorCode) {
		// 空欄の場合も正しいコードと判断する
		if (StringUtils.isNotBlank(strColorCode)) {
			return colorPattern6.matcher(strColorCode).matches() || colorPattern3.matcher(strColorCode).matches();
		} else {
			// Null, empty and whitespace-only strings all reach here and count as valid.
			return true;
		}

	}

	/**
	 * HTMLカラーコードの書式を変換する。<br>
	 * - #FFF・・・#FFFFFFに変換<br>
	 * - そのままのパターン（空欄、#FFFFFFなど）では、そのまま
	 * 
	 * @param strColorCode
	 * @return 変換後のカラーコード
	 */
	public static String normalizeRGBString(String strColorCode) {
		// Invalid and blank inputs come back unchanged rather than failing, so callers that must
		// reject them need to call isValidRGBString themselves.
		if (StringUtils.isBlank(strColorCode) || !isValidRGBString(strColorCode))
			return strColorCode;

		if (colorPattern6.matcher(strColorCode).matches())
			return strColorCode;

		StringBuilder buf = new StringBuilder();
		buf.append("#");
		// Reaching here means the three-digit pattern matched, so positions 1 to 3 are hex digits.
		// For example, "#a3F" becomes "#aa33FF", keeping each digit's case.
		for (int i = 1; i <= 3; i++) {
			char c = strColorCode.charAt(i);
			buf.append(c);
			buf.append(c);
		}
		return buf.toString();

	}

}
