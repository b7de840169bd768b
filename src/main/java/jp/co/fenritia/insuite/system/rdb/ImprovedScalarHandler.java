/*
 * Reads one value, or one pair of values, from the first row of a result set and converts it
 * through ImprovedRowProcessor. The static processColumn helpers are also used by the list
 * handlers.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

public class ImprovedScalarHandler<T> implements ResultSetHandler<T> {

	private Class<T> type;

	public ImprovedScalarHandler(Class<T> type) {
		this.type = type;
	}

	public T handle(ResultSet rs) throws SQLException {
		// Only column 1 of the first row is read; an empty result gives null.
		return rs.next() ? processColumn(rs, 1, this.type) : null;
	}

	public static <T> T processColumn(ResultSet rs, int colIdx, Class<T> propType) throws SQLException {
		return ImprovedRowProcessor.processColumn(rs, colIdx, propType);
	}

	public static <T> T processColumn(ResultSet rs, String colName, Class<T> propType) throws SQLException {
		// findColumn turns the name into its 1-based index, and JDBC throws SQLException when no
		// column has that name.
		return ImprovedRowProcessor.processColumn(rs, rs.findColumn(colName), propType);
	}

	public static class ImprovedTwoScalarsHandler<T1, T2> implements ResultSetHandler<TwoScalars<T1, T2>> {

		private Class<T1> type1;
		private Class<T2> type2;

		public ImprovedTwoScalarsHandler(Class<T1> type1, Class<T2> type2) {
			this.type1 = type1;
			this.type2 = type2;
		}

		public TwoScalars<T1, T2> handle(ResultSet rs) throws SQLException {
			// Columns 1 and 2 of the first row fill the pair; an empty result gives null.
			if (!rs.next())
				return null;

			TwoScalars<T1, T2> pair = new TwoScalars<T1, T2>();
			pair.setScalar1(processColumn(rs, 1, type1));
			pair.setScalar2(processColumn(rs, 2, type2));
			return pair;
		}

	}

	public static final ImprovedScalarHandler<String> stringHandler = new ImprovedScalarHandler<String>(String.class);

	/**
	 * This passes the primitive class, which Java types as Class<Long>; its conversion is left to
	 * ImprovedRowProcessor.
	 */
	public static final ImprovedScalarHandler<Long> longHandler = new ImprovedScalarHandler<Long>(long.class);

	public static final ImprovedScalarHandler<Integer> integerHandler = new ImprovedScalarHandler<Integer>(int.class);

	public static final ImprovedTwoScalarsHandler<Long, Integer> longIntegerHandler = new ImprovedTwoScalarsHandler<Long, Integer>(Long.class, Integer.class);

}
