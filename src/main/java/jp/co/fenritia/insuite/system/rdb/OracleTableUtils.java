/*
 * Oracle schema helpers that read the current user's dictionary views. indexExists checks whether
 * an index covers exactly the given columns, and can also require that index to be unique.
 * requireView creates a view if it is missing; if it exists, it compares the hash comment stored
 * in its text with the required definition. A new view is created under an application-wide lock
 * named after the view, and is re-checked once the lock is held.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;

class OracleTableUtils {

	private static boolean checkUniqueIndex(Connection conn, String indexName, boolean check) throws SQLException {
		// With check false, any matching index counts, and no further query is run.
		if (!check)
			return true;
		return null != new DatabaseSessionQueryRunner(TableUtils.log).query(conn, "select 1 from user_indexes where index_name = ? and uniqueness = 'UNIQUE'",
				new ScalarHandler(), indexName);
	}

	static boolean indexExists(Connection conn, String tablename, List<String> colNames, boolean unique) throws SQLException {
		PreparedStatement sql = null;
		ResultSet indices = null;
		try {
			sql = conn.prepareStatement("select * from user_ind_columns where table_name = ?");
			// Oracle keeps unquoted names in upper case, so the table name is upper-cased before
			// the lookup.
			sql.setString(1, tablename.toUpperCase());
			indices = sql.executeQuery();

			List<String> stemp = null;
			String indexName = null;
			while (indices.next()) {
				// Columns 1, 3 and 4 of USER_IND_COLUMNS are INDEX_NAME, COLUMN_NAME and
				// COLUMN_POSITION.
				short ord = indices.getShort(4);
				// Position 1 starts a new index. The columns gathered for the previous index are
				// compared before being replaced, so the rows for one index must arrive together.
				if (ord == 1) {
					if (stemp != null) {
						// List equality needs colNames in upper case and in index order. Example:
						// [A,B] matches the rows (IX1,1,A),(IX1,2,B) when the row (IX2,1,C)
						// arrives.
						if (colNames.equals(stemp))
							return checkUniqueIndex(conn, indexName, unique);
					}
					stemp = new ArrayList<String>();
					indexName = indices.getString(1);
				}
				String idxColumnName = indices.getString(3);
				if (idxColumnName != null)
					stemp.add(idxColumnName.toUpperCase());
				else
					stemp = new ArrayList<String>();

			}
			// The last index has no following position-1 row, so it is compared here.
			if (stemp != null && colNames.equals(stemp))
				return checkUniqueIndex(conn, indexName, unique);
			return false;

		} finally {
			if (sql != null)
				sql.close();
			if (indices != null)
				indices.close();
		}
	}

	static void requireView(Connection conn, String viewName, String viewDefinition) throws SQLException, InterruptedException {
		// The name is upper-cased so that the dictionary lookup and CREATE VIEW use the same form.
		viewName = viewName.toUpperCase();
		String oldDef = getViewDefinition(conn, viewName);
		if (oldDef == null) {
			createView(conn, viewName, viewDefinition);
		} else {
			checkViewDefinition(viewName, oldDef, viewDefinition);
		}
	}

	// compare the hash stored in an existing view's definition with the hash
	// of the required definition; fail if they don't match
	private static void checkViewDefinition(String viewName, String existingView, String requiredView) {
		String hash = StringUtils.substringAfterLast(existingView, "/* hibiki_hash:");
		Integer h = null;
		if (StringUtils.isNotBlank(hash)) {
			hash = StringUtils.substringBefore(hash, " ");
			if (StringUtils.isNotBlank(hash)) {
				try {
					// A negative hash parses too; text that does not parse leaves h null and ends
					// in the failure below.
					h = Integer.parseInt(hash);
				} catch (Exception e) {
					TableUtils.log.warn("invalid hibiki_hash for view definition " + viewName, e);
				}
			}
		}
		// The hash is that of the required definition without the marker, matching what createView
		// appended.
		if (h != null && h == requiredView.hashCode())
			return;
		String msg = "\n************* INCOMPATIBLE VIEW ***************\n" + "The view " + viewName
				+ " exists in the database with an unexpected definition.\n Expected to see \n" + requiredView + "/* hibiki_hash:" + requiredView.hashCode()
				+ " */\n but got instead \n" + existingView
				+ "\n Please check if the database schema has been properly installed.\n\n***********************************************";
		TableUtils.log.fatal(msg);
		throw new IllegalStateException(msg);
	}

	// get definition of existing view
	private static String getViewDefinition(Connection conn, String viewName) throws SQLException {
		return new DatabaseSessionQueryRunner(TableUtils.log).query(conn, "select text from user_views where view_name = ?", new ResultSetHandler<String>() {
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString(1);
				} else {
					return null;
				}

			}
		}, viewName);
	}

	// create the view under a lock, rechecking whether it already exists
	private static void createView(Connection conn, String name, String definition) throws SQLException, InterruptedException {

		// The lock name is per view, so creating different views does not block.
		Lock lock = Application.getHibikiApplication().getLockManager().getLock("CREATE_VIEW_" + name);
		try {
			lock.lock();
			// Checked again under the lock, since another process may have created the view after
			// requireView's first look.
			String existing = getViewDefinition(conn, name);
			if (existing != null) {
				checkViewDefinition(name, existing, definition);
			} else {
				StringBuilder sqlbuf = new StringBuilder();
				// The hash comment is stored as part of the view text, so later runs can compare
				// definitions without parsing SQL.
				sqlbuf.append("CREATE VIEW ").append(name).append(" AS ").append(definition).append(" /* hibiki_hash:").append(definition.hashCode()).append(" */ ");
				new DatabaseSessionQueryRunner(TableUtils.log).update(conn, sqlbuf.toString());
				TableUtils.log.info("created view " + name);
			}
		} catch (SQLException e) {
			TableUtils.log
					.fatal("\n************ FAILED TO CREATE VIEW ************\n "
							+ name + " could not be created in the database.\n****************************************", e);
			throw e;
		} catch (InterruptedException e) {
			TableUtils.log
					.fatal("\n************ FAILED TO LOCK ************\n "
							+ name + " could not be created in the database.\n****************************************", e);
			throw e;
		} finally {
			// The unlock runs on every path, including the rethrown failures.
			lock.unlock();
		}

	}

}
