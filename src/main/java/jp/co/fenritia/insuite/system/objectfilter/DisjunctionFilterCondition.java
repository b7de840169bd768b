/*
 * Combines filters with OR. The input matches when any added filter gives non-null; the filters
 * are tried in the order added, stopping at the first hit.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 複数の{@link ObjectFilterCondition}を結合するためのクラスです。
 * ここに追加されたフィルタのいずれかが満たす場合に、このフィルタの条件を満たすとみなします。<br>
 * <b>フィルタを追加する順番が、条件の判定を実施する順番</b>となります。
 *
 *
 * @param <IN>
 */
public class DisjunctionFilterCondition<IN> extends ObjectFilterPredicate<IN> {

	private final List<ObjectFilterCondition<? super IN, ?>> conditions = new ArrayList<ObjectFilterCondition<? super IN, ?>>();

	/**
	 * このフィルタによる判定に使用する{@link ObjectFilterCondition}を追加します。
	 *
	 * @param filter
	 */
	public synchronized void addCondition(ObjectFilterCondition<? super IN, ?> filter) {
		conditions.add(filter);
	}

	public boolean matches(IN in) {
		for ( int i = 0; i < conditions.size(); i++ ) {
			ObjectFilterCondition<? super IN, ?> f = conditions.get(i);
			// Only nullness counts, so a filter that returns a non-null value for null input lets
			// null match.
			if ( f.filter(in) != null ) {
				return true;
			}
		}

		// With no conditions, nothing matches, not even non-null input.
		return false;
	}

}
