/*
 * Ties a stored Session to the browser through a cookie whose value is the numeric session id, a
 * hyphen and the session key, for example 42-abc. setCookie writes that value. verifyCookie and
 * the two FromHibikiCookie methods read it back through getHibikiCookie, split it at the first
 * hyphen and load the session by id. They accept it only when the stored key matches and the
 * expiry date has not passed. verifyCookie and getReusableSessionFromHibikiCookie also drop the
 * session when its stored itsukushimaCookie attribute differs from the request's value.
 * verifyCookie then runs the CSRF token check, whose whitelist is built once and cached in
 * csrfWhitelist, and loadOrCreateDefaultSession combines the lookups and issues the cookie when a
 * session is found.
 */
package jp.co.fenritia.insuite.common.session;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.ItsukushimaLiaisonAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.filters.Whitelist;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	セッションの管理を行う
 */
public class SessionManager {

	private static Log log = LogFactory.getLog(SessionManager.class);
    /**
     * Used by setCookieName whenever the given name is null, including when called from the
     * constructor.
     */
    private static final String DEFAULT_COOKIE_NAME = "HIBIKI";
    
    /**
     * リクエスト変数として Cookie を設定した場合にそのキーとする文字列。
     */
    public static final String HIBIKI_SET_COOKIE = "HIBIKI_SET_COOKIE";
    
    /**
     * セッションIDを渡すための Cookie 名 
     */
    private String cookieName;
    
    /**
     * セッション用データベースファイルのディレクトリ
     */
    private String dataDirectory;
    
    /**
     * CSRF 対策のトークンのチェックを行わない URI のホワイトリスト。
     * 空白区切りの URI のリストで設定する。
     * <code>*</code>の場合はすべての URI がチェック対象外である。
     */
    private Whitelist csrfWhitelist;

    /**
     * セッションIDを保存したクッキーをレスポンスヘッダに加える
     * @param session セッションオブジェクト
     * @param request リクエスト
     * @param response レスポンス
     */
    public void setCookie(Session session, HttpServletRequest request,
    						HttpServletResponse response) {
        
        // Every reader splits this value at the first hyphen, so the id part is a plain integer
        // while the key after it may itself contain hyphens.
        Cookie cookie = new Cookie(cookieName, 
        				String.valueOf(session.getSessionId()) 
        				+ "-"
        				+ session.getSessionKey());
        /* XSS:スクリプトからクッキーを参照できない属性などを設定する */
        cookie.setHttpOnly(Application.getHibikiApplication().getSystemDefault()
                                      .defaultBoolean("system.cookie.httpOnly", true));
        // Secure defaults to whether this request arrived over a secure channel unless
        // system.cookie.secure is configured, while HttpOnly defaults to true.
        cookie.setSecure(Application.getHibikiApplication().getSystemDefault()
                                    .defaultBoolean("system.cookie.secure", request.isSecure()));
        // Scoped to the web application's context path plus a slash, e.g. /app/ for context /app.
        cookie.setPath(request.getContextPath() + "/");
        
        response.addCookie(cookie);
        
        // The issued cookie is also stored as a request attribute under HIBIKI_SET_COOKIE, so code
        // later in the same request can read the value just sent.
        request.setAttribute(HIBIKI_SET_COOKIE, cookie);
    }
    
    /**
     * セッション保存用のクッキーを削除する
     */
    public void deleteCookie(HttpServletResponse response) {
        
        // Overwrites the cookie with an empty value at path /; an empty value has no hyphen, so
        // the readers in this class find no session and return null for it.
        Cookie cookie = new Cookie(cookieName, "");
        cookie.setPath("/");
        
        response.addCookie(cookie);
    }
    
