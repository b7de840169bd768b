// A small stand-in for Seasar2's org.seasar.framework.util.StringUtil, written from this
// project's callers, because no registry serves Seasar2.
package org.seasar.framework.util;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
