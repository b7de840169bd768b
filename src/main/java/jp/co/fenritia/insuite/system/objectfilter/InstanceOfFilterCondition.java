/*
 * A deprecated type filter that passes the input through when its class is the wanted class. With
 * subclasses allowed, the default, any class assignable to it also passes. Otherwise, and for
 * null, it gives null.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import org.apache.commons.collections.Predicate;

/**
 * 引数として渡されるオブジェクトが、指定した親クラスに代入可能か判定するフィルタです。
 *
 * @param <T>
 * @deprecated BeanFilter クラスの isInstanceOf() 系メソッドを利用してください。
 */
@Deprecated
public class InstanceOfFilterCondition<T> extends ObjectFilterCondition.AbstractFilterCondition<T, T> implements Predicate {

	private final Class<?> filterClass;

	/**
	 * Defaults to true, so the one-argument constructor accepts subclasses.
	 */
	private boolean allowSubclasses=true;

	public InstanceOfFilterCondition(Class<?> parentClass) {
		this.filterClass  = parentClass;
	}

	public InstanceOfFilterCondition(Class<?> wantedClass, boolean allowSubclasses) {
		this.filterClass  = wantedClass;
		this.allowSubclasses=allowSubclasses;
	}

	public T filter(T in) {
		if ( in == null ) {
			return null;
		}

		if ( !allowSubclasses ) {
		    // Compares classes exactly, so with Number.class and allowSubclasses false an Integer
		    // gives null.
		    if(in.getClass() == filterClass){
		        return in ;
		    }
            return null;
        }

		// Assignability covers interfaces too, so with Comparable.class an Integer passes.
		if ( filterClass.isAssignableFrom(in.getClass()) ) {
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
