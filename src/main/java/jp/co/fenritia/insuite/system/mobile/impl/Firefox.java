/*
 * Treats any User-Agent that begins with "Mozilla" as Firefox and takes every page setting from
 * GenericBrowser.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import java.util.regex.Pattern;

/**
 * User Agentから、Firefoxを判断します。
 *
 *
 */
public class Firefox extends GenericBrowser {

	private static Pattern p = Pattern.compile("Mozilla");

	public boolean matches(String uaHeader) {
		if ( uaHeader != null ) {
			// The pattern has no other part, so headers that Chrome, Safari and InternetExplorer
			// accept are accepted here too.
			return p.matcher(uaHeader).lookingAt();
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Firefox";
	}

}
