package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.ArrayUtils;

/**
 * Convert a result set into a Map, keyed by the first column.
 * 
 * @param <C>
 *            Type of value.
 */
public class LongMapHandler<C extends Comparable<C>> implements ResultSetHandler<Map<Long, C>> {

	/**
	 * Null means every row is kept.
	 */
	private final Collection<Long> ids;
	private final Class<C> valueClass;

	public LongMapHandler(Collection<Long> ids) {
		// The cast is unchecked; with this constructor, C must be String or callers get
		// ClassCastException on read.
		this(ids, (Class<C>)String.class);
	}

	public LongMapHandler(Collection<Long> ids, Class<C> valueClass) {
		this.ids = ids;
		this.valueClass = valueClass;
	}

	public LongMapHandler(Class<C> valueClass) {
		this.ids = null;
		this.valueClass = valueClass;
	}

	public Map<Long, C> handle(ResultSet rs) throws SQLException {
		// A duplicate key overwrites its value but keeps the position of its first insertion.
		Map<Long, C> map = new ListOrderedMap(); // keeps insertion order
		while (rs.next()) {
			Long l = LongSet.convertToLong(rs.getObject(1));
			if (ids != null && !ids.contains(l))
				continue;
			map.put(l, ImprovedScalarHandler.processColumn(rs, 2, valueClass));
		}
		return map;
	}

	/**
	 * Execute the query 'qstring' with the binds 'binds' using the query
	 * runner 'q'. The first column is used as the Long key and the second
	 * column is converted to 'valueClass'. When 'ids' is not null, only rows
	 * whose key is contained in it are kept.
	 */
	public static <C extends Comparable<C>> Map<Long, C> query(QueryRunner q, String qstring, Class<C> valueClass, Collection<Long> ids, Object... binds) throws SQLException {
		return q.query(qstring, new LongMapHandler<C>(ids, valueClass), binds);
	}

	/**
	 * Runs the query without binds, mapping values as Strings.
	 */
	public static Map<Long, Comparable> query(QueryRunner q, String qstring, Collection<Long> ids) throws SQLException {
		// Passes an empty binds array rather than null to the varargs overload.
		return query(q, qstring, (Class) String.class, ids, ArrayUtils.EMPTY_OBJECT_ARRAY);
	}

	/**
	 * Convenience delegate.
	 */
	public static Map<Long, Comparable> query(QueryRunner q, String qstring, Object[] moreSqlBinds, Collection<Long> ids) throws SQLException {
		return query(q, qstring, (Class) String.class, ids, moreSqlBinds);
	}

	@SuppressWarnings("unchecked")
	public static <C extends Comparable<C>> LongMapHandler<C> longMapHandler(Class<C> valueClass) {
		return new LongMapHandler<C>(valueClass);
	}

}
