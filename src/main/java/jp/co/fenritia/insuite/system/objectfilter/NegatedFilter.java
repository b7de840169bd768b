/*
 * A deprecated filter that inverts another filter and also works as a Commons Collections
 * Predicate and Transformer.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * 既存の{@link ObjectFilterCondition}を変換し、NOT条件を実現するクラスです。
 *
 * 例えば、instanceOfを使ったフィルタの条件判定をnot instanceOf...にするには、
 * <code>new NegatedFilter(new InstanceOfFilterCondition(FooError.class))</code> を使用してください。
 *
 *
 */
@Deprecated
public class NegatedFilter<IN> extends ObjectFilterCondition.AbstractFilterCondition<IN, IN> implements Predicate, Transformer {

	private final ObjectFilterCondition<IN, ?> original;

	/**
	 * コンストラクタです。引数として指定するフィルタの返り値が<code>null</code>の場合、
	 * このクラスの<code>filter()</code>は渡されてきた引数をそのまま返します。
	 * 引数として指定するフィルタの返り値が<code>null</code>以外の場合、このクラスの
	 * <code>filter()</code>は<code>null</code>を返します。
	 *
	 * @param originalFilter もとになるフィルタ
	 */
	public NegatedFilter(ObjectFilterCondition<IN, ?> originalFilter) {
		this.original = originalFilter;
	}

	public IN filter(IN in) {
		// Only nullness of the wrapped result counts; wrapping an EqualsFilterCondition on "A"
		// gives null for "A" and "B" for "B".
		Object result = this.original.filter(in);
		if ( result == null ) {
			// The input itself is returned, so null input always gives null, even when the wrapped
			// filter rejects it.
			return in;
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean evaluate(Object in) {
		return matches((IN)in);
	}

	@SuppressWarnings("unchecked")
	public IN transform(Object in) {
		// Returns the filtered value, so an input that the wrapped filter accepts gives null.
		return filter((IN)in);
	}

}
