/*
 * Recognises KDDI au handsets from the User-Agent and gives them MS932 output with "Shift_JIS" as
 * the encoding name, icons as numeric character references, and no stylesheet.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import java.util.regex.Pattern;

import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;

/**
 * User Agentから、KDDI(au）を判断します。
 *
 *
 */
public class EZWeb implements MobileUserAgent {

	/**
	 * The header must start with "KDDI-" and later contain "UP.Browser/"; the escaped dot matches
	 * only a literal dot.
	 */
	private static Pattern p = Pattern.compile("^KDDI-.*UP\\.Browser/");

	public String getContentEncoding() {
		return "MS932";
	}

	public String getContentEncodingName() {
		return "Shift_JIS";
	}

	public boolean matches(String uaHeader) {
		if ( uaHeader != null ) {
			// lookingAt needs no match to the end of the header, so anything after "UP.Browser/"
			// is accepted.
			return p.matcher(uaHeader).lookingAt();
		} else {
			return false;
		}
	}

	/**
	 * Emits a numeric character reference for the code as given, e.g. 63879 becomes "&#63879;".
	 */
	public String getIcon(int i) {
		return "&#" + Integer.toString(i) + ";";
	}

	public String getStylesheetUrl() {
		// Returns null, where GenericBrowser builds a CSS URL from the context URL.
		return null;
	}

	@Override
	public String toString() {
		return "KDDI";
	}

}
