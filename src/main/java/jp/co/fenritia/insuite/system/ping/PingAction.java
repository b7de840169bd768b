/*
 * Serves the health-check endpoint as a Struts action. A request that is not API-authorized and
 * not from a system administrator gets 403. Otherwise every registered PingResponder is run and
 * one plain-text line "OK message" or "NG message" is printed for each. A final "All Checks" line
 * is OK only if all of them passed. The action returns null, so Struts forwards nowhere and the
 * printed text is the whole response.
 */
package jp.co.fenritia.insuite.system.ping;

import java.io.PrintWriter;
import java.util.ConcurrentModificationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.system.filters.ApiAccessFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PingAction extends Action {

	@Override
	public ActionForward execute(
			final ActionMapping mapping,
			final ActionForm _actionForm,
			final HttpServletRequest request,
			final HttpServletResponse response
	) throws Exception {

	    /*
         * APIへのアクセスが許可された要求、又はシステム管理者からの要求以外は拒否する
         */
        if (!ApiAccessFilter.canAccessAPIorSystemAdminPage(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            // Returning null after sendError keeps Struts from rendering anything further.
            return null;
        }
        final Log log = LogFactory.getLog(PingAction.class);

		final PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		boolean allChecks = true;

		try {
			// The registry is a plain shared list, so a register or unregister made during this
			// loop fails it with ConcurrentModificationException, which is handled below.
			for (final PingResponder r : PingResponder.registry) {
				final Pong p = r.safeCheck();
				// One NG turns the summary NG, but the loop goes on so that every responder still
				// gets its own line.
				allChecks &= p.isOkay();
				out.print(p.isOkay() ? "OK " : "NG ");
				// A null message, as from Pong(boolean), prints as an empty string, leaving just
				// "OK " on the line.
				out.println(StringUtils.defaultString(p.getMessage()));
			}
		} catch (final ConcurrentModificationException e) {
			// サーバー起動時又は停止時に発生する可能性あり
			log.info("server startup or shutdown?", e);
			// An interrupted run counts as failed, so the summary line says NG even if every line
			// printed so far said OK.
			allChecks = false;
		}

		out.print(allChecks ? "OK " : "NG ");
		out.println("All Checks");

		return null;
	}
}
