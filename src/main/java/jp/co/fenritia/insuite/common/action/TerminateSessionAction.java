/*
 * Logs the user out by taking the session from the request cookie, then deletes the cookie whether
 * or not a session was found. A valid session is deleted and "success" is returned. Otherwise the
 * error.logout.invalidSession message is saved and "error" is returned.
 */
package jp.co.fenritia.insuite.common.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionManager;
import jp.co.fenritia.insuite.system.Application;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TerminateSessionAction extends Action {

	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		SessionManager sessionManager = Application.getHibikiApplication().getSessionManager();
		
		Session session = sessionManager.verifyCookie(request);
		sessionManager.deleteCookie(response);
		
		if (session != null) {
			setLocale(request, session.getLocale());
			session.delete();
			return mapping.findForward("success");
		} else {
			// With no session, the message locale comes from the request instead of from the
			// session.
			setLocale(request, request.getLocale());
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.logout.invalidSession")); 
			saveErrors(request, errors);
			
			return mapping.findForward("error");
		}
	}

}
