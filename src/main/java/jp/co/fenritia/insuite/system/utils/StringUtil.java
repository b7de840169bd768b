package jp.co.fenritia.insuite.system.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * String utilities.
 */
public class StringUtil {

	private static final char FULLWIDTH_SPACE = '\u3000';

	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();

	/** number, optional K/M/G/T/P prefix, optional unit; case-insensitive. */
	private static final String CAPACITY_PATTERN = "(\\d+)([KMGTP]?)%s?";

	private StringUtil() {
	}

	private static boolean isTrimmable(char c) {
		return c <= ' ' || c == FULLWIDTH_SPACE || Character.isWhitespace(c);
	}

	/**
	 * Removes leading and trailing white space, full-width spaces (U+3000) included.
	 *
	 * @return the trimmed string, or null for null
	 */
	public static String wtrim(String str) {
		if (str == null) {
			return null;
		}
		int start = 0;
		int end = str.length();
		while (start < end && isTrimmable(str.charAt(start))) {
			start++;
		}
		while (end > start && isTrimmable(str.charAt(end - 1))) {
			end--;
		}
		return str.substring(start, end);
	}

	/**
	 * Returns a random string of ASCII letters and digits, drawn from a secure random source.
	 */
	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * @return true when the string is non-empty and consists of ASCII digits only
	 */
	public static boolean isDecimalNumberString(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return str, or defaultStr when str is null, empty or white space only
	 */
	public static String defaultIfBlank(String str, String defaultStr) {
		return StringUtils.isBlank(str) ? defaultStr : str;
	}

	/**
	 * Returns the first non-blank line of a text, trimmed (e.g. for a mail subject).
	 *
	 * @return the headline, "" when there is no non-blank line, or null for null
	 */
	public static String getHeadLine(String text) {
		if (text == null) {
			return null;
		}
		for (String line : text.split("\r\n|\r|\n")) {
			String trimmed = wtrim(line);
			if (trimmed.length() > 0) {
				return trimmed;
			}
		}
		return "";
	}

	/**
	 * @return the length in bytes of the string encoded as UTF-8; 0 for null
	 */
	public static int getUtf8Length(String str) {
		if (str == null) {
			return 0;
		}
		return str.getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * Compares two dotted version strings ("1.10.2" is newer than "1.9"). Parts are compared as
	 * numbers when both are numeric, otherwise as strings; missing parts count as 0.
	 *
	 * @param actual version at hand
	 * @param required version needed
	 * @return true when actual is the same as or newer than required; true when required is
	 *         null, false when only actual is null
	 */
	public static boolean compareVersionStrings(String actual, String required) {
		if (required == null) {
			return true;
		}
		if (actual == null) {
			return false;
		}
		String[] a = StringUtils.split(actual.trim(), ".-_");
		String[] r = StringUtils.split(required.trim(), ".-_");
		int n = Math.max(a.length, r.length);
		for (int i = 0; i < n; i++) {
			String ap = (i < a.length) ? a[i] : "0";
			String rp = (i < r.length) ? r[i] : "0";
			int cmp;
			if (isDecimalNumberString(ap) && isDecimalNumberString(rp)) {
				cmp = new BigDecimal(ap).compareTo(new BigDecimal(rp));
			} else {
				cmp = ap.compareTo(rp);
			}
			if (cmp != 0) {
				return cmp > 0;
			}
		}
		return true;
	}

	/**
	 * @return true when the string contains a slash ('/'); false for null
	 */
	public static boolean isContainSlash(String str) {
		return str != null && str.indexOf('/') >= 0;
	}

	/**
	 * Removes leading zeros, leaving at least one character: "007" gives "7", "00" gives "0".
	 *
	 * @return the string without padding zeros, or null for null
	 */
	public static String trimPaddingZero(String str) {
		if (str == null) {
			return null;
		}
		int i = 0;
		while (i < str.length() - 1 && str.charAt(i) == '0') {
			i++;
		}
		return str.substring(i);
	}

	/**
	 * Parses a whole-number capacity such as "10MB", "512m", "1G" or "100" (case-insensitive). K, M, G, T and P
	 * are binary multiples (1K = 1024); the unit character may follow and is optional.
	 *
	 * @param str capacity string
	 * @param unit the unit character, e.g. 'B' for bytes
	 * @return the capacity in units, or -1 when the string cannot be parsed
	 */
	public static long parseHumanReadableCapacity(String str, char unit) {
		if (str == null) {
			return -1;
		}
		Pattern pattern = Pattern.compile(String.format(CAPACITY_PATTERN, Pattern.quote(String.valueOf(unit))),
				Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(str);
		if (!m.matches()) {
			return -1;
		}
		// no prefix: 1, K: 2^10, M: 2^20, ...
		int shift = m.group(2).length() == 0 ? 0 : "KMGTP".indexOf(Character.toUpperCase(m.group(2).charAt(0))) + 1;
		BigDecimal value = new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(2).pow(10 * shift));
		if (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
			return -1;
		}
		return value.longValue();
	}

}
