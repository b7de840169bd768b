/*
 * Decides whether an object passes a filter by running a SQL query that takes the object's string
 * form as its first parameter, then reading the first column of the first row. filter(in) uses the
 * connection given to the constructor, or opens one from the application and closes it afterwards.
 * It binds the values through bindVariables and hands the result set to the two-argument filter,
 * which returns the object or null. Subclasses can override either protected step, and the same
 * instance also serves as a commons-collections Predicate through evaluate.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.collections.Predicate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryBasedFilterCondition<BIND> extends
		ObjectFilterCondition.AbstractFilterCondition<BIND, BIND> implements
		Predicate {

	protected static Log log = LogFactory
			.getLog(QueryBasedFilterCondition.class);

	/**
	 * Optional; when null, each filter call opens its own connection.
	 */
	Connection conn;
	String query;
	/**
	 * Extra parameter values bound after the filtered object, in array order; null means the query
	 * has only the one placeholder for the object.
	 */
	Object[] binds;

	public QueryBasedFilterCondition(final String query) {
		this.query = query;
	}

	public QueryBasedFilterCondition(final String query,
			final Object[] extraBinds) {
		this.query = query;
		this.binds = extraBinds;
	}

	/**
	 * Wraps the single value in a one-element array, so a null argument still binds one parameter
	 * (a SQL NULL) rather than none.
	 */
	public QueryBasedFilterCondition(final String query, final Object extraBind) {
		this.query = query;
		this.binds = new Object[] { extraBind };
	}

	public QueryBasedFilterCondition(final Connection conn, final String query) {
		this.conn = conn;
		this.query = query;
	}

	public QueryBasedFilterCondition(final Connection conn, final String query,
			final Object[] extraBinds) {
		this.conn = conn;
		this.query = query;
		this.binds = extraBinds;
	}

	public QueryBasedFilterCondition(final Connection conn, final String query,
			final Object extraBind) {
		this.conn = conn;
		this.query = query;
		this.binds = new Object[] { extraBind };
	}

	@Override
	public BIND filter(final BIND in) {
		// A null object is discarded without touching the database.
		if (in == null)
			return null;
		boolean needToClose = false;
		// a connection opened here is closed again after the query
		Connection conn = this.conn;
		PreparedStatement sql = null;
		ResultSet rs = null;
		try {
			if (conn == null) {
				conn = Application.getHibikiApplication().getDBConnection();
				needToClose = true;
			}
			sql = conn.prepareStatement(query);
			bindVariables(sql, in, binds);
			rs = sql.executeQuery();
			BIND o = filter(rs, in);
			if (log.isTraceEnabled() && (o == null))
				log.trace("discarding object " + in);
			return o;
		} catch (Exception e) {
			// Any failure, such as a bad query or a lost connection, is logged and the object is
			// treated as not matching.
			log.error("failed to filter object " + in, e);
			return null;
		} finally {
			// Resources are closed in reverse order of creation, and errors while closing are
			// swallowed so they cannot replace the result already chosen.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e2) {
				}
			}
			if (sql != null) {
				try {
					sql.close();
				} catch (Exception e2) {
				}
			}
			if (needToClose && (conn != null)) {
				try {
					conn.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	protected void bindVariables(final PreparedStatement sql, final BIND in,
			final Object[] extraBinds) throws SQLException {
		int index = 1;
		// Parameter 1 is always in.toString(), and the extras start at index 2, each bound as a
		// string; e.g. extras {5, null} bind "5" at 2 and SQL NULL at 3.
		sql.setString(index++, in.toString());
		if (extraBinds != null)
			for (int i = 0; i < extraBinds.length; i++)
				sql.setString(index++, extraBinds[i] != null ? extraBinds[i]
						.toString() : null);
	}

	protected BIND filter(final ResultSet rs, final BIND in)
			throws SQLException {
		// A query that returns no row discards the object.
		if (!rs.next())
			return null;
		// Only the first row's first column is read; e.g. a COUNT(*) of 0 discards the object,
		// while 3 keeps it.
		String test = rs.getString(1);
		if (test == null || test.length() == 0 || test.equals("0"))
			return null;
		return in;
	}

	public boolean evaluate(final Object in) {
		// The cast is unchecked and erased, so it never fails here; the answer comes from matches,
		// inherited from the base condition.
		return matches((BIND) in);
	}

}
