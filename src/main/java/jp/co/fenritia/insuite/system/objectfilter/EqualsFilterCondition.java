/*
 * Passes the input through when it equals the fixed value and gives null otherwise; it also works
 * as a Commons Collections Predicate.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import org.apache.commons.collections.Predicate;

/**
 * 対象が条件に指定した値と一致する場合に、一致した値そのものを返します。
 *
 * @param <T>
 */
public class EqualsFilterCondition<T> extends ObjectFilterCondition.AbstractFilterCondition<T, T> implements Predicate {

	private T compareTo;

	/**
	 * コンストラクタです。第一引数には比較する値を指定します。
	 *
	 * @param equalTo 比較する値
	 */
	public EqualsFilterCondition(T equalTo) {
		// A null value never matches: null input returns null first, and equals(null) is false by
		// contract.
		this.compareTo = equalTo;
	}

	/**
	 * 条件との一致を判定します。
	 *
	 * @param in
	 * @return 引数で与えられた値が条件と一致した場合、引数で与えられる値を返します。
	 *         一致しない場合、または引数がnullの場合、null を返します。
	 */
	public T filter(T in) {
		if ( in == null ) {
			return null;
		} else if ( in.equals(compareTo) ) {
			return in;
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean evaluate(Object in) {
		return matches((T)in);
	}

}
