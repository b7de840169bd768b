package jp.co.fenritia.insuite.system.rdb;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.BeanProcessor;

/**
 * A RowProcessor whose bean mapping matches column names to properties without regard to case
 * or underscores (ACCOUNT_ID fills accountId, ID fills id), and whose column reading converts the
 * value to the requested type with the typed ResultSet getters.
 */
public class ImprovedRowProcessor extends BasicRowProcessor {

	public ImprovedRowProcessor() {
		super(new ImprovedBeanProcessor());
	}

	/**
	 * Reads one column as the given type. SQL NULL gives null, also for primitive types (bean
	 * mapping then sets the primitive default). Primitive classes give their wrapper objects.
	 *
	 * @param rs result set positioned on a row
	 * @param columnIndex 1-based column index
	 * @param type wanted type
	 */
	@SuppressWarnings("unchecked")
	public static <T> T processColumn(ResultSet rs, int columnIndex, Class<T> type) throws SQLException {
		Object value;
		if (type == String.class) {
			value = rs.getString(columnIndex);
		} else if (type == Integer.TYPE || type == Integer.class) {
			value = Integer.valueOf(rs.getInt(columnIndex));
		} else if (type == Long.TYPE || type == Long.class) {
			value = Long.valueOf(rs.getLong(columnIndex));
		} else if (type == Boolean.TYPE || type == Boolean.class) {
			value = Boolean.valueOf(rs.getBoolean(columnIndex));
		} else if (type == Double.TYPE || type == Double.class) {
			value = Double.valueOf(rs.getDouble(columnIndex));
		} else if (type == Float.TYPE || type == Float.class) {
			value = Float.valueOf(rs.getFloat(columnIndex));
		} else if (type == Short.TYPE || type == Short.class) {
			value = Short.valueOf(rs.getShort(columnIndex));
		} else if (type == Byte.TYPE || type == Byte.class) {
			value = Byte.valueOf(rs.getByte(columnIndex));
		} else if (type == BigDecimal.class) {
			value = rs.getBigDecimal(columnIndex);
		} else if (type == Timestamp.class) {
			value = rs.getTimestamp(columnIndex);
		} else if (type == java.sql.Date.class) {
			value = rs.getDate(columnIndex);
		} else if (type == Time.class) {
			value = rs.getTime(columnIndex);
		} else if (type == java.util.Date.class) {
			// Dates stored as text (VARCHAR2(19)) are GMT strings written by DateUtil.serializeDate.
			Object raw = rs.getObject(columnIndex);
			if (raw instanceof String) {
				value = DateUtil.parseDateString((String) raw);
			} else {
				Timestamp ts = rs.getTimestamp(columnIndex);
				value = (ts == null) ? null : new java.util.Date(ts.getTime());
			}
		} else if (type == byte[].class) {
			value = rs.getBytes(columnIndex);
		} else {
			value = rs.getObject(columnIndex);
		}
		if (rs.wasNull()) {
			return null;
		}
		return (T) value;
	}

	/**
	 * Bean mapping with relaxed column-to-property matching and the column conversion above.
	 */
	private static class ImprovedBeanProcessor extends BeanProcessor {

		@Override
		protected int[] mapColumnsToProperties(ResultSetMetaData rsmd, PropertyDescriptor[] props)
				throws SQLException {
			int cols = rsmd.getColumnCount();
			int[] columnToProperty = new int[cols + 1];
			Arrays.fill(columnToProperty, PROPERTY_NOT_FOUND);

			for (int col = 1; col <= cols; col++) {
				String columnName = rsmd.getColumnLabel(col);
				if (columnName == null || columnName.length() == 0) {
					columnName = rsmd.getColumnName(col);
				}
				String compactName = columnName.replace("_", "");
				for (int i = 0; i < props.length; i++) {
					String propName = props[i].getName();
					if (propName.equalsIgnoreCase(columnName) || propName.equalsIgnoreCase(compactName)) {
						columnToProperty[col] = i;
						break;
					}
				}
			}
			return columnToProperty;
		}

		@Override
		protected Object processColumn(ResultSet rs, int index, Class<?> propType) throws SQLException {
			return ImprovedRowProcessor.processColumn(rs, index, propType);
		}
	}

}
