/*
 * Unchecked exception for search-index failures that carries an int type code from the constants
 * below, so callers can tell parse errors, I/O failures, too many hits or too many concurrent
 * searches apart; constructors without a type leave it 0.
 */
package jp.co.fenritia.insuite.common.search;

public class ContentMapException extends RuntimeException {
	private static final long serialVersionUID = -4453299814504125377L;
	private int type;
	public static final int ParseException = 10;
	public static final int IOException = 20;
	public static final int ClassNotFoundException = 50;
	public static final int IllegalAccessException = 60;
	public static final int InstantiationException = 70;
	public static final int InterruptedException = 80;
	public static final int TooManyHitsException = 90;
	public static final int TooManyAccessException = 100;

	public int getType() {
		return type;
	}

	public ContentMapException() {
	}

	ContentMapException(String reason, int type) {
		this(reason);
		this.type = type;
	}

	public ContentMapException(Throwable cause, int type) {
		super(cause);
		this.type = type;
	}

	public ContentMapException(String reason) {
		super(reason);
	}

	public ContentMapException(String reason, Throwable cause) {
		super(reason, cause);
	}

}
