/*
 * Collects column 1 of every row, or columns 1 and 2 as TwoScalars pairs, converting each value
 * through ImprovedScalarHandler.processColumn.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;

public class ImprovedScalarListHandler<T> implements ResultSetHandler<List<T>> {

	private final Class<T> type;

	public ImprovedScalarListHandler(Class<T> clazz) {
		this.type = clazz;
	}

	public List<T> handle(ResultSet rs) throws SQLException {
		// An empty result gives an empty list, not null, unlike the single-row
		// ImprovedScalarHandler.
		List<T> results = new ArrayList<T>();

		while (rs.next()) {
			// Each row adds exactly one element, so a null column value still takes up a place in
			// the list.
			results.add(ImprovedScalarHandler.processColumn(rs, 1, type));
		}

		return results;
	}

	public static class ImprovedTwoScalarsListHandler<T1, T2> implements ResultSetHandler<List<TwoScalars<T1, T2>>> {

		private final Class<T1> type1;
		private final Class<T2> type2;

		public ImprovedTwoScalarsListHandler(Class<T1> clazz1, Class<T2> clazz2) {
			this.type1 = clazz1;
			this.type2 = clazz2;
		}

		public List<TwoScalars<T1, T2>> handle(ResultSet rs) throws SQLException {
			// Each row gives a new pair: column 1 as type1 and column 2 as type2. Any columns
			// after the second are ignored.
			List<TwoScalars<T1, T2>> list = new ArrayList<TwoScalars<T1, T2>>();

			while (rs.next()) {
				TwoScalars<T1, T2> pair = new TwoScalars<T1, T2>();
				pair.setScalar1(ImprovedScalarHandler.processColumn(rs, 1, type1));
				pair.setScalar2(ImprovedScalarHandler.processColumn(rs, 2, type2));
				list.add(pair);
			}

			return list;
		}

	}

	public static final ImprovedScalarListHandler<String> stringListHandler = new ImprovedScalarListHandler<String>(String.class);

	/**
	 * The primitive class is passed here, while the pair handlers use Long.class.
	 */
	public static final ImprovedScalarListHandler<Long> longListHandler = new ImprovedScalarListHandler<Long>(long.class);

	public static final ImprovedScalarListHandler<Integer> integerListHandler = new ImprovedScalarListHandler<Integer>(int.class);

	public static final ImprovedTwoScalarsListHandler<Long, Integer> longIntegerListHandler = new ImprovedTwoScalarsListHandler<Long, Integer>(Long.class, Integer.class);

	public static final ImprovedTwoScalarsListHandler<Long, Long> longLongListHandler = new ImprovedTwoScalarsListHandler<Long, Long>(Long.class, Long.class);

	public static final ImprovedTwoScalarsListHandler<Integer, Integer> integerIntegerListHandler = new ImprovedTwoScalarsListHandler<Integer, Integer>(Integer.class,
			Integer.class);

}
