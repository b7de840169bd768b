/*
 * Times each request through the rest of the chain, and once the request has finished or thrown,
 * logs it if it was slow. A slow request is logged at warn level against a warning limit; when
 * trace logging is on, every request is logged. Only servlet paths ending in .do or .hbx, equal to
 * /dwr, or under /api/ or /rest/ are logged. Each line carries the remote address, plus the
 * account and session IDs when both exist. When profile logging is on, slow requests also dump the
 * profiles stored in request attributes, and logProfileInfo applies the same limit to a profile
 * from outside this filter.
 */
package jp.co.fenritia.insuite.system.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimeKeeperFilter implements Filter {
    private static final Log log = LogFactory.getLog(TimeKeeperFilter.class);
    /**
     * Stays null until loaded from the settings, and is then shared by all requests through this
     * filter instance.
     */
    private Integer warningLimit = null;

    public void init(FilterConfig filterConfig) throws ServletException {
// do nothing
}

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {

        HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper((HttpServletRequest) request);

        // This is wall-clock time, so if the clock changes during a request the measured duration
        // is skewed.
        long start = System.currentTimeMillis();
        try {
            chain.doFilter(request, response);
        } finally {
            long end = System.currentTimeMillis();
            long time = end - start;
            // load the warning limit from the system settings, but only once a request account is available
            int _warningLimit = 30*1000;
            if (warningLimit == null) {
                // The setting is loaded only once a request account exists; requests without one
                // keep the 30 second default and leave the field null for a later try.
                if (SessionValidator.getRequestAccount() != null) {
                    try {
                        // The loaded value applies from the next request on, because this request
                        // still compares against the default.
                        warningLimit = getWarningLimitTime();
                    } catch (Exception e) {
                        log.error("failed to get setting hibiki.time-keeper.warning-limit", e);
                        warningLimit = _warningLimit;
                    }
                }
            } else {
                _warningLimit = warningLimit;
            }
            // Slow requests always reach the path check; with trace on, fast requests do too and
            // are logged at trace level.
            if ((time > _warningLimit)  || log.isTraceEnabled()) {
                String uri = ((HttpServletRequest) wrapper).getServletPath();

                // E.g. "/foo.do" and "/api/users" qualify, but "/img/a.png" does not, so it is
                // never logged.
                if (uri != null && (uri.endsWith(".do") ||  uri.endsWith(".hbx") || uri.equals("/dwr") || uri.startsWith("/api/") || uri.startsWith("/rest/"))) {
                    // try getting account and session ID
                    Session session = SessionValidator.getSession((HttpServletRequest) wrapper);
                    Account account = SessionValidator.getAccount((HttpServletRequest) wrapper);
                    String remoteAddr = request.getRemoteAddr();
                    StringBuilder buf = new StringBuilder(100);
                    buf.append(uri);
                    String path = ((HttpServletRequest) wrapper).getPathInfo();
                    if (path != null) {
                        buf.append(path);
                    }
                    buf.append(" ");
                    buf.append(time);
                    buf.append("[ms]");
                    if (remoteAddr != null) {
                        buf.append(", remoteAddr='");
                        buf.append(remoteAddr);
                        buf.append("'");
                    }
                    if (session != null && account != null) {
                        buf.append(", accountId='");
                        buf.append(account.getId());
                        buf.append("', sessionId='");
                        buf.append(session.getSessionId());
                        buf.append("'");
                    }
                    if (time > _warningLimit) {
                        log.warn(String.format("Request took a long time: %d ms", time));
                        log.warn(buf.toString());
                        // The profile setting is read only for slow requests, and the Velocity
                        // profile is dumped only when a Struts profile is present.
                        DAProf prof = isProfileLogEnabled() ? (DAProf)((HttpServletRequest) wrapper).getAttribute("StrutsDAProf") : null;
                        if (prof != null) {
                            StringBuilder sb = new StringBuilder(1000);
                            sb.append("\n");
                            prof.dump(sb, 5);

                            prof = (DAProf)((HttpServletRequest) wrapper).getAttribute("VelocityDAProf");
                            if (prof != null) {
                                sb.append("\n");
                                prof.dump(sb, 5);
                            }
                            log.warn(sb.toString());
                        }
                    } else {
                        log.trace(buf.toString());
                    }
                }
            }
        }
    }

    private static boolean isProfileLogEnabled() {
        Configuration config = Application.getHibikiApplication().getSystemDefault();
        return config.defaultBoolean("hibiki.profile-log.enabled", false);
    }

    /**
     * Reads the setting on every call, giving 30000 ms when it is absent.
     */
    private static int getWarningLimitTime() {
        Configuration config = Application.getHibikiApplication().getSystemDefault();
        return config.defaultInt("hibiki.time-keeper.warning-limit", 30*1000);
    }

    /**
     * Logs the profile at warn only when profile logging is on, its start time is not 0, and at
     * least the warning limit has passed since that start; with the default limit, a profile
     * started 31 s ago is logged and one started 10 s ago is not.
     */
    public static void logProfileInfo(DAProf prof) {
        if (! isProfileLogEnabled()) {
            return;
        }

        if (prof.getStartTime() == 0L) {
            return;
        }

        if (System.currentTimeMillis() - prof.getStartTime() < getWarningLimitTime()) {
            return;
        }

        StringBuilder sb = new StringBuilder(1000);
        sb.append("\n");
        prof.dump(sb, 5);
        log.warn(sb.toString());
    }

    public void destroy() {
// do nothing
}

}
