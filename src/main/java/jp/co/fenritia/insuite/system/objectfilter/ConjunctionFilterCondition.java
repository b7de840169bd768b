/*
 * Combines filters with AND. The input matches only when every added filter gives non-null for it;
 * the filters are checked in the order added, stopping at the first null.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 複数の{@link ObjectFilterCondition}を結合するためのクラスです。
 * ここに追加されたフィルタが全て満たす場合に、このフィルタの条件を満たすとみなします。
 * <b>フィルタを追加する順番が、条件の判定を実施する順番</b>となります。
 *
 *
 * @param <IN>
 */
public class ConjunctionFilterCondition<IN> extends ObjectFilterPredicate<IN> {

	/**
	 * addCondition appends under the instance lock, but matches reads the list without taking it.
	 */
	private final List<ObjectFilterCondition<? super IN, ?>> conditions = new ArrayList<ObjectFilterCondition<? super IN, ?>>();

	/**
	 * デフォルトのコンストラクタです。
	 */
	public ConjunctionFilterCondition() {
	}

	/**
	 * 引数として渡される二つのフィルタを含む<code>ConjunctionFilterCondition</code>
	 * を作成します。
	 *
	 * @param one
	 * @param two
	 */
	public ConjunctionFilterCondition(ObjectFilterCondition<? super IN, ?> one, ObjectFilterCondition<? super IN, ?> two) {
		addCondition(one);
		addCondition(two);
	}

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
			// Only nullness counts; the filter's returned value is thrown away.
			if ( f.filter(in) == null ) {
				return false;
			}
		}

		// Null input never matches; with no conditions, any non-null input matches.
		return in != null;
	}

}
