/*
 * Loads a parent/child table into an in-memory forest of IdNode objects keyed by id, and builds a
 * bean for each node only when asked. A subclass names the table, both id columns, extra columns
 * and WHERE conditions. build runs one SELECT and passes each row to process, which finds or
 * creates both nodes in the shared map and links them. getTreeFrom and getTreeNodeBean only read
 * that map, so build must run before them.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;

public abstract class FullHier {

	private HashMap<Long, IdNode> map;

	/**
	 * These fields are set while this class's constructor runs, before any subclass field is
	 * initialized, so the overrides must not depend on subclass instance state.
	 */
	private final String tableName = tableName();

	protected abstract String tableName();

	private final String parentIdField = parentIdField();

	protected abstract String parentIdField();

	private final String childIdField = childIdField();

	protected abstract String childIdField();

	private final String[] otherFields = otherFields();

	protected abstract String[] otherFields();

	private final String[] sqlConditions = sqlConditions();

	protected abstract String[] sqlConditions();

	public void build() throws SQLException {
		this.build(new DatabaseSessionQueryRunner());
	}

	public void build(DatabaseSession db) throws SQLException {
		this.build(new DatabaseSessionQueryRunner(db));
	}

	private void build(DatabaseSessionQueryRunner q) throws SQLException {

		// Each build starts from an empty map, so a rebuild drops all earlier nodes and their
		// cached beans.
		this.map = new HashMap<Long, IdNode>();

		// Example: ID, PARENT_ID, others {"NAME","CODE"} and conditions {"A=1","B=2"} on table T
		// give "SELECT ID, PARENT_ID, NAME,CODE FROM T WHERE A=1 AND B=2".
		final String sql = "SELECT " + childIdField + ", " + parentIdField + (otherFields == null || otherFields.length == 0 ? "" : ", ") + (otherFields == null ? "" : StringUtils.join(otherFields, ','))
				+ " FROM " + tableName + (sqlConditions == null || sqlConditions.length == 0 ? "" : " WHERE " + StringUtils.join(sqlConditions, " AND "));

		q.query(sql, new ResultSetHandler<Void>() {
			public Void handle(ResultSet rset) throws SQLException {
				while (rset.next()) {
					Object[] others = new Object[otherFields == null ? 0 : otherFields.length];
					for (int i = 0; i < others.length; i++) {
						others[i] = rset.getObject(otherFields[i]);

					}
					// getLong returns 0 for SQL NULL, so a row with a null parent is placed under
					// a node with id 0.
					process(rset.getLong(childIdField), rset.getLong(parentIdField), others);
				}
				return null;
			}
		});

	}

	private void process(long childId, long parentId, Object[] others) {

		IdNode childNode = insertOrUpdate(childId);
		// A node created only as a parent keeps null others until its own row arrives.
		childNode.setOthers(others);
		IdNode parentNode = insertOrUpdate(parentId);
		parentNode.addChild(childNode);

	}

	private IdNode insertOrUpdate(long id) {

		IdNode node = map.get(id);

		if (node == null) {
			node = new IdNode(id);
			map.put(id, node);
		}

		return node;
	}

	protected abstract Object createBean(long id, Object[] others);

	public class IdNode {
		protected Object[] others;
		private Object bean;
		private final HashSet<IdNode> children = new HashSet<IdNode>();
		private final long id;

		public IdNode(long id) {
			this.id = id;
		}

		public void setOthers(Object[] others) {
			this.others = others;
		}

		public void addChild(IdNode child) {
			children.add(child);
		}

		public Set<IdNode> children() {
			return children;
		}

		@Override
		public int hashCode() {
			return (int)(id ^ (id >>> 32));
		}

		public Object bean() {
			// Only a non-null result is cached, so a createBean that returns null runs again on
			// every call.
			if (bean == null) {
				return bean = createBean(id, others);
			}
			return bean;
		}

		public long getId() {
			return id;
		}

		@Override
		public String toString() {
			bean();
			return "{" + id + ", kids:" + children + ", o:" + bean + "}";
		}

		/**
		 * Pre-order: this node comes first, then each child's subtree, with sibling order set by
		 * HashSet iteration.
		 */
		public Collection<IdNode> flatten() {
			List<IdNode> flattened = new ArrayList<IdNode>();
			flattened.add(this);
			for (IdNode child : children) {
				flattened.addAll(child.flatten());
			}
			return flattened;
		}
	}

	public IdNode getTreeFrom(long id) {
		return map.get(id);
	}

	public Object getTreeNodeBean(long id) {
		IdNode n = getTreeFrom(id);
		if (n == null)
			return null;
		else
			return n.bean();
	}

}
