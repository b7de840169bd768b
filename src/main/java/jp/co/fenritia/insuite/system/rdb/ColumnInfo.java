/*
 * Holds the description of one table column: its name, type name, size, decimal digits,
 * nullability, default value and remarks, all public fields filled by the constructor.
 */
package jp.co.fenritia.insuite.system.rdb;

public class ColumnInfo {
	public String columnName;
	public String typeName;
	public int columnSize;
	public int decimalDigits;
	public boolean nullable;
	public String columnDef;
	public String remarks;

	public ColumnInfo(String columnName, String typeName, int columnSize, int decimalDigits,
            boolean nullable, String columnDef, String remarks) {
		this.columnName = columnName;
		this.typeName = typeName;
		this.columnSize = columnSize;
		this.decimalDigits = decimalDigits;
		this.nullable = nullable;
		this.columnDef = columnDef;
		this.remarks = remarks;
	}
}
