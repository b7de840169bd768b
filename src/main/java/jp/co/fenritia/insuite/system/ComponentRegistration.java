/*
 * Registers a component with a manager object by reflectively calling the configured method name
 * with the component as its single argument; failures are logged as fatal and rethrown.
 */
package jp.co.fenritia.insuite.system;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComponentRegistration {

	private static final Log log = LogFactory.getLog(ComponentRegistration.class);

	private Object manager;

	private String methodName;

	public ComponentRegistration(Object manager, String methodName) {
		this.manager = manager;
		this.methodName = methodName;
	}

	public void registerComponent(Object component) throws Exception {
		try {
			// MethodUtils picks a method on the manager whose single parameter accepts the
			// component's class.
			MethodUtils.invokeMethod(this.manager, this.methodName, component);
		} catch(Exception e) {
			log.fatal("***** failed to register component " +
					component + " with its manager using " +
					this.methodName);
			throw e;
		}
	}

}
