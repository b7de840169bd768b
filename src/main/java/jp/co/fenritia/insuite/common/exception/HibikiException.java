package jp.co.fenritia.insuite.common.exception;

/**
 * Hibiki プロダクト形用例外クラスです。 エラーコードを持つことができる オーバーライド可能なメソッドは無いです。
 * HibikiExceptionか、以下のようなクラスを使ってください。 <br>
 * public class MyException extends HibikiExceptioin { <br> protected
 * MyException(){ <br> } <br> }
 * 
 * <br>
 * <br>
 * 
 */
public class HibikiException extends Exception {
    private static final long serialVersionUID = -6337228916995232210L;

    /**
     * Error codes returned by getErrorCode. Only the int constructor sets one.
     */
    public static final int NULL_IS_NOT_PERMITTED = 20;

    public static final int TOO_LONG_STRING = 21;

    public static final int TOO_SHORT_STRING = 22;

    public static final int ERR_UNKNOWN = 99;

    /**
     * Stays ERR_UNKNOWN for every constructor except the int one, so 99 also means no code was
     * given. The setter is private, so the code cannot change after construction.
     */
    private int errorCode = ERR_UNKNOWN;

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public HibikiException() {
    }

    // if set error code as a parameter
    // use some good more way to call this constructor, please.
    public HibikiException(int err) {
        this.setErrorCode(err);
    }

    public HibikiException(String message, Throwable cause) {
        super(message, cause);
    }

    public HibikiException(String message) {
        super(message);
    }

    public HibikiException(Throwable cause) {
        super(cause);
    }

}
