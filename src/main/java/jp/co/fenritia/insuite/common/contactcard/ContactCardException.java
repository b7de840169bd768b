/*
 * Checked exception for contact-card operations that carries an integer error code alongside the
 * usual message and cause. The code starts as ERR_UNKNOWN (99) and is replaced by constructors
 * that take an errCode, or later through setErrorCode. Callers read it with getErrorCode to tell
 * failures such as ERR_TOO_LONG_NUMBER and ERR_INVALID_STRING_FORMAT apart.
 */
package jp.co.fenritia.insuite.common.contactcard;

public class ContactCardException extends Exception {
	/** SerialVersionUID */
	private static final long serialVersionUID = 2974430512720034599L;

	/**
	 * Set to ERR_UNKNOWN so that the constructors without an errCode argument report 99 unless
	 * setErrorCode is called afterwards.
	 */
	private int errCode = ERR_UNKNOWN;

	public int getErrorCode() {
		return errCode;
	}

	public void setErrorCode(int errCode) {
		this.errCode = errCode;
	}

	/**
	 * 10:数字が長すぎる
	 */
	public static final int ERR_TOO_LONG_NUMBER = 10;
	
	/**
	 * 11:文字列が長すぎる
	 */
	public static final int ERR_TOO_LONG_TEXT = 11;

	/**
	 * 12:編集権限がない
	 */
	public static final int ERR_NO_RIGHT = 12;
	
	/**
	 * 13:urlに誤りがある
	 */
	public static final int ERR_INVALID_URL = 13;
	
	/**
	 * 14:必須項目が設定されていない
	 */
	public static final int ERR_MUST_BE_NOT_NULL = 14;
	
	/**
	 * 15:閲覧ユーザーと所有者が同一
	 */
	public static final int ERR_VIEWER_EQUAL_OWNER = 15;
	
	/**
	 * 16:登録文字列形式が不正
	 */
	public static final int ERR_INVALID_STRING_FORMAT = 16;
	
	/**
	 * 17:文字列が長すぎる(住所用)
	 */
	public static final int ERR_TOO_LONG_TEXT_ADDRESS = 17;
	
	/**
	 * 18:メールアドレス形式が不正
	 */
	public static final int ERR_INVALID_MAILADDRESS_FORMAT = 18;

	/**
	 * 98:ランタイムエラー
	 */
	public static final int ERR_RUNTIME_EXCEPTION = 98;

	/**
	 * 99:予期しないエラーが発生
	 */
	public static final int ERR_UNKNOWN = 99;

	public ContactCardException() {
		super();
	}

	/**
	 * Message and cause stay null, so the code alone identifies the failure; the validators in
	 * ContactCardUtils throw this way, e.g. with ERR_TOO_LONG_NUMBER.
	 */
	public ContactCardException(int errCode) {
		super();
		this.setErrorCode(errCode);
	}

	public ContactCardException(String message) {
		super(message);
	}

	public ContactCardException(String message, int errCode) {
		super(message);
		this.setErrorCode(errCode);
	}

	public ContactCardException(Throwable cause) {
		super(cause);
	}

	public ContactCardException(Throwable cause, int errCode) {
		super(cause);
		this.setErrorCode(errCode);
	}

	public ContactCardException(String message, Throwable cause) {
		super(message, cause);
	}

	public ContactCardException(String message, Throwable cause, int errCode) {
		super(message, cause);
		this.setErrorCode(errCode);
	}

}
