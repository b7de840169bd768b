/*
 * Passes the input through when the given collection contains it and gives null otherwise; it also
 * works as a Commons Collections Predicate.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import java.util.Collection;

import org.apache.commons.collections.Predicate;

public class CollectionMemberFilterCondition<T> extends ObjectFilterCondition.AbstractFilterCondition<T, T> implements Predicate {

	private Collection<? super T> check;

	public CollectionMemberFilterCondition(Collection<? super T> check) {
		// The collection is kept by reference, so later changes to it change the results.
		this.check = check;
	}

	@Override
	public T filter(T in) {
		// Membership follows the collection's own contains, so its idea of equality applies.
		if ( check.contains(in) ) {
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
