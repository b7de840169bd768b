/*
 * Carries a numeric error code alongside the usual message and cause. Constructors that take no
 * code leave it at ERR_UNKNOWN.
 */
package jp.co.fenritia.insuite.common.role;

/**
 * RoleExceptionクラスは、ロールの処理において発生した例外や、
 * 何らかの原因で処理に失敗した場合にスローされる例外を表すクラス
 */
public class RoleException extends Exception {

	private static final long serialVersionUID = 1L;

	// 引数のエラー
	public static final int ERR_INVALID_ARGUMENT = 10;
	
	// 文字列が規定文字を超えている
	public static final int ERR_TOO_LONG_STRING = 11;
	
	// 文字列が短すぎる
	public static final int ERR_TOO_SHORT_STRING = 12;
	
	// RuntimeExceptionが発生した
	public static final int ERR_RUNTIME_EXCEPTION = 98;
	
	// 上記以外のエラー
	public static final int ERR_UNKNOWN = 99;

	// エラーコード
	private int errorCode = ERR_UNKNOWN;

	// エラーコードを返す
	public int getErrorCode() {
		return errorCode;
	}

	// エラーコードをセットする
	private void setErrorCode(int errorCode) {
		// Private, so the code can be set only by the constructors below.
		this.errorCode = errorCode;
	}

	// コンストラクタ
	public RoleException() {
		super();
	}

	/**
	 * Code only: the message stays null.
	 */
	public RoleException(int errorCode) {
		setErrorCode(errorCode);
	}

	public RoleException(String message) {
		super(message);
	}

	public RoleException(String message, int errorCode) {
		super(message);
		setErrorCode(errorCode);
	}

	public RoleException(String message, Throwable cause) {
		super(message, cause);
	}

	public RoleException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		setErrorCode(errorCode);
	}

	/**
	 * Throwable uses the cause's toString() as this exception's message.
	 */
	public RoleException(Throwable cause) {
		super(cause);
	}

	public RoleException(Throwable cause, int errorCode) {
		super(cause);
		setErrorCode(errorCode);
	}
}
