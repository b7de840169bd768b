// A small stand-in for Seasar2's SingletonS2ContainerFactory, written from this project's
// callers, because no registry serves Seasar2. Holds the application's root container.
package org.seasar.framework.container.factory;

import org.seasar.framework.container.S2Container;

public final class SingletonS2ContainerFactory {

	private static volatile S2Container container;

	private SingletonS2ContainerFactory() {
	}

	/** Throws an IllegalStateException when no container has been set. */
	public static S2Container getContainer() {
		S2Container c = container;
		if (c == null) {
			throw new IllegalStateException("no S2Container has been set");
		}
		return c;
	}

	public static void setContainer(S2Container c) {
		container = c;
	}

	public static boolean hasContainer() {
		return container != null;
	}
}
