// A small stand-in for Seasar2's S2ContainerFactory, written from this project's callers,
// because no registry serves Seasar2. Reads a .dicon file (see impl.S2ContainerImpl).
package org.seasar.framework.container.factory;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.impl.S2ContainerImpl;

public final class S2ContainerFactory {

	private S2ContainerFactory() {
	}

	/**
	 * Reads the dicon from the class path (context class loader) or, failing that, from the file
	 * system. A missing or unreadable dicon throws a RuntimeException.
	 */
	public static S2Container create(String path) {
		return create(path, null);
	}

	/** Like create(path), but the dicon and the component classes are loaded through loader. */
	public static S2Container create(String path, ClassLoader loader) {
		if (loader == null) {
			loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = S2ContainerFactory.class.getClassLoader();
			}
		}
		return S2ContainerImpl.load(path, null, loader);
	}
}
