/*
 * Reads the first row of a result set into an array of a fixed element type, converting each
 * column through ImprovedRowProcessor.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

public class ImprovedArrayHandler<T> implements ResultSetHandler<T[]> {

	private final Class<T> clazz;

	public ImprovedArrayHandler(Class<T> clazz) {
		this.clazz = clazz;
	}

	@SuppressWarnings("unchecked")
	public T[] handle(ResultSet rs) throws SQLException {

		// An empty result gives null rather than an empty array, and only the first row is read.
		if (!rs.next()) {
			return null;
		}

		ResultSetMetaData meta = rs.getMetaData();
		int cols = meta.getColumnCount();
		// The array is sized to the column count, so a three-column row gives a length-3 array.
		T[] result = (T[])Array.newInstance(clazz, cols);

		for (int i = 0; i < cols; ++i) {
			// JDBC columns are 1-based, so array slot i holds column i + 1.
			result[i] = ImprovedRowProcessor.processColumn(rs, i + 1, clazz);
		}

		return result;
	}

	public static final ImprovedArrayHandler<Long> longArrayHandler = new ImprovedArrayHandler<Long>(Long.class);

	public static final ImprovedArrayHandler<String> stringArrayHandler = new ImprovedArrayHandler<String>(String.class);

	/**
	 * For rows of arbitrary queries whose columns can only be safely treated
	 * as plain objects.
	 */
	public static final ImprovedArrayHandler<Object> objectArrayHandler = new ImprovedArrayHandler<Object>(Object.class);

	public static final ImprovedArrayHandler<Integer> integerArrayHandler = new ImprovedArrayHandler<Integer>(Integer.class);

}
