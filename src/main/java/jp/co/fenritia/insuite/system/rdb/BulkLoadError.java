/*
 * Describes one failure in a bulk load: a message key (usually one of the constants below), the
 * record number, a column index, the raw record values and an optional exception. toString and
 * getColumn treat columnNumber as a zero-based index into record, and a value of -1 or less means
 * the error concerns the whole record rather than one cell.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;

public class BulkLoadError implements Serializable {

	protected static final long serialVersionUID = 1L;

	/**
	 * Message keys; EXCEPTION also serves as the default when the exception constructor receives a
	 * null message.
	 */
	public static final String EXCEPTION = "BulkLoadError.exception";
	public static final String NUMBER_FORMAT_ERROR = "BulkLoadError.numberFormatError";
	public static final String NO_SUCH_RECORD = "BulkLoadError.noSuchRecord";
	public static final String COLUMN_COUNT_MISMATCH = "BulkLoadError.columnCount";
	public static final String RECORD_UPDATE_PERMISSION_DENIED
		= "BulkLoadError.recordUpdatePermissionDenied";
	public static final String MISSING_RECORD_ID = "BulkLoadError.noRecordIdSpecified";
	public static final String ITEM_UPDATE_PERMISSION_DENIED
			= "BulkLoadError.formItemUpdatePermissionDenied";
	public static final String UNSUPPORTED_ITEM_TYPE = "BulkLoadError.unsupportedItemType";
	public static final String DUPLICATE_ITEM = "BulkLoadError.duplicateItem";
	public static final String NO_SUCH_ITEM = "BulkLoadError.noSuchItem";
	public static final String REQUIRED_COLUMN_MISSING = "BulkLoadError.mustInputFieldColumn";
	public static final String REQUIRED_FIELD_MISSING = "BulkLoadError.mustInputFieldMissing";
	public static final String NO_ITEMS_SPECIFIED = "BulkLoadError.noItemsSpecified";

	private int recordNumber;
	/**
	 * Zero-based index into record, or negative for no particular column; toString shows it plus
	 * one, so index 2 appears as column 3.
	 */
	private int columnNumber;
	private Object[] record;
	private String message;
	private Exception exception;

	public BulkLoadError(String message, int recordNumber, int columnNumber, Object[] record) {
		this.message = message;
		this.record = record;
		this.recordNumber = recordNumber;
		this.columnNumber = columnNumber;
	}

	public BulkLoadError(String message, Exception exception, int recordNumber,
            int columnNumber, Object[] record) {
		// A null message falls back to EXCEPTION, so errors built from an exception always carry a
		// key.
		this.message = message != null ? message : EXCEPTION;
		this.record = record;
		this.recordNumber = recordNumber;
		this.columnNumber = columnNumber;
		this.exception = exception;
	}

	public String toString() {
		// With message "m", recordNumber 5, columnNumber 2 and record {"a","b","c"}, this yields
		// "m  5:3 [c]" followed by the exception, which prints as "null" when none is set; a
		// column index needs a non-null record here.
		if (columnNumber > -1) {
			return message + "  " + recordNumber + ":" + (columnNumber + 1) +
					" [" + record[columnNumber] + "]" + exception;
		} else {
			// Without a column, the whole record is printed through ArrayUtils.toString, e.g. "m
			// 5:{a,b,c}null".
			return message + "  " + recordNumber + ":" + ArrayUtils.toString(record) + exception;
		}
	}

	public String getColumn() {
		// Returns null when there is no record or no column; ObjectUtils.toString turns a null
		// cell into an empty string rather than null.
		if (record == null || columnNumber <= -1) { return null; }
		return ObjectUtils.toString(record[columnNumber]);
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object[] getRecord() {
		return record;
	}

	public void setRecord(Object[] record) {
		this.record = record;
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}
}
