/*
 * Completes a cross-site login handoff from a msg parameter of the form
 * "liaisonId:accountId:token", where the first two parts must be integers. The token has to
 * validate against the SessionLiaison loaded by the first id, checked against the sid of each
 * valid ItsukushimaSession for the account. On the first match it creates a standard session for
 * that account, applies the optional lang, timezone, menu and style parameters, saves the session,
 * copies a configured cookie into it, and redirects to the path stored in the liaison. Every other
 * case is logged and forwarded to "error".
 */
package jp.co.fenritia.insuite.common.action;

import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaConfig;
import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaSession;
import jp.co.fenritia.insuite.common.itsukushima.SessionLiaison;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.StartSession;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ItsukushimaLiaisonAction extends Action {

	private static Log log = LogFactory.getLog ( ItsukushimaLiaisonAction.class );

	/**
	 * This is the session attribute name under which storeItsukushimaCookie saves the cookie
	 * value.
	 */
	public static final String ITSUKUSHIMA_COOKIE = "itsukushimaCookie";

	public ActionForward execute ( ActionMapping mapping, ActionForm form
			, HttpServletRequest request, HttpServletResponse response )
			throws Exception {

		String msg = request.getParameter("msg");
		String paramLang = request.getParameter("lang");
		String paramTimeZone = request.getParameter("timezone");
		String paramMenu = request.getParameter("menu");
		String paramStyle = request.getParameter("style");

		// verify message
		if ( msg != null ) {
			// split drops trailing empty strings, so "1:2:" yields two tokens and is rejected by
			// the length check.
			String [] tok = msg.split(":");
			if ( tok.length == 3 && isInteger( tok[0] ) && isInteger( tok[1] ) ) {

				// retrieve and verify session
				int mid = Integer.parseInt( tok[1] );
				Set<ItsukushimaSession> sessions = ItsukushimaSession.getValidSessions(mid);
				SessionLiaison liaison = SessionLiaison.load( Integer.parseInt( tok[0] ) );

				for ( ItsukushimaSession is : sessions ) {
					// The first session whose sid validates wins; a null liaison or an empty
					// session set falls through to the error forward.
					if ( liaison != null && liaison.validate( is.getSid(), tok[2] ) ) {

						// Create session
						Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance( mid );
						Session session = StartSession.getInstance().createStandardSession(request, response, account);

						// Save locale to session
						if ( paramLang != null ) {
							if ( "ja".equalsIgnoreCase( paramLang ) ) {
								session.setLocale(Locale.JAPAN);
							} else if ( "en".equalsIgnoreCase( paramLang ) ) {
								session.setLocale(Locale.US);
							} else if ( "zh".equalsIgnoreCase( paramLang ) ) {
								session.setLocale(Locale.CHINA);
							}
						}

						// Save timezone to session
						if ( paramTimeZone != null && paramTimeZone.length() >= 3 ) {
							// "+0900" becomes "GMT+09:00". Java returns the GMT zone for an ID it
							// cannot parse, so a result whose ID is exactly "GMT" is treated as
							// invalid and the session zone is left as it was.
							String tzString = "GMT"+paramTimeZone.substring(0, 3) + ":" + paramTimeZone.substring(3);
							TimeZone tz = TimeZone.getTimeZone(tzString);
							if ( tz != null && !"GMT".equals( tz.getID() ) ) {
								session.setTimeZone(tz);
							}
						}

						// Save style to session
						int style = 0;
						if ( paramMenu != null ) {
							if ( "old".equalsIgnoreCase( paramMenu ) ) {
								style = 0;
							} else if ( "shortcut".equalsIgnoreCase( paramMenu ) ) {
								style = 1;
							} else if ( "aqua".equalsIgnoreCase( paramMenu ) ) {
								style = 2;
							}
						}
						if ( paramStyle != null && "custom_style".equalsIgnoreCase( paramStyle ) ) {
							// Bit 0x10 is set on top of the menu value: menu "aqua" with style
							// "custom_style" stores 0x12, which is 18. An unknown or missing menu
							// leaves the low bits at 0.
							style |= 0x10;
						}
						session.setStyle(style);

						// The locale, time zone and style are set in memory first and then written
						// in a single database update.
						session.updateDatabase();

						// store itsukushima cookie into session
						storeItsukushimaCookie(session, request);

						// go to requested uri
						if ( log.isInfoEnabled() ) {
							log.info("successful liaison, created session " + session );
							log.info("returning to " + liaison.getRequestPath());
						}
						ResponseWrapper.sendAbsoluteRedirect(response, liaison.getRequestPath());
						// Returning null tells Struts the redirect has already been written, so no
						// forward is processed.
						return null;

					}
				}
			}
		}

		// liaison failed, forward error
		log.warn("session liaison error, msg="+msg+"; lang="+paramLang+"; timezone="+paramTimeZone+" ;menu="+paramMenu+" ;style="+paramStyle);
		return mapping.findForward("error");
	}

	/**
	 * A null or non-numeric string returns false, because Integer.parseInt throws
	 * NumberFormatException in both cases.
	 */
	static boolean isInteger ( String s ) {
		try {
			Integer.parseInt( s );
			return true;
		} catch ( NumberFormatException e ) {
			return false;
		}
	}

	public static void storeItsukushimaCookie ( Session session, HttpServletRequest request ) {
		// Nothing is stored when the request has no matching cookie or no configuration exists; a
		// failing setAttribute is logged and not rethrown.
		String _cookie = getItsukushimaCookie(request);
		if ( _cookie != null ) {
			try {
				session.setAttribute(ITSUKUSHIMA_COOKIE, _cookie);
			} catch ( Exception e ) {
				log.error("failed to store ITSUKUSHIMA_COOKIE", e);
			}
			if ( log.isDebugEnabled() ) {
				log.debug("ITSUKUSHIMA_COOKIE stored");
			}
		}
	}

	private static String getItsukushimaCookieName (  ) {
		ItsukushimaConfig itsukushimaConfig = Application.getHibikiApplication().getConfigurations().getItsukushimaConfig();
		if ( itsukushimaConfig == null ) {
			return null;
		}

		String _itsukushimaCookieName =
			itsukushimaConfig.getCookieName();

		if ( _itsukushimaCookieName == null ) {
			// A configuration without a cookie name falls back to this built-in name, while a
			// missing configuration disables the lookup entirely.
			_itsukushimaCookieName = "INSUITE-Enterprise";
		}

		return _itsukushimaCookieName;
	}

	public static String getItsukushimaCookie ( HttpServletRequest request ) {

		Cookie [] _cookies = request.getCookies();
		if ( _cookies != null ) {

			String _itsukushimaCookieName = getItsukushimaCookieName();
			if ( _itsukushimaCookieName == null ) {
				return null;
			}

			for ( Cookie cookie : _cookies ) {
				// The value of the first cookie with the configured name is returned;
				// configuration is read only when the request carries cookies.
				if ( cookie.getName().equals(_itsukushimaCookieName) ) {
					return cookie.getValue();
				}
			}
		}

		return null;

	}

}
