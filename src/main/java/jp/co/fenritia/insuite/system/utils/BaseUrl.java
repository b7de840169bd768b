/*
 * Resolves the application's base URL once and caches it in a static field that every later call
 * returns. A configured "hibiki.baseUrl" property wins, and a blank property falls back to the
 * request's context path. A missing property builds an absolute URL from the first request's
 * scheme, host, port and context path.
 */
package jp.co.fenritia.insuite.system.utils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.Application;

public class BaseUrl {

	private static String propBaseUrl = null;

	/**
	 * Synchronized, so concurrent first calls compute the value once; the null check on entry
	 * discards work another thread has already finished.
	 */
	private synchronized static void setBaseUrl(HttpServletRequest request) {
		if (propBaseUrl != null) {
			return;
		}
		String url = Application.getHibikiApplication().getProperties().getProperty("hibiki.baseUrl");

		if (url == null) {
			// not setting
			try {
				url = new URL(request.getScheme(), request.getServerName(), request.getServerPort(),
				        request.getContextPath()).toString();
			} catch (MalformedURLException e) {
				// A null here leaves the cache empty, so the next call tries again.
				url = null;
			}
		} else if (url.length() == 0) {
			// setting blank
			url = request.getContextPath().toString();
		}
		propBaseUrl = url;
	}

	public static String getBaseUrl(HttpServletRequest request) {
		if (propBaseUrl == null) {
			setBaseUrl(request);
		}
		return propBaseUrl;
	}
}
