/*
 * A raw HashSet for Long values whose contains also accepts other Number types and numeric Strings
 * by converting them. Non-Long objects that were added or that matched are remembered in
 * foreignObjects for later lookups. remove is unsupported, and clear empties both sets.
 */
package jp.co.fenritia.insuite.system.utils;

import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

public class LongSet extends HashSet {

	private static final long serialVersionUID = 7080971001862172232L;
	// Long以外で追加・照合されたオブジェクト
	private HashSet<Object> foreignObjects = new HashSet<Object>();
	
	/**
	 * StringやIntegerをLongに変換する
	 */
	public static Long convertToLong(Object in) {
		if (in instanceof Long) {
			return (Long)in;
		}
		if (in instanceof Number) {
			return ((Number)in).longValue();
		}
		if (in instanceof String) {
			String strIn = (String)in;
			// A blank string gives null, and a non-numeric one makes Long.valueOf throw
			// NumberFormatException.
			if (StringUtils.isBlank(strIn)) return null;
			return Long.valueOf(strIn);
		}
		return null;
	}
	
	@Override
	public boolean add(Object val) {
		// A non-Long is stored as is, unconverted, and is also recorded so contains finds it
		// without conversion.
		if (!(val instanceof Long))
			foreignObjects.add(val);
		return super.add(val);
	}
	
	public boolean add(long val) {
		return super.add(val);
	}

	@Override
	public boolean contains(Object val) {
		if (!(val instanceof Long) && foreignObjects.contains(val)) {
			return true;
		}
		else {
			if (super.contains(convertToLong(val))) {
				// Caches the matched object so the next lookup of it skips conversion.
				foreignObjects.add(val);
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean remove(Object val) {
		throw new UnsupportedOperationException("this collection is immutable");
	}
	
	@Override
	public void clear() {
		foreignObjects.clear();
		super.clear();
	}
}
