// A small stand-in for Seasar2's web start-up, written from this project's callers, because no
// registry serves Seasar2. Declare it as a <listener> in web.xml: it builds the root container
// from the dicon named by the context-param "configPath" (default "app.dicon") before any
// servlet (Struts) starts, and destroys it when the web application stops.
package org.seasar.framework.container.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.S2ContainerFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class S2ContainerListener implements ServletContextListener {

	public static final String CONFIG_PATH_KEY = "configPath";

	public static final String DEFAULT_CONFIG_PATH = "app.dicon";

	private static Log log = LogFactory.getLog(S2ContainerListener.class);

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		String path = context.getInitParameter(CONFIG_PATH_KEY);
		if (path == null || path.trim().length() == 0) {
			path = DEFAULT_CONFIG_PATH;
		}
		log.info("creating S2Container from " + path);
		try {
			S2Container container = S2ContainerFactory.create(path.trim());
			container.setServletContext(context);
			SingletonS2ContainerFactory.setContainer(container);
			container.init();
		} catch (RuntimeException e) {
			log.fatal("failed to create S2Container from " + path, e);
			throw e;
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		if (SingletonS2ContainerFactory.hasContainer()) {
			try {
				SingletonS2ContainerFactory.getContainer().destroy();
			} finally {
				SingletonS2ContainerFactory.setContainer(null);
			}
		}
	}
}
