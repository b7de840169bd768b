/*
 * Provides a process-wide Application singleton looked up from the Seasar2 singleton container,
 * plus static methods that build and destroy that container. theApp caches the first lookup, so
 * later calls skip the container. init, init1 and init2 choose which dicon file initStandalone
 * builds the container from. The deprecated message methods delegate to a HibikiMessageTool
 * created with each instance.
 */
package jp.co.fenritia.insuite.system;

import java.util.Locale;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.struts.util.MessageResources;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.S2ContainerFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class Application {

	private static Application theApp = null;

	private ServletContext servletContext;

	private final HibikiApplication hibiki = null;

	private final HibikiMessageTool messages = new HibikiMessageTool();

	public Application(ServletContext servletContext) throws Exception {
		this.servletContext = servletContext;
	}

	public static HibikiApplication getHibikiApplication() {
		if (theApp != null && theApp.hibiki != null) {
			return theApp.hibiki;
		}
		// Resolves HibikiApplication from the singleton container, so the container must already
		// be set up through init, initStandalone or the surrounding environment.
		return (HibikiApplication) SingletonS2ContainerFactory.getContainer().getComponent(
				HibikiApplication.class);
	}

	public ServletContext getServletContext() {
		return this.servletContext;
	}

	@Deprecated
	public MessageResources getMessageResources() {
		return messages.getMessageResources();
	}

	@Deprecated
	public MessageResources getMessageResources(String resourceBundleName) {
		return messages.getMessageResources(resourceBundleName);
	}

	@Deprecated
	public String getLocalizedMessage(String messageKey, String resourceBundle, Locale locale) {
		return getMessageResources(resourceBundle).getMessage(locale, messageKey);
	}

	@Deprecated
	public String getLocalizedMessage(String messageKey, String resourceBundle, Locale locale, Object arg0) {
		return getMessageResources(resourceBundle).getMessage(locale, messageKey, arg0);
	}

	@Deprecated
	public String getLocalizedMessage(String messageKey, String resourceBundle, Locale locale, Object arg0, Object arg1) {
		return getMessageResources(resourceBundle).getMessage(locale, messageKey, arg0, arg1);
	}

	@Deprecated
	public String getLocalizedMessage(String messageKey, String resourceBundle, Locale locale, Object arg0, Object arg1, Object arg2) {
		return getMessageResources(resourceBundle).getMessage(locale, messageKey, arg0, arg1, arg2);
	}

	@Deprecated
	public String getLocalizedMessage(String messageKey, String resourceBundle, Locale locale, Object arg0, Object arg1, Object arg2, Object arg3) {
		return getMessageResources(resourceBundle).getMessage(locale, messageKey, arg0, arg1, arg2, arg3);
	}

	@Deprecated
	public String getLocalizedMessage(String messageKey, String resourceBundle, Locale locale, Object[] args) {
		return getMessageResources(resourceBundle).getMessage(locale, messageKey, args);
	}

	@Deprecated
	public String getLocalizedMessage(String messageKey, Locale locale) {
		MessageResources messages = getMessageResources();
		// When no default resources are available, the result is null instead of an exception.
		return messages != null ? messages.getMessage(locale, messageKey) : null;
	}

	public static Application getInstance() {
		if (theApp != null) {
			return theApp;
		}
		S2Container container = SingletonS2ContainerFactory.getContainer();
		// The first successful lookup is cached in theApp, and all later getInstance calls return
		// it without consulting the container.
		theApp = (Application) container.getComponent(Application.class);
		return theApp;
	}

	public synchronized static void init(javax.servlet.ServletContext context)
			throws Exception {
		// A container is created here only before the first lookup and without a servlet context;
		// with a context, a singleton container must already have been set elsewhere.
		if (theApp == null && context == null) {
			initStandalone("hibiki.dicon");
		}
		Application.getInstance();

	}

	public static void initStandalone(String diconName)
			throws Exception {
		S2Container container = S2ContainerFactory.create(diconName);
		// The container has to be registered as the singleton before getInstance, which reads it
		// through SingletonS2ContainerFactory; the Application component is fetched and cached
		// before container.init runs.
		SingletonS2ContainerFactory.setContainer(container);
		Application.getInstance();

		container.init();
	}

	public synchronized static void init1() throws Exception {
		// Once theApp is cached, init1 and init2 do nothing, so only the first dicon to initialize
		// wins.
		if(theApp != null) return;

		initStandalone("framework1.dicon");
	}

	public synchronized static void init2() throws Exception {
		if(theApp != null) return;

		initStandalone("framework2.dicon");
	}

	public static void terminate() {
		S2Container s2container = SingletonS2ContainerFactory.getContainer();
		if (s2container != null) {
			// theApp is not cleared, so after destroy getInstance still returns the cached
			// instance and init1/init2 stay no-ops.
			s2container.destroy();
		}
	}
}
