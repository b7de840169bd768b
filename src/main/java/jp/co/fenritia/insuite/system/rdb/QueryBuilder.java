/*
 * Accumulates a SQL string and its positional bind values side by side, so fragments can be joined
 * conditionally while the values stay in placeholder order. Each append checks that the fragment's
 * '?' count equals the number of values before adding either. The finished statement runs through
 * a commons-dbutils QueryRunner, a DatabaseSessionQueryRunner by default, with the binds passed as
 * an array.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;

public class QueryBuilder {
	private final StringBuilder sql = new StringBuilder(250);
	private final List<Object> binds = new ArrayList<Object>();
	
	public QueryBuilder(){
		
	}
	
	public QueryBuilder(String sql,Object ... binds){
		append(sql, binds);
	}
	
	public QueryBuilder append(String sql,Object ... binds){
		// Every '?' character in the fragment counts, so append(" AND A=? AND B=?", 1, 2) passes,
		// while the same text with one value throws before anything is added.
		int count = StringUtils.countMatches(sql, "?");
		// A null array is accepted only for a fragment without placeholders; append(sql) with no
		// extra arguments passes an empty array instead.
		if(binds!=null){
			if(count!=binds.length) throw new IllegalArgumentException("placeholder mismatch in "+sql+". Got binds "+Arrays.toString(binds));
			for(Object o : binds) this.binds.add(o);
		}else{
			if(count!=0) throw new IllegalArgumentException("missing binds for placeholders in "+sql);
		}
		this.sql.append(sql);
		return this;
	}
	
	/**
	 * Same check as the varargs form, for values already held in a collection; they are added in
	 * the collection's iteration order.
	 */
	public QueryBuilder append(String sql,Collection<?> binds){
		int count = StringUtils.countMatches(sql, "?");
		if(binds!=null){
			if(count!=binds.size()) throw new IllegalArgumentException("placeholder mismatch in "+sql+". Got binds "+binds);
			for(Object o : binds) this.binds.add(o);
		}else{
			if(count!=0) throw new IllegalArgumentException("missing binds for placeholders in "+sql);
		}
		this.sql.append(sql);
		return this;
	}
	
	/**
	 * Copies the other builder's text and binds without rechecking, since its own appends already
	 * enforced the counts; the other builder is left unchanged.
	 */
	public QueryBuilder append(QueryBuilder qb){
		this.sql.append(qb.sql.toString());
		this.binds.addAll(qb.binds);
		return this;
	}
	
	public String getSQL(){
		return sql.toString();
	}
	
	public Object[] getBinds(){
		// Returns a new array on each call, so changing it does not affect the builder.
		return binds.toArray();
	}

	public boolean isEmpty() {
		return sql.length()==0;
	}
	
	@Override
	public String toString(){
		return sql+"\n"+binds;
	}
	
	public <T> T query(ResultSetHandler<T> handler) throws SQLException{
        // Each call creates a fresh runner; the overload below lets a caller supply a different
        // one.
        QueryRunner q = new DatabaseSessionQueryRunner();
		return query(q,handler);
	}
	
	public <T> T query(QueryRunner q, ResultSetHandler<T> handler) throws SQLException{
		return q.query(sql.toString(), handler, binds.toArray());
	}

	public int update() throws SQLException{
        QueryRunner q = new DatabaseSessionQueryRunner();
		return update(q);
	}
	
	public int update(QueryRunner q) throws SQLException{
		return q.update(sql.toString(), binds.toArray());
	}

	public QueryBuilder appendIn(String fieldname, List<?> options) {
		// The IN clause text goes straight into sql and its values into binds, bypassing the
		// placeholder count check of append.
		WhereinClipper.singleton.makeSQL(options, fieldname, sql, binds);
		return this;
	}
	
	public QueryBuilder appendLike_substring(String fieldname, String substring){
		// SqlUtil receives the bind list so it can add the value, and the fragment it returns is
		// appended to the text.
		sql.append(SqlUtil.addLike_substring(fieldname, binds, substring));
		return this;
	}
}
