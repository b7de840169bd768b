package jp.co.fenritia.insuite.common.session;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.conf.SystemConfig;
import jp.co.fenritia.insuite.system.utils.Base64;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.upload.MultipartRequestWrapper;

/**
 * A class that verifies the session cookie and saves the session, its owner
 * and the request into thread-local values.
 */
public class SessionValidator {

  /**
   * Shared by every SessionValidator call; the class is never instantiated and holds no
   * per-instance state.
   */
  private static Log log = LogFactory.getLog(SessionValidator.class);

  public static final String ATTR_APPLICATION = "hibikiApplication";
  public static final String ATTR_ACCOUNT = "hibikiAccount";
  public static final String ATTR_SESSION = "hibikiSession";
  public static final String ATTR_ACCOUNT_MANAGER = "hibikiAccountManager";
  
  // Token認証のヘッダ
  public static final String BEARER_TOKEN_HEADER = "Bearer";

  /**
   * Saves instances of HttpServletRequest per session (thread).
   */
  public static final ThreadLocal<HttpServletRequest> requestContext =
    new ThreadLocal<HttpServletRequest>();

  /**
   * Saves instances of Session per request, possibly null.
   */
  public static final ThreadLocal<Session> requestSession =
    new ThreadLocal<Session>();

  /**
   * Saves instances of Account per request, possibly null.
   */
  public static final ThreadLocal<Account> requestAccount =
    new ThreadLocal<Account>();

  /**
   * Saves instances of Date per request.
   */
  public static final ThreadLocal<Date> requestDate =
    new ThreadLocal<Date>();
  
  /**
   * Saves instances of Locale when requesting from outside the http session.
   * ex. API/idev
   */
  public static final ThreadLocal<Locale> apiLocale =
    new ThreadLocal<Locale>();
  
  /**
   * Saves instances of TimeZone when requesting from outside the http session.
   * ex. API/idev
   */
  public static final ThreadLocal<TimeZone> apiTimeZone =
    new ThreadLocal<TimeZone>();        
  

  /**
   * Copies the specified session and account into the ThreadLocal values of
   * the current thread.
   */
  public static void copyThreadLocalValues(Session session, Account owner) {
    setRequestSession(session);
    setRequestAccount(owner);
  }

  /**
   * @return Returns an instance of HttpServletRequest per session (thread).
   */
  public static HttpServletRequest getRequestContext() {
    return requestContext.get();
  }

  /**
   * @param context Sets an instance of HttpServletRequest.
   */
  public static void setRequestContext(HttpServletRequest context) {
    requestContext.set(context);
  }

  /**
   * @return Returns an instance of Session per request (thread)
   * or <code>null</code> if the request is anonymous.
   */
  public static Session getRequestSession() {
    return requestSession.get();
  }

  /**
   * @param session Sets an instance of Session per request.
   */
  public static void setRequestSession(Session session) {
    requestSession.set(session);
  }
  
  /**
   * @return Returns an instance of Locale per request (thread).
   */
  public static Locale getRequestLocale() {

    // Lookup order is session, then apiLocale (only when there is no session), then the request
    // account, then the system default.
    Session session = getRequestSession();
    if (session != null) {
      return session.getLocale();
    }else {
    	//セッション外からのアクセスのとき
    	if(apiLocale.get() != null){
    		return(apiLocale.get());
    	}
    }

    // Reached only when there is no session and no apiLocale is set.
    Account account = getRequestAccount();
    if (account != null) {
      return account.getLocale();
    }

    HibikiApplication app = Application.getHibikiApplication();
    return app.getSystemLocale();
  }
  
  /**
   * @return Returns an instance of TimeZone per request (thread).
   */
  public static TimeZone getRequestTimeZone() {
	  
	  // Unlike getRequestLocale, there is no account step: without a session or apiTimeZone the
	  // system time zone is returned.
	  Session session = getRequestSession();

	  if (session != null) {
		  return session.getTimeZone();
	  }else {
		  //セッション外からのアクセスのとき
		  if(apiTimeZone.get() != null){
			  return(apiTimeZone.get());
		  }
	  }

	  HibikiApplication app = Application.getHibikiApplication();
	  return app.getSystemTimeZone();
  }  

  /**
   * @return Returns an instance of Account per request (thread).
   */
  public static Account getRequestAccount() {
    return requestAccount.get();
  }

  /**
   * @param owner Sets an instance of Account per request.
   */
  public static void setRequestAccount(Account owner) {
    requestAccount.set(owner);
  }
  
  /**
   * @return Returns an instance of Date per request (thread).
   */
  public static Date getRequestDate() {
    return requestDate.get();
  }

  /**
   * @param date Sets an instance of Date per request.
   */
  public static void setRequestDate(Date date) {
    requestDate.set(date);
  }
  
