// A small stand-in for the Seasar2 S2Container interface, written from this project's callers,
// because no registry serves Seasar2. Implemented by impl.S2ContainerImpl.
package org.seasar.framework.container;

import javax.servlet.ServletContext;

public interface S2Container {

	/**
	 * A Class key finds the first component whose class is, extends or implements it; any other
	 * key is taken as a component name. Throws a RuntimeException when nothing matches.
	 */
	Object getComponent(Object componentKey);

	/** Creates every component (included containers first, then in declaration order). */
	void init();

	/** Runs the destroy methods of the created components, last created first. */
	void destroy();

	/** Makes the child's components findable from this container. */
	void include(S2Container child);

	/** Lets this container find the root's components and servlet context. */
	void setRoot(S2Container root);

	ServletContext getServletContext();

	void setServletContext(ServletContext servletContext);
}
