/*
 * Recognises Chrome from the User-Agent and takes every page setting from GenericBrowser.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import java.util.regex.Pattern;

/**
 * User Agentから、Chromeを判断します。
 *
 *
 */
public class Chrome extends GenericBrowser {

	private static Pattern p = Pattern.compile("Mozilla/.*Chrome.*");

	public boolean matches(String uaHeader) {
		if ( uaHeader != null ) {
			// lookingAt anchors at the start, so the header must begin with "Mozilla/" and contain
			// "Chrome"; null gives false.
			return p.matcher(uaHeader).lookingAt();
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Chrome";
	}

}
