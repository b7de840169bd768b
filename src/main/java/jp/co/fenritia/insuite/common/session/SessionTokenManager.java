/*
 * Resolves a Session from a Bearer token in the Authorization header, using table
 * TBL_HBK_SESSION_TOKEN to map each token to a session id with registration, update and expiry
 * dates. getTokenBasedSession loads the token row. When the row is missing or expired, or its
 * session no longer loads or has expired, it validates the request through the SSO liaison with a
 * fresh challenge and creates a new API session for the returned account. Whenever anything
 * changed, refreshToken inserts or updates the row with the current session id and a new expiry
 * from getExpDate. A request without a Bearer header loads no row, so it always goes through
 * liaison validation.
 */
package jp.co.fenritia.insuite.common.session;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanHandler;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * token を用いた insuite 経由のセッション生成
 *
 */
public class SessionTokenManager {

    private static final Log log = LogFactory.getLog(SessionTokenManager.class);
    
    /**
     * Header 'Bearer abc ' gives abc, a header of just Bearer gives an empty string, and a missing
     * or other header gives null.
     */
    private static String getBearer(HttpServletRequest request) {
        
        String header = request.getHeader("Authorization");
        
        if (header != null && header.startsWith("Bearer")) {
            return StringUtils.trimToEmpty(StringUtils.substringAfter(header, "Bearer"));
        }
        
        return null;
    }

    /**
     * insuiteとのライバゾン認証トークンを用いたセッションの管理オブジェクト
     * セッションがない場合にはセッションを作り、セッション情報のトークンの存在周期を
     * もとに期間を延長する。
     * insuite との認証トークンがない場合、insuite からの情報取得に失敗した場合には
     * null 扱い。
     * 
     * @param request
     *               Bearer トークンが入ったリクエスト。
     * @return 認証済みセッション
     * @throws SessionException   セッション生成に失敗した場合
     */
    public static Session getTokenBasedSession(HttpServletRequest request) throws SessionException {

        Date now = new Date();
        LiaisonInfo info = null;
        SessionToken token;
        try {
            token = loadToken(getBearer(request));
        }
        catch (SQLException ex) {
            throw new SessionException("DB access failed on loading session token", ex);
        }

        boolean refreshToken = false;
        
        // A missing or expired row must pass the liaison check first; an existing row's dates are
        // extended in memory here, and refreshToken later writes them.
        if (token == null || token.isExpired()) {
            info = fetchValidLiaisonInfo(request);
            if (info == null) {
                return null;
            }
            
            if (token != null) {
                token.setUpdDate(now);
                token.setExpDate(getExpDate(now));
            }
            refreshToken = true;
        }

        try {
            Session session = null;
            // セッションを取得できるならそちらを使う
            if (token != null) {
                // Even an unexpired token is used only if its session still loads.
                session = Session.loadSession(token.getSessionId());
            }
            
            // An expired session is deleted and replaced, which also forces the token row to be
            // rewritten with the new session id.
            if (session != null && session.getExpDate().before(now)) {
                session.delete();
                if (log.isInfoEnabled()) {
                    log.info("deleted expired session=" + session + ", URI=" + StringUtils.substringAfterLast(request.getRequestURI(), "/"));
                }
                session = null;
                refreshToken = true;
            }

            if (session == null) {
                // Liaison info is fetched here only when it was not fetched above, so each call
                // makes at most one liaison request.
                if (info == null) {
                    info = fetchValidLiaisonInfo(request);
                    if (info == null) {
                        return null;
                    }
                }
                // The session's account is looked up by the mid value of the liaison info.
                Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(info.getMid());
                session = InsuiteSSO.createHibikiAPISession(request, account, info);
                if (log.isInfoEnabled()) {
                    log.info("created session=" + session + ", URI=" + StringUtils.substringAfterLast(request.getRequestURI(), "/"));
                }
                refreshToken = true;
            }
            
            if (refreshToken) {
                // The bearer is read again because, when token is null, refreshToken needs it to
                // create the row.
                refreshToken(token, session, getBearer(request));
            }
            
            return session;
        }
        catch (Exception ex) {
            // Any failure in this block, including SQL errors from deleting the session or writing
            // the row, is wrapped in a SessionException.
            throw new SessionException(ex);
        }
    }
    
