/*
 * Builds a local Session for a request that carries either an Itsukushima cookie or a token
 * liaison, using an external liaison endpoint reached over HTTP. For a token liaison, getSession
 * delegates to SessionTokenManager. Otherwise it splits the cookie into mid and sid, sends a
 * random challenge to the liaison CGI, and parses the redirect query into LiaisonInfo. It then
 * checks the returned hash against the account's valid Itsukushima sessions before creating or
 * reusing a session. On success the cookie name is left in a request attribute, which
 * setPendingCookieToResponse reads later to write the cookie.
 */
package jp.co.fenritia.insuite.common.session;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.ItsukushimaLiaisonAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaConfig;
import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaSession;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaConfig;
import jp.co.fenritia.insuite.system.utils.Base64;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class InsuiteSSO {
    private static Log log = LogFactory.getLog(InsuiteSSO.class);

    /** レスポンスにセットするCookie名を保持するリクエスト属性名 */
    public static final String PENDING_HIBIKI_COOKIE_NAME = "PENDING_HIBIKI_COOKIE";

    /**
     * Read once in the static block and shared by every call; it may be null, which isInsuiteSSO
     * treats as SSO switched off.
     */
    private static final ItsukushimaConfig conf;

    static {
        conf = Application.getHibikiApplication().getConfigurations().getItsukushimaConfig();
    }

    public static boolean isInsuiteSSO() {
        return (conf != null && conf.isUseInsuiteSSO());
    }

    /**
     * False whenever SSO is off. Otherwise true if an Itsukushima cookie is present or the request
     * includes a token liaison, which are the two paths getSession handles.
     */
    public boolean canDoInsuiteSSO(HttpServletRequest request) {
        if (isInsuiteSSO()) {
            return ItsukushimaLiaisonAction.getItsukushimaCookie(request) != null || SessionValidator.includeTokenLiaison(request);
        }
        return false;
    }

    /**
     * Parses a query such as lang=ja&msg=a:5:b into LiaisonInfo. If msg is present it is split on
     * ':'. Three parts give string, int, string; four parts add a fourth string; any other count
     * returns null. Without msg, only lang, timezone, menu and style are used. A pair without '=',
     * a repeated key or a non-numeric middle part throws IllegalArgumentException or its subclass
     * NumberFormatException, and both end as null.
     */
    private static LiaisonInfo parseLiaisonQuery(String query) {

        try {
            // The transformed map is a view, so each value is URL-decoded when get is called; keys
            // are not decoded. Decoding errors therefore also surface inside this try.
            Map<String,String> map = Maps.transformValues(Splitter.on('&').withKeyValueSeparator('=').split(query), new Function<String, String>() {
                public String apply(String input) {
                    try {
                        return URLDecoder.decode(input, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a required charset in Java, so this branch just returns the raw
                        // value.
                        return input;
                    }
                }
            });

            if (map.get("msg") != null) {
                String[] tok = map.get("msg").split(":");
                if (tok.length == 3) {
                    return new LiaisonInfo(map.get("lang"), map.get("timezone"), map.get("menu"), map.get("style"), tok[0], Integer.valueOf(tok[1]), tok[2]);
                } else if (tok.length == 4) {
                    return new LiaisonInfo(map.get("lang"), map.get("timezone"), map.get("menu"), map.get("style"), tok[0], Integer.valueOf(tok[1]), tok[2], tok[3]);
                } else{
                    return null;
                }
            } else {
                return new LiaisonInfo(map.get("lang"), map.get("timezone"), map.get("menu"), map.get("style"));
            }
        } catch (IllegalArgumentException e) {
            log.info("Invalid liaison query", e);
            return null;
        }

    }

    /**
     * When reuse is enabled, reuses the account's existing standard session; otherwise, or if none
     * exists, creates a new one. The setting is hibiki.session.reuse, falling back to
     * system.session.reuse, default true. Returns null only when creation also yields null. The
     * request argument is not read.
     */
    private Session createHibikiSession(HttpServletRequest request, Account owner, LiaisonInfo info) throws Exception {

        Configuration config = Application.getHibikiApplication().getSystemDefault();

        Session session = null;
        Boolean reuse = config.getBoolean("hibiki.session.reuse", config.getBoolean("system.session.reuse", Boolean.TRUE));
        if (reuse) {
            session = Session.getExistingStandardSession(owner.getId());
            if (session != null) {
                // Both dates are set to the same instant, so a reused session carries fresh
                // timestamps.
                session.setRegDate(new Date());
                session.setUpdDate(session.getRegDate());
            }
        }

        if (session == null) {
            session = Session.createNewSession(owner);
        }

        if (session == null) {
            return null;
        }
        // For these type or status values only a warning is logged; the session is still
        // configured and returned.
        if (owner.getType() == 7 || owner.getStatus() == 9) {
            log.warn(owner.getName() + " logged on, use " + session.getBaseDirectory() + " as session directory, account cache may be out of sync.");
        }
        // Locale and timezone are applied only when the liaison supplied them, while style is
        // copied as is.
        Locale locale = info.getLocale();
        if (locale != null) {
            session.setLocale(locale);
        }
        TimeZone tz = info.getTimeZone();
        if (tz != null) {
            session.setTimeZone(tz);
        }
        session.setStyle(info.getStyle());

        session.updateDatabase();

        // Lifetime comes from hibiki.session.life-time, else system.session.life-time, else 43200,
        // which is half the 86400 used for API sessions.
        Integer lifeTime = config.getInteger("hibiki.session.life-time",
                config.getInteger("system.session.life-time", Integer.valueOf(43200)));
        session.setLifetime(lifeTime);
        session.updateDatabase();

        return session;
    }

    /**
     * Unlike createHibikiSession, this never reuses a session and ignores the request. It starts
     * from SessionValidator.createDefaultSession and sets a fixed lifetime.
     */
    public static Session createHibikiAPISession(HttpServletRequest request, Account account, LiaisonInfo info) throws Exception {

        Session session = SessionValidator.createDefaultSession(account);
        Locale locale = info.getLocale();
        if (locale != null) {
            session.setLocale(locale);
        }
        TimeZone tz = info.getTimeZone();
        if (tz != null) {
            session.setTimeZone(tz);
        }
        session.setStyle(info.getStyle());
        session.updateDatabase();
        // API用セッション24時間
        session.setLifetime(86400);
        session.updateDatabase();

        return session;
    }

    /**
     * Calls the liaison CGI, forwarding the Itsukushima cookie and the challenge, and reads the
     * answer from the Location header of a 302. Redirects are disabled so that the header reaches
     * this code instead of being followed. Any other status, or a Location without '?', gives
     * null.
     */
    private LiaisonInfo fetchLiaisonInfo(ItsukushimaConfig conf, HttpServletRequest request, String itsukushimaCookie, String challenge) throws HttpException, IOException {
        // The base is the SSO base URL if it is not blank, else the general base URL. Parameters
        // n, c and l carry the fixed id 99999, the challenge and this app's liaison.do address,
        // each URL-encoded.
        String liaisonUrl = StringUtil.defaultIfBlank(conf.getInsuiteSSOBaseUrl(), conf.getBaseUrl()) + conf.getSessionLiaisonCGI();
        int liaisonId = 99999;
        String liaisonPath = conf.getBaseUrl() + request.getContextPath() + "/liaison.do";
        try {
            liaisonUrl += String.format("?n=%d&c=%s&l=%s", liaisonId, URLEncoder.encode(challenge, "UTF-8"), URLEncoder.encode(liaisonPath, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            liaisonUrl += String.format("?n=%d&c=%s&l=%s", liaisonId, challenge, liaisonPath);
        }

        HttpGet get = new HttpGet(liaisonUrl);
        // The caller's cookie value is sent under the configured cookie name.
        get.setHeader("Cookie", conf.getCookieName() + "=" + itsukushimaCookie);
        RequestConfig requestConfig = RequestConfig.custom()
                .setRedirectsEnabled(false)
                .build();
        try(CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig).build();
                CloseableHttpResponse response = httpClient.execute(get);) {
            if (response.getStatusLine().getStatusCode() == 302) {
                Header locationHeader = response.getFirstHeader("Location");
                if (locationHeader != null && StringUtils.contains(locationHeader.getValue(), "?")) {
                    String parameters = StringUtils.substringAfter(locationHeader.getValue(), "?");
                    return parseLiaisonQuery(parameters);
                }
            }
            return null;
        } catch (IOException e) {
            log.info("failure get insuite session liaison=" + liaisonUrl);
            // Logged with the URL and rethrown; getSession wraps it in SessionException.
            throw e;
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * Token variant of fetchLiaisonInfo. The Authorization header goes out as t, and the same 302
     * rule yields parsed LiaisonInfo or null. Here an IOException is wrapped in SessionException
     * rather than rethrown.
     */
    public static LiaisonInfo fetchTokenLiaisonInfo(HttpServletRequest request, String challenge) throws SessionException {
        int liaisonId = 99999;
        String liaisonUrl = getTokenLiaisonURL(request, liaisonId, challenge);
        // 認証トークン(t)はログに出さない
        String maskedUrl = StringUtils.substringBefore(liaisonUrl, "&t=");
        if (log.isTraceEnabled()) {
            log.trace("Begin Token Certification:" + maskedUrl);
        }
        HttpGet get = new HttpGet(liaisonUrl);
        RequestConfig requestConfig = RequestConfig.custom()
                .setRedirectsEnabled(false)
                .build();
        try(CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig).build();
                CloseableHttpResponse response = httpClient.execute(get);) {
            if (response.getStatusLine().getStatusCode() == 302) {
                Header locationHeader = response.getFirstHeader("Location");
                if (locationHeader != null && StringUtils.contains(locationHeader.getValue(), "?")) {
                    String parameters = StringUtils.substringAfter(locationHeader.getValue(), "?");
                    if (log.isTraceEnabled()) {
                        log.trace("Token Certification Result: OK Info: " + parameters);
                    }
                    return parseLiaisonQuery(parameters);
                }
            }
            return null;
        } catch (IOException e) {
            String errmsg = String.format("Failed get INSUITE TokenInfo, liaison=%s", maskedUrl);
            log.info(errmsg, e);
            throw new SessionException(errmsg, e);
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * True if any valid Itsukushima session of account mid has this sid and Base64(MD5(challenge +
     * sid)) equals hash. Trailing '=' padding is stripped on both sides and the hash is trimmed.
     * An empty hash, a failed lookup or a digest error gives false.
     */
    private boolean existsItsukushimaSession(final int mid, final String sid, final String challenge, final String hash){
        if (StringUtils.isEmpty(hash)) {
            return false;
        }
        try {
            Set<ItsukushimaSession> itsukushimaSessions = ItsukushimaSession.getValidSessions(mid);
            return CollectionUtils.exists(itsukushimaSessions, new Predicate() {
                public boolean evaluate(Object object) {
                    ItsukushimaSession iSession = (ItsukushimaSession) object;

                    if(!iSession.getSid().equals(sid)){
                        return false;
                    }

                    try {
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        md.reset();
                        String src = challenge + sid;
                        // The bytes use the platform default charset.
                        md.update(src.getBytes());
                        String check = Base64.encodeBase64(md.digest());
                        return StringUtils.stripEnd(check, "=").equals(StringUtils.stripEnd(hash.trim(), "="));
                    } catch (NoSuchAlgorithmException e) {
                        return false;
                    } catch (UnsupportedEncodingException e) {
                        return false;
                    } catch (IOException e) {
                        return false;
                    } catch (MessagingException e) {
                        return false;
                    }
                }
            });
        } catch (Exception e) {
            log.warn("Failed to get Itsukushima Session", e);
            return false;
        }
    }

    /**
     * Splits "mid.sid" at the first dot, for example "12.ab.c" gives ["12", "ab.c"]. Returns null
     * for empty input, a missing dot, a non-integer mid or a blank sid.
     */
    private String[] splitItsukushimaCookie(String itsukushimaCookie) {
        String separator = ".";
        if (StringUtils.isEmpty(itsukushimaCookie) || ! StringUtils.contains(itsukushimaCookie, separator)) {
            return null;
        }

        String[] res = new String[2]; // mid, sid
        String midStr = StringUtils.substringBefore(itsukushimaCookie, separator);
        String sid = StringUtils.substringAfter(itsukushimaCookie, separator);

        try {
            // Parsed only to check it; the string is stored, and getSession parses it again.
            Integer.parseInt(midStr);
            res[0] = midStr;
        } catch (NumberFormatException nfe) {
            return null;
        }
        if (null == sid || "".equals(sid.trim())) {
            return null;
        }
        res[1] = sid;
        return res;
    }

    /**
     * A token liaison is checked first and wins over any Itsukushima cookie. In both paths the
     * cookie name is recorded in PENDING_HIBIKI_COOKIE_NAME only when a session is returned, so
     * setPendingCookieToResponse writes a cookie only for sessions produced here.
     */
    Session getSession(HttpServletRequest request, String cookieName) throws SessionException {
        if (SessionValidator.includeTokenLiaison(request)) {// TOKEN認証の場合
            Session session = SessionTokenManager.getTokenBasedSession(request);
            if (session != null) {
                request.setAttribute(PENDING_HIBIKI_COOKIE_NAME, cookieName);
            }
            return session;
        }
        // ItsukushimaからのSSO
        String itsukushimaCookie = ItsukushimaLiaisonAction.getItsukushimaCookie(request);
        String[] splitedCookie = splitItsukushimaCookie(itsukushimaCookie);
        if (splitedCookie == null) {
            log.info("Invalid Itsukushima Cookie = " + itsukushimaCookie);
            return null;
        }
        int mid = Integer.parseInt(splitedCookie[0]);
        String sid = splitedCookie[1];

        // A new 8-character challenge per call. The same value is sent to the liaison and used in
        // the hash check, so the two must line up.
        String challenge = StringUtil.getRandomString(8);
        log.info(String.format("Enter InsuiteSSO %s: accountId=%d", StringUtils.substringAfterLast(request.getRequestURI(), "/"), mid));
        LiaisonInfo info;
        try {
            info = fetchLiaisonInfo(conf, request, itsukushimaCookie, challenge);
        } catch (HttpException e) {
            throw new SessionException("Failure get INSUITE Session info", e);
        } catch (IOException e) {
            throw new SessionException("Failure get INSUITE Session info", e);
        }
        // Null covers a non-302 reply, a Location without a query, and unparsable liaison data.
        if (info == null) {
            return null;
        }
        // A session is built only if the liaison's hash matches a valid stored session with this
        // sid under this challenge.
        if (existsItsukushimaSession(mid, sid, challenge, info.getHash())) {
            try {
                Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(mid);
                Session session = createHibikiSession(request, account, info);
                if (log.isInfoEnabled()) {
                    log.info("InsuiteSSO created session=" + session + ", URI=" + StringUtils.substringAfterLast(request.getRequestURI(), "/"));
                }
                session.setAttribute("itsukushimaCookie", itsukushimaCookie);
                request.setAttribute(PENDING_HIBIKI_COOKIE_NAME, cookieName);
                return session;
            } catch (Exception e) {
                // Any failure in account lookup or session setup is reported as SessionException.
                throw new SessionException(e);
            }
        } else {
            log.info("invalid itusukushima cookie for accountId=" + mid + ", no matching session in database");
            return null;
        }
    }

    /**
     * Writes the session cookie only if getSession marked this request. The log prints the session
     * id followed by -*** instead of the key.
     */
    public static void setPendingCookieToResponse(Session session, HttpServletRequest request, HttpServletResponse response) {

        String cookieName = (String) request.getAttribute(PENDING_HIBIKI_COOKIE_NAME);
        if (cookieName != null) {
            Application.getHibikiApplication().getSessionManager().setCookie(session, request, response);
            // セッションキーはログに出さない
            log.info(String.format("Set-Cookie: %s=%s-***; Path=%s/ <== %s",
                    new Object[] { cookieName, session.getSessionId(), request.getContextPath(), StringUtils.substringAfterLast(request.getRequestURI(), "/") }));

        }
    }

    /**
     * Builds the token liaison URL from the OAuth base and the context URL, with n, c, l and then
     * t. Because t is last, fetchTokenLiaisonInfo can mask it by cutting at &t=.
     */
    public static String getTokenLiaisonURL(HttpServletRequest request, int liaisonId, String challenge) {
        String liaisonUrl = ChiwawaConfig.getOAuthBaseUrl() + "/hbk_session_liaison";
        String liaisonPath = ChiwawaConfig.getSmartdbContextUrl() + "/TokenLiaison.do";

        String authorization = request.getHeader("Authorization");
        try {
            liaisonUrl += String.format("?n=%d&c=%s&l=%s&t=%s", liaisonId, URLEncoder.encode(challenge, "UTF-8"), URLEncoder.encode(liaisonPath, "UTF-8"),
                    URLEncoder.encode(authorization, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            liaisonUrl += String.format("?n=%d&c=%s&l=%s&t=%s", liaisonId, challenge, liaisonPath, authorization);
        }
        return liaisonUrl;
    }

}
