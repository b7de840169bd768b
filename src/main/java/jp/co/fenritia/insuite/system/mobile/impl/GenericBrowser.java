/*
 * Default page settings for browsers that no carrier class recognises: UTF-8 encoding, icons as
 * image tags, and a stylesheet URL built from the application's context URL. Chrome, Firefox,
 * InternetExplorer and Safari extend it and add only their own User-Agent matching and name.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;

/**
 * 未知のUser Agentとして判断します。
 *
 *
 */
public class GenericBrowser implements MobileUserAgent {

	/**
	 * A shared instance is enough, since no instance fields exist.
	 */
	private static GenericBrowser singleton = new GenericBrowser();
	/**
	 * Static, so a single cached URL is shared by this class and all its subclasses.
	 */
	private static String cssUrl = null;

	public static GenericBrowser getInstance() {
		return GenericBrowser.singleton;
	}

	@Override
	public String getContentEncoding() {
		return "UTF-8";
	}

	@Override
	public String getContentEncodingName() {
		return "UTF-8";
	}

	@Override
	public boolean matches(String uaHeader) {
		// Has no pattern of its own, so it cannot match; subclasses override this.
		throw new UnsupportedOperationException("GenericBrowser is not supported #matches() operation.");
	}

	@Override
	public String getIcon(int i) {
		// For example, 63879 gives <img src="images/imode/63879.gif"/>, a path relative to the
		// page.
		return "<img src=\"images/imode/" + String.valueOf(i) + ".gif\"/>";
	}


	@Override
	public String getStylesheetUrl() {
		if ( GenericBrowser.cssUrl == null ) {
			// Built on the first call and then reused, so later changes to the context URL are not
			// seen.
			GenericBrowser.cssUrl = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl() + "css/" + "i.css";
		}
		return GenericBrowser.cssUrl;
	}

	@Override
	public String toString() {
		return "Unknown";
	}

}
