/*
 * A servlet that does nothing but lifecycle work: on init it calls webApplicationInitialized on
 * each WebApplicationListener from ExtensionPoints and keeps the ones that succeed, and on destroy
 * it calls webApplicationDestroyed on those. Requests are ignored.
 */
package jp.co.fenritia.insuite.system;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * servlet which notifies the registered WebApplicationListener extensions
 * at webapplication start and shutdown
 */
public class TheLastServlet implements Servlet {
	/**
	 * Logs under the WebApplicationListener category.
	 */
	private static final Log log = LogFactory.getLog(WebApplicationListener.class);
	private List<WebApplicationListener> listeners;
	private ServletConfig config;

	public void init(ServletConfig servletConfig)throws ServletException {
			config = servletConfig;
			listeners = new ArrayList<WebApplicationListener>();
			for (WebApplicationListener l : ExtensionPoints.getExtensionPoints()
					.getInstances(WebApplicationListener.class, null)) {
				try {
					l.webApplicationInitialized(servletConfig.getServletContext());
					// Added only after initialization succeeds, so a listener that failed to start
					// is not notified at shutdown.
					listeners.add(l);
				} catch (Exception e) {
					log.fatal("failed to initialize WebApplicationListener " + l,
							e);
				}
			}
	}

	public void destroy() {
		for (WebApplicationListener l : listeners) {
			try {
				// A failing listener is logged and does not stop the others.
				l.webApplicationDestroyed(getServletConfig().getServletContext());
			} catch (Exception e) {
				log.warn("failed to destroy ServletContextListener " + l, e);
			}
		}
	}

	public ServletConfig getServletConfig() {
		return config;
	}

	public String getServletInfo() {
		return null;
	}

	public void service(ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
	}
}
