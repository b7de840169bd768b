/*
 * Unwraps single-element array values of the map in place into their sole element and returns the
 * same map instance.
 */
package jp.co.fenritia.insuite.common.form.utils;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Httpリクエストから生成したMapをClass変換するクラスです。
 *
 */
public class ClassCastForActionFormMapUtils {

	/**
	 * Mapの値配列を判定し要素が１つだけの場合はその要素に変換します。
	 */
	public static <K, V> Map<K, V> mapValueClassCast(Map<K, V> data) {
		Set<Map.Entry<K, V>> entrySet = data.entrySet();
		Class type = null;
		for (Iterator<Map.Entry<K, V>> iterator = entrySet.iterator(); iterator
				.hasNext();) {
			Map.Entry<K, V> e = iterator.next();
			type = e.getValue().getClass();
			// Values must be non-null; arrays of length 0 or 2 and more are kept, and Array.get
			// boxes primitives, so int[]{5} becomes Integer 5.
			if (type.isArray() == true
					&& Array.getLength(e.getValue()) == 1) {
				e.setValue((V) Array.get(e.getValue(), 0));
			}
		}

		return data;
	}
}
