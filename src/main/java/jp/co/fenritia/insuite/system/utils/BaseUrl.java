package jp.co.fenritia.insuite.system.utils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.Application;

public class BaseUrl {

	private static String propBaseUrl = null;

	/**
	 * Resolved once and kept for all later requests. It uses the hibiki.baseUrl property if set.
	 * If the property is absent, it uses the request's scheme, host, port and context path. If the
	 * property is blank, it uses the context path alone.
	 */
	private synchronized static void setBaseUrl(HttpServletRequest request) {
		if (propBaseUrl != null) {
			return;
		}
		propBaseUrl = Application.getHibikiApplication().getProperties().getProperty("hibiki.baseUrl");

		if (propBaseUrl == null) {
			// not setting
			try {
				propBaseUrl = new URL(request.getScheme(), request.getServerName(), request.getServerPort(),
				        request.getContextPath()).toString();
			} catch (MalformedURLException e) {
				// Leaving null makes the next call try again.
				propBaseUrl = null;
			}
		} else if (propBaseUrl.length() == 0) {
			// setting blank
			propBaseUrl = request.getContextPath().toString();
		}
	}

	public static String getBaseUrl(HttpServletRequest request) {
		if (propBaseUrl == null) {
			setBaseUrl(request);
		}
		return propBaseUrl;
	}
}