  /**
   * Return a session object associated with the current HTTP request.
   * @param request HTTP request
   * @return Returns an instance of Session associated with the request
   * or <code>null</code> if not authentiated.
   */
  public static Session getSession(HttpServletRequest request) {

    if (request == null) {
      return null;
    }

    return (Session) request.getAttribute(ATTR_SESSION);
  }

  /**
   * Return an owner object associated with the current HTTP request.
   * @param request HTTP request
   * @return Returns an instance of Account associated with the request
   * or <code>null</code> if not authentiated.
   */
  public static Account getAccount(HttpServletRequest request) {

    if (request == null) {
      return null;
    }

    return (Account) request.getAttribute(ATTR_ACCOUNT);
  }

  /**
   * Verifies the Hibiki cookie in the HTTP request and returns its session.
   * @param request HTTP request of the current request
   * @return Returns an instance of Session,
   * or <code>null</code> if a session could not be established.
   * @throws SessionException if the cookie verification fails with error
   * code 3 or 5.
   */
  public static Session verifySession(HttpServletRequest request)
                                       throws SessionException, SQLException {

    Session session = null;

    // If there is an associated session, return it immediately.
    session = getRequestSession();
    // Whatever an earlier call stored on this thread is returned as is, without checking the
    // cookie again.
    if (session != null) {
      return session;
    }

    /*
     * Otherwise, verify the hibiki cookie and save the session.
     */

    HibikiApplication app = Application.getHibikiApplication();
    SessionManager sessionman = app.getSessionManager();
    try {
      session = sessionman.verifyCookie(request);
    } catch (SessionException e) {
      // Error codes 5 and 3 are thrown out; for any other error code the
      // session stays null and Insuite SSO may be tried at the next step.
      if (e.getErrorCode() == 5 || e.getErrorCode() == 3) {
        throw e;
      }
    }

    // If the Hibiki cookie does not exist, try to establish Insuite SSO session.
    if (session == null && InsuiteSSO.isInsuiteSSO()) {
      session = sessionman.getInsuiteSSOSession(request);
    }

    // Set the attribute variables of the request.
    setGlobalAttributes(request, session);
    return session;
  }

  /**
   * @param request HTTP request of the current request
   * @return Returns an instance of Session,
   * or <code>null</code> if a session could not be established.
   * @throws Exception
   */
  public static Session verifyBasicAuth(HttpServletRequest request)
                      throws Exception {

    Session session = null;

    AccountManager amgr =
      Application.getHibikiApplication().getAccountManager();

    String authinfo = request.getHeader("Authorization");
    if (authinfo != null) {
      String[] uinfo = decodeAuthorizationHeader(authinfo);
      if (uinfo != null) {
        Account owner = amgr.verifyPassword(uinfo[0], uinfo[1]);
        // Only accounts with status 0 get a session.
        if (owner == null || 0 != owner.getStatus()) {
          // Sleep for 100 ms.
          Thread.sleep(100);

        } else {
          // An existing standard session of the owner is reused before a new one is created.
          session = Session.getExistingStandardSession(owner.getId());
          if (session == null) {
            session = createDefaultSession(owner);
          }
        }
      }
    }

    // Set the attribute variables of the request.
    setGlobalAttributes(request, session);
    return session;
  }

  public static Session createDefaultSession(Account owner) throws Exception {
    return Session.createNewSession(owner, null);
  }

