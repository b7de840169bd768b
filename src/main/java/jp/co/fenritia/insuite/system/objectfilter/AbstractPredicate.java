/*
 * Base for filters defined by a yes/no test: subclasses supply only matches. The class turns that
 * test into a filter that passes the input through or gives null, and into a Commons Collections
 * Predicate.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import org.apache.commons.collections.Predicate;

/**
 * {@link Predicate}の実装時に使用する抽象クラスです。
 *
 *
 */
public abstract class AbstractPredicate<IN, OUT> extends ObjectFilterCondition.AbstractFilterCondition<IN, OUT> implements Predicate {

	/**
	 * {@link ObjectFilterCondition}のインターフェースに従う実装です。
	 * 条件の判定結果により、NULLまたは引数で指定された値を返します。
	 *
	 * @param in
	 * @return
	 */
	public final OUT filter(IN in) {
		if ( matches(in) ) {
			// Gives back the same object with an unchecked cast to OUT, so the runtime type is
			// never converted.
			return (OUT)in;
		} else {
			return null;
		}
	}

	public final boolean evaluate(Object object) {
		// The Predicate call goes straight to matches, so both views always agree.
		return matches((IN)object);
	}

	/**
	 * 条件を満たす場合に<code>true</code>を返します。
	 * <code>null</code>が渡され、条件を評価できない場合でも<code>false</code>を返す必要があります。
	 *
	 * @param in
	 * @return
	 */
	public abstract boolean matches(IN in);

}
