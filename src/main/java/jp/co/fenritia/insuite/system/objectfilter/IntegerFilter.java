package jp.co.fenritia.insuite.system.objectfilter;

/**
 * {@link Integer}の比較・フィルタを生成するfactoryメソッドを収めたクラスです。
 *
 *
 */
public class IntegerFilter {

	public static ObjectFilterCondition<Integer, Integer> between(final int min, final int max) {
		if ( max < min ) {
			throw new IllegalArgumentException("min > max! :" + min + " " + max);
		}

		return new ObjectFilterCondition.AbstractFilterCondition<Integer, Integer>() {

			public Integer filter(Integer in) {
				if ( in != null && in >= min && in <= max ) {
					// Returns the input itself. For example, between(10, 20)
					// maps 15 to 15, and min itself gives min, not null.
					return in;
				} else {
					return null;
				}
			}

		};
	}

}
