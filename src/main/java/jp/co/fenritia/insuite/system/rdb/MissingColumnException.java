/*
 * Unchecked exception for a missing column that can carry the column's name. The constructors that
 * take a cause keep only its message text.
 */
package jp.co.fenritia.insuite.system.rdb;

public class MissingColumnException extends IllegalStateException {

	private static final long serialVersionUID = -4008461898925959480L;

	private String columnName = null;

	public MissingColumnException() {
		super();
	}

	public MissingColumnException(String s) {
		super(s);
	}

	public MissingColumnException(String s, String columnName) {
		super(s);
		setColumnName(columnName);
	}

	public MissingColumnException(String message, Throwable cause) {
		// unsafe, since the cause class might not need to have a message
		super(message + cause.getMessage());
	}

	public MissingColumnException(String message, Throwable cause, String columnName) {
		// The cause's message is appended with no separator, so "missing " and "X" give "missing
		// X".
		super(message + cause.getMessage());
		setColumnName(columnName);
	}

	public MissingColumnException(Throwable cause) {
		// When the cause has no message, this exception has none either.
		super(cause.getMessage());
	}

	public MissingColumnException(Throwable cause, String columnName) {
		super(cause.getMessage());
		setColumnName(columnName);
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

}
