/*
 * Recognises Willcom handsets by a User-Agent that begins with "PDXGW/" and gives them MS932
 * output with "Shift_JIS" as the encoding name and no stylesheet.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import java.util.regex.Pattern;

import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;

/**
 * UserAgentから、willcomを判断する。
 *
 *
 */
public class Willcom implements MobileUserAgent {

	/**
	 * Anchored at the start; a null header gives false in matches.
	 */
	private static Pattern p = Pattern.compile("^PDXGW/");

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

	public String getIcon(int i) {
		// Returns null for every code, while the other carrier classes return a string.
		return null;
	}

	public String getStylesheetUrl() {
		return null;
	}

	@Override
	public String toString() {
		return "Willcom";
	}

}
