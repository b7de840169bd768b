/*
 * Writes a plain-text reply to a request to clear account caches. Only callers that pass the web
 * service host and system admin check are served. When the Insuite account manager has Alice
 * enabled, a cache clear is fired and the reply gives the wait in seconds; otherwise, or on any
 * exception, an NG message is written instead.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.insuite.AliceCacheCleanChecker;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ClearAccountCacheAction extends Action {
	private static Log log = LogFactory
			.getLog(ClearAccountCacheAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping,
			ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) {
		// Denied requests throw before anything is written.
		if (!DumpDefaultSettingsAction.isWebServiceHostAndSystemAdmin(request)) {
			throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
		}

		String message = null;
		try {
			// Any exception here, including a failed cast, becomes the generic NG message, and its
			// detail is not logged.
			InsuiteAccountManager iam = ((HibikiApplicationImpl) Application
					.getHibikiApplication()).findInsuiteAccountManager();
			if (iam.isAliceEnabled()) {
				// The clear is not done here: the reply promises it will start within one check
				// interval.
				iam.fireCacheClear();
				// Integer division truncates: an interval of 4500 ms is reported as 4 seconds.
				long checkInterval = AliceCacheCleanChecker
						.getCheckIntervalMills()
						/ 1000;
				message = String
						.format(
								"OK. Clear account and list cache will be started within %d seconds.",
								checkInterval);
			} else {
				message = "NG. Clear account cache is only available for enable-alice=true.";
			}
		} catch (Exception e) {
			message = "NG. Clear account cache failed";
		}
		response.setContentType("text/plain");
		// no-cache keeps clients from reusing an earlier status reply.
		response.setHeader("Cache-Control", "no-cache");
		try {
			PrintWriter writer = response.getWriter();
			writer.print(message);
			writer.flush();
		} catch (IOException e) {
		}
		log.info("HBKClearAccountCache.do has been called.");
		// The reply is already written to the response, so no forward is returned.
		return null;
	}
}
