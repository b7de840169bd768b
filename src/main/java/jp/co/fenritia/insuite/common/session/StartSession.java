package jp.co.fenritia.insuite.common.session;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session creator.
 */
public class StartSession {

  private static Log log = LogFactory.getLog(StartSession.class);

  /* Deprecated configurations. */
  private static final String DEPRECATED_CONF_SESSION_LIFETIME = "system.session.life-time";
  private static final String DEPRECATED_CONF_REUSE_SESSION = "system.session.reuse";
  /** Configuration name of session life-time. */
  public static final String CONF_SESSION_LIFETIME = "hibiki.session.life-time";

  /** Configuration name of session reuse. */
  public static final String CONF_REUSE_SESSION = "hibiki.session.reuse";

  /**
   * Single shared instance; the class keeps no mutable state.
   */
  private static StartSession singleton = new StartSession();

  private StartSession() {
  }

  public static StartSession getInstance() {
    return singleton;
  }

  /**
   * Creates a new standard WCS session, or reuses an existing one. Set the
   * session ID and owner to the cookie in the HTTP response. Returns
   * <b>null</b> if no session could be created.
   *
   * @param request HTTP request of the current request
   * @param response HTTP response of the current request
   * @param owner Account bean
   * @return Returns an instance of Session.
   * @throws Exception
   */
  public Session createStandardSession(HttpServletRequest request,
          HttpServletResponse response, Account owner) throws Exception {

    Configuration conf = Application.getHibikiApplication().getSystemDefault();
    Session newSession = null;
    // The hibiki.* key wins. Without it the deprecated key is read, and reuse defaults to true.
    Boolean reuseSession =
            conf.getBoolean(CONF_REUSE_SESSION, (Boolean) null);
    if (reuseSession == null) {
      reuseSession =
              conf.getBoolean(DEPRECATED_CONF_REUSE_SESSION, Boolean.TRUE);
    }
    if (reuseSession.booleanValue()) {
      newSession = Session.getExistingStandardSession(owner.getId());
      if (newSession != null) {
        // A reused session gets fresh registration and update dates, so it counts as newly
        // started.
        newSession.setRegDate(new Date());
        newSession.setUpdDate(newSession.getRegDate());
      }
    }
    if (newSession == null) {
      newSession = Session.createNewSession(owner);
    }

    if (newSession == null) {
      return null;
    }

    // Type 7 and status 9 only cause this warning; the session is still created.
    if (owner.getType() == 7
            || owner.getStatus() == 9) {
      log.warn(owner.getName() + " logged on, use "
              + newSession.getBaseDirectory()
              + " as session directory, account cache may be out of sync.");
    }
    newSession.setLocale(owner.getLocale());
    newSession.setTimeZone(owner.getTimeZone());
    newSession.setStyle(2);
    // Same lookup as for reuse: the new key, then the deprecated key, then the default 43200.
    Integer lifeTime =
            conf.getInteger(CONF_SESSION_LIFETIME, (Integer) null);
    if (lifeTime == null) {
      lifeTime =
              conf.getInteger(DEPRECATED_CONF_SESSION_LIFETIME,
                      Integer.valueOf(43200));
    }
    newSession.setLifetime(lifeTime);
    // The session is written to the database before its cookie is issued.
    newSession.updateDatabase();

    SessionManager sessionman =
            Application.getHibikiApplication().getSessionManager();
    sessionman.setCookie(newSession, request, response);
    return newSession;
  }
}
