/*
 * Maps the first row of a result set onto a bean of the given class, using ImprovedRowProcessor
 * for the column conversion.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.handlers.BeanHandler;

public class ImprovedBeanHandler<T> extends BeanHandler<T> {

	@Override
	public T handle(ResultSet rs) throws SQLException {
		return super.handle(rs);
	}

	public ImprovedBeanHandler(Class<T> clazz) {
		super(clazz, new ImprovedRowProcessor());
	}

}
