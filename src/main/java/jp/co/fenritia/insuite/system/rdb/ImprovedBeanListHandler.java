/*
 * Maps every row of a result set to a bean of the given class, using ImprovedRowProcessor to
 * convert the columns.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;

public class ImprovedBeanListHandler<T> extends BeanListHandler<T> {

	@Override
	public List<T> handle(ResultSet rs) throws SQLException {
		return super.handle(rs);
	}

	public ImprovedBeanListHandler(Class<T> clazz) {
		super(clazz, new ImprovedRowProcessor());

	}

}