  /** Decodes Basic Authentication header.
   * @param authinfo Basic Auth header
   * @return Specified user name and password. Otherwise, <code>null</code>
   */
  private static String[] decodeAuthorizationHeader(String authinfo) {
    try {
      // Skips the 6-character "Basic " scheme prefix. A shorter header throws here, and the catch
      // below returns null.
      String encStr = authinfo.substring(6);
      String dec = new String(Base64.decodeBase64(encStr));
      if (dec == null) {
        return null;
      } else {
        // Splits at the first colon only, so a password may contain colons: "alice:a:b" gives
        // {"alice", "a:b"}. Without a colon, indexOf gives -1, substring throws, and null is
        // returned.
        int pos = dec.indexOf(":");
        String[] uinfo = {dec.substring(0, pos), dec.substring(pos + 1)};
        return uinfo;
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return null;
    }
  }

  /**
   * Sets the attribute variables of the specified request.
   * Also save the request and the context in the ThreadLocal variable.
   * @param request HTTP requestt
   * @param session Session
   * @throws SQLException
   */
  public static void setGlobalAttributes(HttpServletRequest request,
                                         Session session) throws SQLException {

    // Set session variables.
    HibikiApplication app = Application.getHibikiApplication();
    AccountManager amgr = app.getAccountManager();
    // These two attributes are set on every request, with or without a session.
    request.setAttribute(ATTR_APPLICATION, app);
    request.setAttribute(ATTR_ACCOUNT_MANAGER, amgr);
    

    // Save into ThreadLocal variable.
    Date now = new Date();
    if (session != null) {
      // Clears the session's own thread values before the thread is bound to it again.
      session.clearThreadLocalValues();
      Account owner = amgr.getAccountInstance(session.getOwner());
      request.setAttribute(ATTR_SESSION, session);
      request.setAttribute(ATTR_ACCOUNT, owner);

      // Binds the request, session, account and date together; the else branch unbinds all of
      // them.
      setRequestContext(request);
      setRequestSession(session);
      setRequestAccount(owner);
      
      setRequestDate(now);
    } else {
      clearThreadLocalValues();
    }
    // Set request variables.
    request.setAttribute("contextUrl", getContextUrl());
    request.setAttribute("Id", "$Id");
    request.setAttribute("HeadURL", "$HeadURL");
    request.setAttribute("LastChangedBy", "$LastChangedBy");
    request.setAttribute("LastChangedDate", "$LastChangedDate");
    request.setAttribute("LastChangedRevision", "$LastChangedRevision");
    request.setAttribute("now", now);
  }

  /**
   * Returns null when there is no system configuration.
   */
  private static String getContextUrl() {
    HibikiApplication app = Application.getHibikiApplication();
    SystemConfig systemConfig = app.getConfigurations().getSystemConfig();
    if (systemConfig == null) {
      return null;
    }
    return systemConfig.getContextUrl();
  }

  /**
   * Unsets the HttpServletRequest and Session that are attached to the thread.
   */
  public static void clearThreadLocalValues() {

    Session session = getRequestSession();
    if (session != null) {
      // Waits for the session's background threads before the session is unbound from the thread.
      session.joinBackgroundThreads();
    }

    // apiLocale and apiTimeZone are not reset here; only setApiLocale and setApiTimeZone change
    // them.
    setRequestContext(null);
    setRequestSession(null);
    setRequestAccount(null);
    setRequestDate(null);
  }

  /**
   * Starts the liaison servlet for the specified URL.
   * @param request HTTP request of the current request
   * @return Name of the forward for requests without a session
   */
  public static String startLiaison(HttpServletRequest request) {
    // Unwraps the multipart wrapper so that the method, headers and URI come from the underlying
    // request.
    if (request instanceof MultipartRequestWrapper) {
      request = ((MultipartRequestWrapper) request).getRequest();
    }

    String contextUrl = getContextUrl();
    String urlStr;
    // A POST cannot be replayed from a URL, so the page that sent it (the Referer) is the return
    // target.
    if ("POST".equals(request.getMethod()) &&
        request.getHeader("Referer") != null) {
      /*
       * For  Request that POST but original url is useless.
       * For example, timeline save, ajax, upload and so on.
       */
      urlStr = request.getHeader("Referer");
    } else {
      urlStr = request.getRequestURI();
      // A contextUrl starting with "@hibiki.xml" is not used as a prefix.
      if (StringUtils.isNotEmpty(contextUrl)
          && !contextUrl.startsWith("@hibiki.xml")) {
        // The leading "<contextPath>/" of the URI is replaced: "/ctx/a/b" with contextUrl "P"
        // becomes "Pa/b".
        String prefix = request.getContextPath() + "/";
        if (urlStr.startsWith(prefix)) {
          urlStr = contextUrl + urlStr.substring(prefix.length());
        }
      }
      StringBuilder orgUrl = new StringBuilder(urlStr);
      String query = request.getQueryString();
      if (query != null) {
        orgUrl.append("?");
        orgUrl.append(query);
      }
      urlStr = orgUrl.toString();
    }

    // Set liaison servlet dest variable.
    request.setAttribute("originalUrl", urlStr);

    if (log.isInfoEnabled()) {
      log.info("starting liaison for url " + urlStr);
    }

    // Always the same forward name; the target URL travels in the "originalUrl" attribute.
    return "noSession";
  }
  
  /**
   * セッション以外の経路で呼ばれた場合に使用します。
   * @param locale
   */
  public static void setApiLocale(Locale locale){
	  apiLocale.set(locale);
  }

  /**
   * セッション以外の経路で呼ばれた場合に使用します。
   * @param timezone
   */
  public static void setApiTimeZone(TimeZone timezone){
	  apiTimeZone.set(timezone);
  }  
  
  /**
   * リクエストのHeaderにAuthorizationの値を取得しBearerで始まるか判定します。 
   * @param request HTTP requestt
   * @return BearerヘッダがあればTrueを返します。
   */
  public static boolean includeTokenLiaison(HttpServletRequest request) {

    String authorizationHeader = request.getHeader("Authorization");
    if(authorizationHeader != null){
      if(log.isTraceEnabled()) {
        log.trace("Judge includeTokenLiaison. authorizationHeader is present.");
      }
      
      // Case-sensitive prefix test with no space required, so "Bearerxyz" also counts.
      return authorizationHeader.startsWith(BEARER_TOKEN_HEADER);
    }
    return false;
  }

}
