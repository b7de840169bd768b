/*
 * Forwards every request to a delegate: the first HttpServlet class, among the extensions
 * registered under this class's name, that loads, instantiates and initializes without error.
 * Extensions are tried in the order returned. A class that is not an HttpServlet, or that throws,
 * is logged and skipped. With no delegate, requests only log a warning and the response is left
 * untouched. destroy() passes to the delegate before the servlet's own cleanup.
 */
package jp.co.fenritia.insuite.system;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HibikiWSServlet extends HttpServlet {

	private static final long serialVersionUID = 2L;

	private HttpServlet delegate;

	private Log log = LogFactory.getLog(getClass());

	@Override
	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {

		if (delegate != null) {
			delegate.service(req, res);
		} else {
			log.warn("HibikiWSServlet has been disabled because there is no implementation to delegate to");
		}
	}

	@Override
	public void destroy() {
		if (delegate != null) {
			delegate.destroy();
		}
		super.destroy();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		for (ExtensionProperty e : ExtensionPoints.getExtensionPoints().getExtensions(HibikiWSServlet.class.getName())) {
			try {
				Class<?> ec = Class.forName(e.getValue());
				if (!HttpServlet.class.isAssignableFrom(ec)) {
					log.error("invalid class " + ec.getName() + " for HibikiWSServlet, need an HttpServlet");
					continue;
				}
				HttpServlet delegate = (HttpServlet) ec.newInstance();
				delegate.init(config);
				// The field is set only after delegate init succeeds, so a delegate whose init
				// fails is never used.
				this.delegate = delegate;
				return;
			} catch (Exception ex) {
				log.error("ignored extension " + e.getValue() + " provided by " + e.getContributor(), ex);
			}
		}
	}
}