    /**
     * セッションを検証する。
     * このメソッドのセッションの読み出し時にはセッションの認証は行わない。
     * 
     * @param request リクエスト情報
     * @return データベースから読み出してCookieのセッションキーを比較してマッチすれば
     *         セッションを返す、そうでなければ null。
     * @throws SessionException ユーザーの認証時に例外が発生した場合、
     *                          or セッションの有効期限が切れている場合
     */
    public Session verifyCookie(HttpServletRequest request) throws SessionException {

        Session session = null;
        String cookie = getHibikiCookie(request);
    	
    	// A missing cookie is an error with code 1, whereas a malformed or unmatched cookie yields
    	// null, so callers can tell the two apart.
    	if (cookie == null) {
    	    log.info(cookieName + " is not found on the request's Cookie");
    	    throw new SessionException(
    	    		cookieName + " is not found on the request's Cookie", 
    	    		1);
    	}
		
		if (log.isTraceEnabled()) {
		    log.info("verifyCookie. + " + cookieName);
		}
										// フォーマットが違う場合は null
		int minus = cookie.indexOf('-');
		// Without a hyphen, session stays null and control falls through to the null return below.
		if (minus != -1) {
			int id;
			try {
				// Cookie 42-abc gives id 42 and key abc; a non-numeric id such as x-abc returns
				// null instead of throwing.
				id = Integer.parseInt(cookie.substring(0, minus));
			} catch (NumberFormatException e) {
				return null;
			}
			String key = cookie.substring(minus + 1);
            try {
                session = Session.loadSession(id);
                // A session found by id but holding a different key is treated as not found, not
                // as an error.
                if (session != null && !session.getSessionKey().equals(key)) {
                    // セッションID は正しいが、セッションキーが一致しない場合
                    log.warn("invalid existing session for cookie key " + key + ": "
                             + session);
                    return null;
                }
            } catch (Exception e) {
            	String msg = "an Exception occured during verifying session";
            	log.error(msg);
                // Any failure while loading, database errors included, becomes a SessionException
                // with code 5.
                throw new SessionException(msg, e, 5);
            }
        }
		
		if (session == null) {
			if (log.isInfoEnabled()) {
			    log.info("Failed to load session, cookie='" 
			    		+ cookie + "', cookieName='" + cookieName + "'");
			}
			return null;
		}
		
		// An expired session is deleted first and then reported with code 2; if the delete itself
		// fails, code 5 is thrown instead.
		Date expDate = session.getExpDate();
		//セッションエラースロー
		if(expDate.before(new Date())) { 
			try {
				session.delete();
            } catch (SQLException e) {
                throw new SessionException("failed to delete expired session", e,
                                           5);
            }
			
			if (log.isInfoEnabled()) {
				log.info("session has been expired: " + session);
			}
			// セッションの有効期限切れ
			throw new SessionException(
					"session has been expired", 2);
		}
		
        // itsukushimaのクッキーが切り替わっていた場合にセッションを切るチェック
        String stored;
        try {
            // A failure reading the attribute counts as no stored value, so the comparison below
            // then passes only when the request also has no such cookie.
            stored = (String)session.getAttribute("itsukushimaCookie");
        }
        catch (Exception ex) {
            log.info("Exception when retrieving itsukushima cookie for session " 
                    + session.getSessionId() + " ,owner = " + session.getOwner(), ex);
            stored = null;
        }
        String itsukushimaCookie = ItsukushimaLiaisonAction.getItsukushimaCookie(request);
        
        // StringUtils.equals treats two nulls as equal; any other mismatch deletes the session and
        // throws code 2, and here a delete failure is only logged.
        if (!StringUtils.equals(stored, itsukushimaCookie)) {
            log.info("Itsukushima session has expired! sessionId=" 
                    + session.getSessionId() + ", owner=" + session.getOwner());
            try {
                session.delete();
            } catch (SQLException ex) {
                log.error("failed to delete broken itsukushima session", ex);
            }
            
            if (log.isInfoEnabled()) {
                log.info("Itsukushima session has been expired: " + session);
            }
            
            // セッションの有効期限切れ
            throw new SessionException(
                    "Itsukushima session has been expired", 2);
        }
		
        if (log.isTraceEnabled()) {
            log.trace("verified session " + session);
        }
        
        // The CSRF check is skipped for requests accepted by SessionValidator.includeTokenLiaison
        // and for owner id 1000001; every other session goes through checkedSessionForCSRFToken,
        // which may throw ActionErrorException.
        return SessionValidator.includeTokenLiaison(request) || session.getOwner() == 1000001 ? 
        		session : checkedSessionForCSRFToken(session, request);
    }
    
