/*
 * Turns a map lookup into a filter and a Commons Collections Transformer: the input is the key,
 * and the mapped value is returned.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import java.util.Map;

import org.apache.commons.collections.Transformer;

/**
 * {@link ObjectFilterCondition}の実装クラスのうち、<br>
 * Mapへの参照を行う汎用的なフィルタです。<br>
 * Mapからの取得値がNULL（＝Mapに該当の値が存在しない場合）は、NULLを返します。
 *
 * @param <IN>
 * @param <OUT>
 */
public class MappedValueLookupFilter<IN, OUT> extends ObjectFilterCondition.AbstractFilterCondition<IN, OUT> implements Transformer {

	private Map<? super IN, ? extends OUT> map;

	public MappedValueLookupFilter(Map<? super IN, ? extends OUT> map) {
		// The map is kept by reference, so later changes to it change the results.
		this.map = map;
	}

	public OUT filter(IN in) {
		// A key mapped to null gives null, the same as an absent key; a null key follows the map's
		// own rules.
		return map.get(in);
	}

	public OUT transform(Object in) {
		return filter((IN)in);
	}

}
