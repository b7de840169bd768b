/*
 * Accepts a session-liaison token, creates a default session for the named account, and redirects
 * back to the path saved with the liaison. The msg parameter must hold four colon-separated parts:
 * the liaison ID, the account ID, and two values checked by the liaison's validate method.
 * Optional parameters set the locale, time zone and menu style. The session is limited to one day,
 * saved, and set as a cookie. Any malformed or failed token leads to a warning and the "error"
 * forward.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.itsukushima.SessionLiaison;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * an action which will perform session liaison and return to the originating
 * page if the authentication / authorisation data match
 */
public class TokenLiaisonAction extends Action {
	
	private static Log log = LogFactory.getLog(TokenLiaisonAction.class);

	public static final String ITSUKUSHIMA_COOKIE = "itsukushimaCookie";
	
	/**
	 * 86400 seconds, applied as the lifetime of each session this action creates.
	 */
	public static final int LIMITED_LIFETIME = 60 * 60 * 24;  // 1 day in seconds
	
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String msg = request.getParameter("msg");
		String paramLang = request.getParameter("lang");
		String paramTimeZone = request.getParameter("timezone");
		String paramMenu = request.getParameter("menu");
		String paramStyle = request.getParameter("style");
		
		if (log.isTraceEnabled()) {
			log.trace(String.format("TokenLiaisonAction, msg:%s, lang:%s, timezone:%s, menu:%s, style:%s", msg, paramLang, paramTimeZone, paramMenu, paramStyle));
		}
		
		if (msg != null) {
			String[] tok = msg.split(":");
			// Both numeric parts are checked with isInteger before parsing, so a message such as
			// "12:345:a:b" passes on to loading liaison 12 for account 345.
			if (tok.length == 4 && ItsukushimaLiaisonAction.isInteger(tok[0]) && ItsukushimaLiaisonAction.isInteger(tok[1])) {
				int mid = Integer.parseInt(tok[1]);
				SessionLiaison liaison = SessionLiaison.load(Integer.parseInt(tok[0]));
				if (liaison != null && liaison.validate(tok[2], tok[3])) {
					Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(mid);
					Session session = SessionValidator.createDefaultSession(account);
					if (log.isTraceEnabled()) {
						log.trace(String.format("TokenLiaisonAction. Created session for user:%s, sessionId:%d", account, session.getSessionId()));
					}
					
					if (paramLang != null) {
						if ("ja".equalsIgnoreCase(paramLang)) {
							session.setLocale(Locale.JAPAN);
						} else if ("en".equalsIgnoreCase(paramLang)) {
							session.setLocale(Locale.US);
						} else if ("zh".equalsIgnoreCase(paramLang)) {
							session.setLocale(Locale.CHINA);
						}
					}
					
					// 既定ではシステムのタイムゾーンを使う
					session.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
					// timezoneの形式は+0900のように指定される
					if (paramTimeZone != null && paramTimeZone.length() >= 3) {
						// A parameter of "+0900" becomes "GMT+09:00", and "-0530" becomes
						// "GMT-05:30".
						String tzString = "GMT" + paramTimeZone.substring(0, 3) + ":" + paramTimeZone.substring(3);
						TimeZone tz = TimeZone.getTimeZone(tzString);
						// TimeZone.getTimeZone returns GMT for an ID it cannot parse, so a GMT
						// result is accepted only when an explicit zero offset was asked for;
						// otherwise the system time zone set above stays in place.
						if (tz != null && (!"GMT".equals(tz.getID()) || tzString.matches("GMT[+-]00:00"))) {
							session.setTimeZone(tz);
						}
					}
					
					int style = 0;
					if (paramMenu != null) {
						if ("old".equalsIgnoreCase(paramMenu)) {
							style = 0;
						} else if ("shortcut".equalsIgnoreCase(paramMenu)) {
							style = 1;
						} else if ("aqua".equalsIgnoreCase(paramMenu)) {
							style = 2;
						}
					}
					
					if (paramStyle != null) {
						if ("custom_style".equalsIgnoreCase(paramStyle)) {
							// The custom_style flag is ORed into bit 0x10 next to the menu value,
							// so menu=aqua with style=custom_style gives 0x12, which is 18.
							style |= 0x10;
						}
					}
					
					session.setStyle(style);
					
					session.setLifetime(LIMITED_LIFETIME);
					session.updateDatabase();
					
					// The cookie is set only after updateDatabase has saved the session, including
					// the lifetime set above.
					Application.getHibikiApplication().getSessionManager().setCookie(session, request, response);
					if (log.isInfoEnabled()) {
						log.info("successful liaison, created session " + session);
						log.info("returning to " + liaison.getRequestPath());
					}
					
					ResponseWrapper.sendAbsoluteRedirect(response, liaison.getRequestPath());
					
					return null;
				}
			}
		}
		
		// Reached by every failure: a missing msg, the wrong number of parts, non-integer IDs, an
		// unknown liaison, or a failed validate call.
		log.warn("session liaison error, msg=" + msg + "; lang=" + paramLang + "; timezone=" + paramTimeZone + " ;menu=" + paramMenu + " ;style=" + paramStyle);
		return mapping.findForward("error");
	}
}
