/*
 * Turns each result-set row into a bean through the given RowProcessor, optionally runs it through
 * a filter, and appends the survivors to a collection the caller supplies, which is also what
 * handle returns. A stop key can cap how many beans are added.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;

public class BeanCollectorHandler<T> implements ResultSetHandler<Collection<? super T>> {
	private RowProcessor rowpro;
	private Class<T> beanClass;
	private ObjectFilterCondition<T, T> filter;
	private Collection<? super T> target;
	/**
	 * -1 means no cap; any value of 0 or more is the most beans that will be added.
	 */
	private int stopKey = -1;

	@SuppressWarnings("unchecked")
	public BeanCollectorHandler(Collection<? super T> target, RowProcessor processor, Class<T> beanClass) {
		this.rowpro = processor;
		this.beanClass = beanClass;
		this.target = target;
	}

	public void setFilter(ObjectFilterCondition<T, T> filter) {
		this.filter = filter;
	}

	public void setStopKey(int stopKey) {
		this.stopKey = stopKey;
	}

	public Collection<? super T> handle(ResultSet rs) throws SQLException {
		int count = 0;
		while (rs.next()) {
			// The cap counts added beans, not rows read: with stopKey 2 and the first row filtered
			// out, rows 2 and 3 are added and reading stops at row 4. A stopKey of 0 returns
			// before any row is converted.
			if (stopKey > -1 && count >= stopKey) {
				return target;
			}
			T o = rowpro.toBean(rs, beanClass);
			if (filter != null) {
				o = filter.filter(o);
			}
			// A null bean, such as one the filter rejected, is skipped and does not count toward
			// the stop key.
			if (o == null) {
				continue;
			}
			target.add(o);
			count++;
		}
		return target;
	}

	public static BeanCollectorHandler<Long> forLongColumn(Collection<? super Long> target, String columnName) {
		return new BeanCollectorHandler<Long>(target, DatabaseSessionQueryRunner.getLongProcessor(columnName), Long.class);
	}

	public static BeanCollectorHandler<Long> forLongColumn(Collection<? super Long> target) {
		return new BeanCollectorHandler<Long>(target, DatabaseSessionQueryRunner.getLongProcessor(), Long.class);
	}
}
