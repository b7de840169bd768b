/*
 * Detects the client type by testing the User-Agent header against a fixed, ordered list of
 * MobileUserAgent instances, built once when the shared singleton is created.
 * detectUserAgent(String) returns the first agent whose matches accepts the header, or null when
 * none does. The request overload also stores that result and the raw header as request
 * attributes, which getMobileUserAgent reads back later.
 */
package jp.co.fenritia.insuite.system.mobile;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.mobile.impl.Chrome;
import jp.co.fenritia.insuite.system.mobile.impl.EZWeb;
import jp.co.fenritia.insuite.system.mobile.impl.Firefox;
import jp.co.fenritia.insuite.system.mobile.impl.GenericBrowser;
import jp.co.fenritia.insuite.system.mobile.impl.Imode;
import jp.co.fenritia.insuite.system.mobile.impl.InternetExplorer;
import jp.co.fenritia.insuite.system.mobile.impl.Safari;
import jp.co.fenritia.insuite.system.mobile.impl.Softbank;
import jp.co.fenritia.insuite.system.mobile.impl.Vodafone;
import jp.co.fenritia.insuite.system.mobile.impl.Willcom;

/**
 * Singleton implementation of the MobileUserAgent detections.
 *
 */
public class MobileUserAgentManager {

	 /** Singleton */
    public static MobileUserAgentManager singleton = new MobileUserAgentManager();
	/**
	 * Request attribute names: MOBILE_UA and USER_AGENT both hold the detected agent, and
	 * USER_AGENT_HEADER holds the raw header string.
	 */
	public static final String MOBILE_UA = "mobileUserAgent";
	public static final String USER_AGENT = "userAgent";
	public static final String USER_AGENT_HEADER = "userAgentHeader";

	private List<MobileUserAgent> supportedUA = new ArrayList<MobileUserAgent>();

	/**
	 * Order decides the result, because detection stops at the first match: the four desktop
	 * browsers are tested before the carrier types. GenericBrowser is not in the list.
	 */
	private MobileUserAgentManager() {
		supportedUA.add(new InternetExplorer());
		supportedUA.add(new Chrome());
		supportedUA.add(new Safari());
		supportedUA.add(new Firefox());

		supportedUA.add(new Imode());
		supportedUA.add(new EZWeb());
		supportedUA.add(new Softbank());
		supportedUA.add(new Vodafone());
		supportedUA.add(new Willcom());
	}

	public static MobileUserAgent detectUserAgent(HttpServletRequest request) {
		MobileUserAgent ua = detectUserAgent(request.getHeader("User-Agent"));
		setMobileUserAgent(request, ua);
		return ua;
	}

	public static MobileUserAgent detectUserAgent(String userAgentHeader) {

		for (int i = 0; i < singleton.supportedUA.size(); i++) {
			MobileUserAgent agent = singleton.supportedUA.get(i);

			if (agent.matches(userAgentHeader)) {
				return agent;
			}
		}
		return null;
	}

	public static void setMobileUserAgent(HttpServletRequest request,
			MobileUserAgent ua) {
		request.setAttribute(MOBILE_UA, ua);
		request.setAttribute(USER_AGENT, ua);
		request.setAttribute(USER_AGENT_HEADER, request.getHeader("User-Agent"));
	}

	/**
	 * A null request yields GenericBrowser; a request that never went through detection, or
	 * matched nothing, yields null.
	 */
	public static MobileUserAgent getMobileUserAgent(HttpServletRequest request) {
		return request != null ? (MobileUserAgent) request.getAttribute(MOBILE_UA)
				: GenericBrowser.getInstance();
	}
}
