/*
 * Front servlet for plugin URLs. It verifies the session, picks the plugin action that claims the
 * request, and forwards every request to /PluginHandler.do. Errors of type ActionErrorException
 * from session verification do not stop the request; they are stored in the
 * pluginActionErrorException attribute for the handler. The matching action and its plugin are
 * passed on in the pluginAction and pluginObject request attributes, and HbxTool reads the latter.
 */
package jp.co.fenritia.insuite.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HibikiPluginActionServlet extends HttpServlet {
    private static final long serialVersionUID = -836092423426506765L;

    private static Log log = LogFactory.getLog(HibikiPluginActionServlet.class);

    protected void service(HttpServletRequest request,
                           HttpServletResponse response)
        throws ServletException, IOException {
        if (log.isTraceEnabled()) {
            log.trace("HibikiPluginAction#service for '" + request.getRequestURI() + "'");
        }

        // An ActionErrorException is recorded rather than thrown, so the forward below still
        // happens; any other failure is logged as fatal and replaced by a generic
        // ActionErrorException, which ends the request.
        try {
            SessionValidator.verifySession(request);
        } catch (ActionErrorException e) {
            request.setAttribute("pluginActionErrorException", e);
        } catch (Exception e) {
            log.fatal("error trying to verify session", e);
            throw new ActionErrorException("error.message.exception",
                                           "HBK");
        }

        ServletContext context = getServletContext();

        try {
            HibikiPluginManager pluginManager = Application.getHibikiApplication().getPluginManager();
            // Iterates over a new ArrayList built from the manager's collection rather than the
            // collection itself.
            List<HibikiPlugin> pluginList = new ArrayList<HibikiPlugin>(pluginManager.getLoadedPlugins());

            HibikiPlugin plugin = null;
            HibikiPluginAction pluginAction = null;

            // First match wins: plugins are tried in the collection's order and actions in list
            // order, and the outer break stops at the first plugin whose action matched.
            for (Iterator<HibikiPlugin> pluginIterator = pluginList.iterator(); pluginIterator.hasNext();) {
                plugin = pluginIterator.next();
                for (HibikiPluginAction action : plugin.getActionList()) {
                    if (action.matchURI(request)) {
                        pluginAction = action;
                        break;
                    }
                }
                if (pluginAction != null) {
                    break;
                }
            }

            // When nothing matched, plugin still refers to the last plugin tried, so it is
            // published only together with a found action.
            if (pluginAction != null) {
                request.setAttribute("pluginObject", plugin);
                request.setAttribute("pluginAction", pluginAction);
            } else {
                // A miss is only logged; the request is still forwarded without either plugin
                // attribute.
                log.error("HibikiPlugin script not found for '" +
                              request.getRequestURI() + "'");
            }
        } catch (HibikiPluginException e) {
            // Lookup failures from the manager or from getActionList are rethrown as
            // ServletException.
            throw new ServletException(e);
        }

        RequestDispatcher rd = context.getRequestDispatcher("/PluginHandler.do");
        rd.forward(request, response);
    }
}
