package jp.co.fenritia.insuite.system;

import javax.servlet.ServletContext;

/**
 * interface which can be implemented by modules to run
 * code at webapplication start and shutdown
 */
public interface WebApplicationListener {
	/**
	 * Instances are found through ExtensionPoints. Exceptions thrown here are logged, not
	 * propagated.
	 */
	void webApplicationInitialized (ServletContext context) ;
	void webApplicationDestroyed (ServletContext context) ;
}