    private static LiaisonInfo fetchValidLiaisonInfo(HttpServletRequest request) throws SessionException {
        // Each call uses a new random 8-character challenge, and the info is accepted only if
        // isValid confirms that same challenge.
        String challenge = StringUtil.getRandomString(8);
        LiaisonInfo info = InsuiteSSO.fetchTokenLiaisonInfo(request, challenge);
        if (info != null && info.isValid(challenge)) {
            return info;
        }
        log.info("Invalid Token");
        return null;
    }
    
    public static SessionToken loadToken(String bearer) throws SQLException {
        // No bearer means no query and a null token.
        if (bearer == null) {
            return null;
        }
        
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
        String sql = "select TOKEN,SESSION_ID,REG_DATE,UPD_DATE,EXP_DATE from TBL_HBK_SESSION_TOKEN where TOKEN=?";
        // Maps the row whose TOKEN equals the bearer onto a SessionToken bean.
        return q.query(sql, new ImprovedBeanHandler<>(SessionToken.class), bearer);
    }
    
    private static void insertToken(DatabaseSession db, SessionToken token) throws SQLException {
        String sql = "insert into TBL_HBK_SESSION_TOKEN (TOKEN,SESSION_ID,REG_DATE,UPD_DATE,EXP_DATE)"
                    + " values (?,?,?,?,?)";
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        // Dates pass through DateUtil.serializeDate in the column order of the insert statement.
        q.update(sql, token.getToken(), token.getSessionId(), 
                        DateUtil.serializeDate(token.getRegDate()),
                        DateUtil.serializeDate(token.getUpdDate()),
                        DateUtil.serializeDate(token.getExpDate()));
    }
    
    /**
     * TOKEN is the key, and REG_DATE keeps its original value.
     */
    private static void updateToken(DatabaseSession db, SessionToken token) throws SQLException {
        String sql = "update TBL_HBK_SESSION_TOKEN set SESSION_ID=?,UPD_DATE=?,EXP_DATE=?"
                    + " where TOKEN=?";
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        q.update(sql, token.getSessionId(), 
                        DateUtil.serializeDate(token.getUpdDate()),
                        DateUtil.serializeDate(token.getExpDate()),
                        token.getToken());
    }
    
    private static void refreshToken(SessionToken token, Session session, String bearer) throws SQLException {
        Date now = new Date();
        // The write runs on one DatabaseSession closed by try-with-resources; a null token means
        // no row exists yet, so a new one is inserted for the bearer.
        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            if (token == null) {
                token = new SessionToken();
                token.setToken(bearer);
                token.setRegDate(now);
                token.setUpdDate(now);
                token.setExpDate(getExpDate(now));
                token.setSessionId(session.getSessionId());
                insertToken(db, token);
            }
            else {
                token.setUpdDate(now);
                token.setExpDate(getExpDate(now));
                token.setSessionId(session.getSessionId());
                updateToken(db, token);
            }
        }
    }
    
    private static Date getExpDate(Date now) {
        // The setting is a number with an optional d, h or m suffix in either case: 30m adds 30
        // minutes, 2d two days, and a bare 3 adds 3 days. An unknown suffix or an empty value
        // falls back to 24 hours.
        String duration = Application.getHibikiApplication().getSystemDefault()
                .defaultString("hibiki.oauth.token.expiration", "24h");
        int unit = 0;
        int value = 0;
        if (StringUtils.isNotEmpty(duration)) {
            char unitChar = duration.charAt(duration.length() - 1);
            if ("dhmDHM".indexOf(unitChar) >= 0) {
                switch (unitChar) {
                case 'd':
                case 'D':
                    unit = Calendar.DATE;
                    break;
                case 'h':
                case 'H':
                    unit = Calendar.HOUR_OF_DAY;
                    break;
                case 'm':
                case 'M':
                    unit = Calendar.MINUTE;
                    break;
                }
                value = Integer.valueOf(duration.substring(0, duration.length() - 1));
            }
            else if (Character.isDigit(unitChar)) {
                unit = Calendar.DATE;
                value = Integer.valueOf(duration);
            }
            else {
                log.info("Bad format of setting hibiki.oauth.token.expiration in default.xml, use default.");
                unit = Calendar.HOUR_OF_DAY;
                value = 24;
            }
        }
        else {
            unit = Calendar.HOUR_OF_DAY;
            value = 24;
        }
        // The amount is added on a GMT calendar, so 24h from 10:00 GMT gives 10:00 GMT the next
        // day.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(now);
        cal.add(unit, value);
        return cal.getTime();
    }
}
