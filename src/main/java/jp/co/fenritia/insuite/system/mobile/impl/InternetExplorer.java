/*
 * Recognises Internet Explorer and Edge from the User-Agent and takes every page setting from
 * GenericBrowser.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import java.util.regex.Pattern;

/**
 * User Agentから、Internet Explorer を判断します。
 *
 *
 */
public class InternetExplorer extends GenericBrowser {

	/**
	 * Accepts "Mozilla/" at the start followed anywhere by "MSIE", "Trident" or "Edge".
	 */
	private static Pattern p = Pattern.compile("Mozilla/.*(MSIE|Trident|Edge).*");

	public boolean matches(String uaHeader) {
		if ( uaHeader != null ) {
			return p.matcher(uaHeader).lookingAt();
		} else {
			return false;
		}
	}

	public String toString() {
		return "MSIE";
	}

}
