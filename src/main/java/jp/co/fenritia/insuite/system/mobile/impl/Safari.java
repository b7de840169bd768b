/*
 * Recognises Safari from the User-Agent and takes every page setting from GenericBrowser.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import java.util.regex.Pattern;

/**
 * User Agentから、Safariを判断します。
 *
 *
 */
public class Safari extends GenericBrowser {

	private static Pattern p = Pattern.compile("Mozilla/.*Safari.*");

	public boolean matches(String uaHeader) {
		if ( uaHeader != null ) {
			// The header must begin with "Mozilla/" and contain "Safari"; null gives false.
			return p.matcher(uaHeader).lookingAt();
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Safari";
	}

}
