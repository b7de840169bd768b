/*
 * Recognises DoCoMo i-mode handsets from the User-Agent and gives them MS932 output with
 * "Shift_JIS" as the encoding name, icons as numeric character references, and no stylesheet.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import java.util.regex.Pattern;

import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;

/**
 * User Agentから、i-modeを判断します。
 *
 *
 */
public class Imode implements MobileUserAgent {

	/**
	 * Anchored at the start, so the header must begin with "DoCoMo/"; a null header gives false in
	 * matches.
	 */
	private static Pattern p = Pattern.compile("^DoCoMo/");

	public String getContentEncoding() {
		return "MS932";
	}

	public String getContentEncodingName() {
		return "Shift_JIS";
	}

	public boolean matches(String uaHeader) {
		if ( uaHeader != null ) {
			return p.matcher(uaHeader).lookingAt();
		} else {
			return false;
		}
	}

	/**
	 * Emits the code unchanged as a numeric character reference, e.g. 63879 becomes "&#63879;".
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
		return "DoCoMo";
	}

}
