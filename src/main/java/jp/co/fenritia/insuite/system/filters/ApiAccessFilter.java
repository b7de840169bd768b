package jp.co.fenritia.insuite.system.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;

/**
 * ApiAccessFilter.
 *
 * Rejects requests that may not access the API or system administration pages with 403.
 */
public class ApiAccessFilter implements Filter {
    /**
     * Built on the first check that the web-service host test does not pass, then kept for the
     * life of the class. Later changes to the setting are not seen.
     */
    private static Whitelist whitelist;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        // Rejected requests get a 403 and never reach the rest of the chain.
        if (!canAccessAPIorSystemAdminPage(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        chain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }

    /**
     * check if the given request uri is permitted to access. block user API accessers.
     * @param request the requested page.
     * @return true if the given request uri is permitted to access.
     */
    public static boolean canAccessAPIorSystemAdminPage(HttpServletRequest request) {
        // web-service hosts can use API. check the web-service host first.
        if (Application.getHibikiApplication().getConfigurations().getSystemConfig().isWebServiceHost(request)) {
            return true;
        }

        // whitelist URL can use API.
        synchronized (ApiAccessFilter.class) {
            // The null check runs under the class lock, so concurrent first requests build the
            // list only once.
            if (whitelist == null) { // on the fly load
                whitelist = new Whitelist(false);
                try {
                    // The setting is split on whitespace, and the empty default gives no entries.
                    // Wildcards are not allowed here, so a "*" throws; entries added before it
                    // stay and loading is not retried.
                    whitelist.add(StringUtils.split(Application.getHibikiApplication().getSystemDefault().getString("system.web-service-hosts.whitelist", "")));
                } catch (Exception e) {
                    LogFactory.getLog(ApiAccessFilter.class).error("failed to load the whitelist when checking access to" + request.getRequestURI() + " from " + request.getRemoteHost() + ", will use an empty whitelist now");
                }
            }
            if (whitelist.contains(request)) {
                return true;
            }
        }

        // if the account is system administrator, it can access API.
        // try verify the session. if the session exists, set account to request attribute.
        try {
            // verifySession must run first, because getRequestAccount reads the account it stores
            // for the request.
            SessionValidator.verifySession(request);
            Account account = SessionValidator.getRequestAccount();
            if (account != null && account.isSystemAdministrator()) {
                return true;
            }
        } catch (Exception e) {
            // A failed session check denies access instead of letting the exception through.
            LogFactory.getLog(ApiAccessFilter.class).info("failed to check the session for " + request.getRequestURI() + " from " + request.getRemoteHost());
        }

        LogFactory.getLog(ApiAccessFilter.class).warn("forbidden access to " + request.getRequestURI() + " from " + request.getRemoteHost());
        return false;
    }
}
