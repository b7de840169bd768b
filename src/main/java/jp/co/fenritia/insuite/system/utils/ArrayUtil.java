package jp.co.fenritia.insuite.system.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ArrayUtil {

	/** NULL文字列 */
	protected static final String NULL_STRING = "";

	/**
	 * Returns a new mutable ArrayList, unlike Arrays.asList. A null array yields null, not an
	 * empty list.
	 */
	public static <T> List<T> asList(T... o) {
		if (o == null)
			return null;

		int n = o.length;
		List<T> l = new ArrayList<T>(n);
		for (int i = 0; i < n; i++)
			l.add(o[i]);

		return l;
	}

	/**
	 * long型配列をList<Long>にして返す
	 * 
	 * @param array
	 *            配列
	 * @return 変換後
	 */
	public static List<Long> asList(long[] array) {
		// A null array yields null. Otherwise each value is boxed into a new list sized to the
		// array.
		if (array == null) {
			return null;
		}

		List<Long> result = new ArrayList<Long>(array.length);
		for (int i = 0; i < array.length; i++) {
			result.add(array[i]);
		}
		return result;
	}

	/**
	 * int型配列をList<Integer>にして返す
	 * 
	 * @param array
	 *            配列
	 * @return 変換後
	 */
	public static List<Integer> asList(int[] array) {
		// A null array yields null. Otherwise each value is boxed into a new list sized to the
		// array.
		if (array == null) {
			return null;
		}

		List<Integer> result = new ArrayList<Integer>(array.length);
		for (int i = 0; i < array.length; i++) {
			result.add(array[i]);
		}
		return result;
	}

	/**
	 * Collectionをtokenで区切った文字列にして返す.<br>
	 * 
	 * @param list
	 * @param token
	 *            区切り文字列
	 * @return token で区切られた文字列
	 */
	public static String asTokenString(Collection<?> list, String token) {
		// A null collection gives the empty string rather than null.
		if (list == null) {
			return NULL_STRING;
		}

		return StringUtils.join(list.iterator(), token);
	}

	/**
	 * 指定した配列の各要素をtokenで区切った文字列にして返す
	 * 
	 * @param array
	 *            配列
	 * @param token
	 *            区切り文字
	 * @return 空の配列の場合は""が返される
	 * @deprecated
	 * @see StringUtils#join
	 */
	@Deprecated
	public static String asTokenString(Object[] array, String token) {
		return StringUtils.join(array, token);
	}

	/**
	 * 配列から引数elementに一致する要素をすべて削除して返す
	 * 
	 * @param <T>
	 *            配列の型
	 * @param array
	 *            変更前の配列（借用する）
	 * @param element
	 *            削除したい要素
	 * @return 変更後
	 * @see org.apache.commons.lang.ArrayUtils#remove
	 */
	public static <T> T[] removeAll(T[] array, Object element) {
		// ArrayUtils.remove returns a new shorter array, so the caller's array is never modified.
		// Each search resumes at the removed index because later elements shift into it. Example:
		// removing a from [a,b,a] finds 0 to give [b,a], then finds 1 to give [b].
		int idx = 0;
		while ((idx = ArrayUtils.indexOf(array, element, idx)) > -1) {
			array = (T[]) ArrayUtils.remove(array, idx);
		}
		return array;
	}

}