    /**
     * 検証対象となるクッキーからセッションIDを取得する
     * @param request 検証対象となるクッキーを含むリクエスト
     * @return クッキーから取り出したセッションID
     */
    private String getHibikiCookie(HttpServletRequest request) {
        String cookie = null;
        
        // Returns the value of the first cookie whose name equals cookieName, or null when the
        // request has no cookies or none match.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
        	for (Cookie cook : cookies) {
        		String name = cook.getName();
        		if (name.equals(cookieName)) {
        			cookie = cook.getValue();
        			break;
        		}
        	}
        }
        return cookie;
    }
    
    /**
     * CSRF対策用のトークンをチェックする。
     * トークンが一致しない場合は ActionErrorException を投げる。
     */
    public Session checkedSessionForCSRFToken(Session session, HttpServletRequest request) {
        
        String servletPath = request.getServletPath();
        
        // Paths under /dwr pass without a token unless they contain /.., so a path such as
        // /dwr/../x is still checked.
        if (servletPath.startsWith("/dwr") && !servletPath.contains("/..")) {
            return session;
        }
        
        try {
            if (isWhitelisted(session, request)) {
                return session;
            }
        }
        catch (Exception ex) {
            // A whitelist failure is only logged and the token check below still runs, so an error
            // here never exempts a request.
            log.fatal("failed to check whitelist for "
                      + request.getServletPath(), ex);
            // 処理を続行
        }
        
        String expectedToken = session.getCSRFToken();
        // The token is accepted anywhere in the raw query string or as the csrfToken parameter;
        // StringUtils.contains returns false for a null query string.
        if (StringUtils.contains(request.getQueryString(), expectedToken)) {
            return session;
        }
        if (expectedToken.equals(request.getParameter("csrfToken"))) {
            return session;
        }
        
        log.info(
           String.format(
             "CSRF token check failed for user %s at %s, referrer: %s",
             session.getOwner(), request.getRequestURI(), 
             StringUtils.defaultString(request.getHeader("Referer"), "(direct link)")));
        
        // Failure is reported as ActionErrorException with message key csrf.tokenError, not as a
        // SessionException.
        throw new ActionErrorException("csrf.tokenError", "HBK");
    }
    
    /**
     * 対象の URI が white list に入っているかのチェックメソッド。
     * 
     * @param session
     *               このセッションの定義するユーザーあるいはロールについて
     *               判定する
     * @param request
     *                リクエスト内容。
     * @return 入っていれば true
     * @throws Exception 何か内部的に例外が発生した。
     */
    private boolean isWhitelisted(Session session, HttpServletRequest request) throws Exception {
        // The whitelist is built on first use and then reused for the life of this manager.
        if (csrfWhitelist == null) {
            String defaultWhitelist = "*";
            List<ExtensionProperty> extensions = ExtensionPoints.getExtensionPoints()
                                                                .getExtensions("csrf.whitelist");
            // Registered csrf.whitelist extensions change the default from * to empty, so with
            // extensions and no hibiki.session.csrf.whitelist setting only extension entries
            // apply; with neither, * exempts every URI.
            if (extensions.size() > 0) {
                defaultWhitelist = "";
            }
            // The capacity is only a size hint of 200 characters plus 500 per extension.
            StringBuilder whitelist = new StringBuilder(200 + 500 * extensions.size());
            whitelist.append(Application.getHibikiApplication().getSystemDefault()
                                         .getString("hibiki.session.csrf.whitelist", defaultWhitelist));
            for (ExtensionProperty ex : extensions) {
                whitelist.append(" ").append(ex.getValue());
            }
            Whitelist w = new Whitelist(true);
            // The combined text is split on whitespace, so each configured or extension value may
            // list several URIs.
            w.add(StringUtils.split(whitelist.toString()));
            csrfWhitelist = w;
        }
        if (csrfWhitelist.allowsEverything()) {
            return true;
        }
        else {
            // Reached only when checking is active; the request attribute and the session flag
            // record that CSRF checking is in force before the URI is matched.
            request.setAttribute("hibikiCSRFEnabled", true);
            session.hibikiCSRFEnabled = true;
            return csrfWhitelist.contains(request);
        }
    }
    
    /**
     * 保存するクッキー名を設定する
     * @param cookieName クッキー名
     */
    public void setCookieName(String cookieName) {

        // A null name falls back to HIBIKI.
        this.cookieName = cookieName != null ? cookieName : DEFAULT_COOKIE_NAME;
    }

    /**
     * セッション用データベースファイルのディレクトリを設定する
     * @param dataDirectory セッション用データベースファイルのディレクトリ
     */
    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    /**
     * セッション用データベースファイルのディレクトリを返す
     * @return セッション用データベースファイルのディレクトリ
     */
    public String getDataDirectory() {
        return dataDirectory;
    }

    /**
     * コンストラクタ
     * @param cookieName クッキー名
     * @param dataDirectory セッション用データベースファイルのディレクトリ
     */
    public SessionManager(String cookieName, String dataDirectory) {
        super();
        // Goes through the setter so that a null cookie name becomes HIBIKI.
        setCookieName(cookieName);
        setDataDirectory(dataDirectory);
    }
    
    /**
     * InSuite SSO によるセッションを取得する。SSO できない場合は null。
     */
    Session getInsuiteSSOSession(HttpServletRequest request) throws SessionException {
        InsuiteSSO sso = new InsuiteSSO();
        // Requests that cannot use SSO return null before any session lookup.
        if (!sso.canDoInsuiteSSO(request)) {
            return null;
        }
        
        Session session;
        session = sso.getSession(request, cookieName);
        boolean isLiaisonLogin = SessionValidator.includeTokenLiaison(request);
        // Liaison-token requests skip the CSRF check; otherwise a non-null SSO session must pass
        // checkedSessionForCSRFToken, which throws on a bad token.
        return isLiaisonLogin ? session 
        	: (session != null ? checkedSessionForCSRFToken(session, request) : null);
    }
    
    /**
     * HIBIKI クッキーのセッションが指定アカウントのもので有効なら、
     * 期間を更新して再利用する。再利用できない場合は null。
     */
    public Session getReusableSessionFromHibikiCookie(HttpServletRequest request,
                                                      Account account)
    throws SQLException, InterruptedException {
        
        Configuration config = Application.getHibikiApplication().getSystemDefault();
        // hibiki.session.reuse takes precedence over system.session.reuse, which in turn defaults
        // to true.
        Boolean reuse = config.defaultBoolean(
                            "hibiki.session.reuse", 
                                config.defaultBoolean("system.session.reuse", Boolean.TRUE));
        if (!reuse) {
            return null;
        }

        // クッキーから取得
        String cookie = getHibikiCookie(request);
        if (cookie == null) {
            return null;
        }
        
        // Cookieからセッション情報を取得
        Session session = null;
        // Same id-key parse as verifyCookie, but every failure, load exceptions included, yields
        // null so the caller can fall back to another session.
        int minus = cookie.indexOf('-');
        if (minus != -1) {
            int id;
            try {
                id = Integer.parseInt(cookie.substring(0, minus));
            } catch (NumberFormatException e) {
                return null;
            }
            String key = cookie.substring(minus + 1);
            try {
                session = Session.loadSession(id);
                if (session != null && !session.getSessionKey().equals(key)) {
                    // セッションID は正しいが、セッションキーが一致しない場合
                    log.warn("invalid existing session for cookie key " + key + ": "
                            + session);
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }
        
        // A session owned by any other account is never reused.
        if (session == null || session.getOwner() != account.getId()) {
            return null;
        }
        
        Date expDate = session.getExpDate();
        // An expired session is deleted, with delete failures only logged, and is not reused.
        if(expDate.before(new Date())) { 
            try {
                session.delete();
            } catch (SQLException | SessionException e) {
                log.warn("failed to delete expired session", e);
            }
            return null;
        }
        
        // itsukushimaのクッキーが切り替わっていた場合にセッションを切るチェック
        String stored;
        try {
            stored = (String)session.getAttribute("itsukushimaCookie");
        }
        catch (Exception ex) {
            log.info("Exception when retrieving itsukushima cookie for session " 
                    + session.getSessionId() + " ,owner = " + session.getOwner(), ex);
            // 安全を優先しセッションを再利用しない
            return null;
        }
        String itsukushimaCookie = ItsukushimaLiaisonAction.getItsukushimaCookie(request);
        
        if (!StringUtils.equals(stored, itsukushimaCookie)) {
            // セッションを再利用しない
            return null;
        }

        // The reused session takes the account's locale and time zone, and its registration and
        // update dates are set to the same new instant.
        session.setLocale(account.getLocale());
        session.setTimeZone(account.getTimeZone());
        session.setRegDate(new Date());
        session.setUpdDate(session.getRegDate());
        
        // 3600 * 12 = 43200 is the fallback when neither hibiki.session.life-time nor
        // system.session.life-time is set.
        int lifeTime = 3600 * 12; 
        // ライフタイムを更新する。
        lifeTime = config.defaultInt("hibiki.session.life-time", 
                config.defaultInt("system.session.life-time", lifeTime));
        session.setLifetime(lifeTime);
        // Persists the new dates and lifetime before the session is returned.
        session.updateDatabase();
        return session;
    }

    /**
     * HIBIKI クッキーから有効なセッションを取得する。なければ null。
     */
    public Session getValidSessionFromHibikiCookie(HttpServletRequest request) {
    	// Same reuse switch and parse as getReusableSessionFromHibikiCookie, but with no owner
    	// check and no itsukushimaCookie comparison, and every failure returns null instead of
    	// throwing.
    	Configuration config = Application.getHibikiApplication().getSystemDefault();
    	Boolean reuse = config.defaultBoolean(
    			"hibiki.session.reuse", 
    			config.defaultBoolean("system.session.reuse", Boolean.TRUE));
    	if (!reuse) {
    		return null;
    	}
    	
    	// クッキーから取得
    	String cookie = getHibikiCookie(request);
    	if (cookie == null) {
    		return null;
    	}
    	
    	// Cookieからセッション情報を取得
    	Session session = null;
    	int minus = cookie.indexOf('-');
    	if (minus != -1) {
    		int id;
    		try {
    			id = Integer.parseInt(cookie.substring(0, minus));
    		} catch (NumberFormatException e) {
    			return null;
    		}
    		String key = cookie.substring(minus + 1);
    		try {
    			session = Session.loadSession(id);
    			if (session != null && !session.getSessionKey().equals(key)) {
    				// セッションID は正しいが、セッションキーが一致しない場合
    				log.warn("invalid existing session for cookie key " + key + ": "
    						+ session);
    				return null;
    			}
    		} catch (Exception e) {
    			return null;
    		}
    	}
    	
    	if (session == null) {
    		return null;
    	}
    	
    	Date expDate = session.getExpDate();
    	if(expDate.before(new Date())) { 
    		try {
    			if (log.isInfoEnabled()) {
    				log.info("session has been expired: " + session);
    			}
    			session.delete();
    		} catch (SQLException | SessionException e) {
    			log.warn("failed to delete expired session, ignored", e);
    		}
    		// An expired session is deleted and null returned; delete failures are logged and
    		// ignored.
    		session = null;
    	}
    	
    	return session;
    }

    /**
     * itsukushima のクッキーからセッションを取得する。
     */
    public Session getSessionFromItsukushimaCookie(HttpServletRequest request) throws SessionException {
        // A new InsuiteSSO is built per call, and unlike getInsuiteSSOSession neither
        // canDoInsuiteSSO nor the CSRF check is applied.
        return new InsuiteSSO().getSession(request, cookieName);
    }
    
    /**
     * itsukushima のクッキーのセッションが指定アカウントのものなら返す。
     */
    public Session getReusableSessionFromItsukushimaCookie(HttpServletRequest request, Account account) throws SessionException {
        Session session = getSessionFromItsukushimaCookie(request);
        // Only the owner id is compared with the account.
        if (session != null && session.getOwner() == account.getId()) {
            return session;
        }
        return null;
    }
    
    /**
     * セッションを再利用または生成し、クッキーとスレッドローカルの値を設定する。
     */
    public Session loadOrCreateDefaultSession(HttpServletRequest request,
                                              Account account, HttpServletResponse response) throws Exception {
        
        // セッションの再利用
        Session session;
        // With an account, the SSO cookie is tried first, then the HIBIKI cookie, and a default
        // session is created only when both give null.
        if (account != null) {
            session = getReusableSessionFromItsukushimaCookie(request, account);
            if (session == null) {
                session = getReusableSessionFromHibikiCookie(request, account);
            }
            if (session == null) {
                // セッションの生成
                session = SessionValidator.createDefaultSession(account);
            }
        } else {
            // Without an account only existing sessions are looked up, and a SessionException from
            // them is swallowed so the request continues with no session.
            try {
                session = getSessionFromItsukushimaCookie(request);
                if (session == null) {
                    session = getValidSessionFromHibikiCookie(request);
                }
            }
            catch (SessionException ex) {
                session = null;
            }
        }
        
        if (session != null) {
            // A found session always gets a fresh cookie and the SessionValidator request values;
            // on the no-account path the account set here is null.
            setCookie(session, request, response);
            SessionValidator.setRequestContext(request);
            SessionValidator.setRequestSession(session);
            SessionValidator.setRequestAccount(account);
            SessionValidator.setRequestDate(new Date());
        } else {
            // With no session, the thread-local values are cleared so nothing from an earlier
            // request on the same thread remains.
            SessionValidator.clearThreadLocalValues();
        }
        
        return session;
    }
}
