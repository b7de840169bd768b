package jp.co.fenritia.insuite.system.utils;

import java.net.URI;

import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResponseWrapper {
    private static final Log log = LogFactory.getLog(ResponseWrapper.class);
	private static final String KEY = "system.redirect.url.convertRelativeToAbsolute";
    /**
     * Send redirect with abs url from the given relative url.
     */
    public static void sendAbsoluteRedirect(HttpServletResponse response, String targetUri) throws Exception {
		ResponseWrapper.sendAbsoluteRedirect(response, targetUri, true);
    }
    /**
     * Send redirect with abs url from the given relative url.
     * @param response response
     * @param targetUri return url
     * @param subURL indicate whether the redirect URL is subURL.
     * @throws Exception
     */
    public static void sendAbsoluteRedirect(HttpServletResponse response, String targetUri, boolean subURL) throws Exception {
    	// Rewriting happens only when this system default is true. Otherwise the target goes to
    	// sendRedirect unchanged.
    	if (Application.getHibikiApplication().getSystemDefault().defaultBoolean(KEY, false)) {
			// A malformed target throws URISyntaxException.
			URI uri = new URI(targetUri);
			if (!uri.isAbsolute()) {
				String contextUrl = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl();
				if (subURL) {
					int quesIndex = targetUri.indexOf("?");
					int lastSlashIndex = targetUri.lastIndexOf("/");
					// Example: for "a/b/page?x=c/d", the '?' at 8 comes before the last slash at
					// 12. Only the path is trimmed, giving "page?x=c/d" instead of "d".
					if (quesIndex >= 0 && lastSlashIndex >= 0 && quesIndex < lastSlashIndex) {
						targetUri = getContentAfterLastSlash(targetUri.substring(0, quesIndex)) + targetUri.substring(quesIndex);
					} else if (targetUri.contains("/")) {
						targetUri = targetUri.substring(targetUri.lastIndexOf("/") + 1);
					}
				}
				// The context URL is prepended as is, and no separator is added.
				targetUri = contextUrl + targetUri;
			}
    	}
    	if (log.isTraceEnabled()) {
    		log.trace("ResponseWrapper. sendRedirect to: " + targetUri);
    	}
    	response.sendRedirect(targetUri);
    }
    /**
     * Get substring subsequent to last slash if has slash.
     * @param temp temp string
     * @return substring subsequent to last slash 
     */
    private static String getContentAfterLastSlash(String temp) {
		if (temp.contains("/")) {
			temp = temp.substring(temp.lastIndexOf("/") + 1);
		}
		return temp;
	}
}
