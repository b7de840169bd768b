/*
 * Recognises SoftBank handsets by User-Agent prefix and takes the encoding, icon mapping and
 * stylesheet from Vodafone.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import java.util.regex.Pattern;

/**
 * User Agentから、Softbankを判断します。
 *
 *
 */
public class Softbank extends Vodafone {

	/**
	 * Kept apart from Vodafone's private list, and adds the "SoftBank/" prefix.
	 */
	private static Pattern[] p = new Pattern[] {
		Pattern.compile("^J-PHONE/"),
		Pattern.compile("^Vodafone/"),
		Pattern.compile("^SoftBank/")
	};

	public boolean matches(String uaHeader) {
		if ( uaHeader != null ) {
			// Stops at the first prefix that matches; a null header gives false.
			for ( int i = 0; i < p.length; i++ ) {
				boolean match = p[i].matcher(uaHeader).lookingAt();
				if ( match ) {
					return true;
				}
			}
		}
		return false;
	}

	public String toString() {
		return "SoftBank";
	}

}
