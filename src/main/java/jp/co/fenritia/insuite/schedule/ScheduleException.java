package jp.co.fenritia.insuite.schedule;

/**
 * スケジュールのロード操作時やAPI使用時に発生する例外のスーパークラスです。
 * エラーコードはサブクラスで追加するといいでしょう。
 * 
 */
public class ScheduleException extends Exception {

    /**
     * シリアルバージョンUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * エラーコード
     */
    private int errorCode = ERR_UNKNOWN;

    /**
     * エラーコードを取得します。
     * 
     * @return エラーコード
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * エラーコードを設定します。
     * 
     * @param errorCode
     *                エラーコード
     */
    public void setErrorCode(int errorCode) {
        // The code is mutable, so a caller can change it after construction.
        this.errorCode = errorCode;
    }

    /**
     * 不正な引数の場合は本例外を使用する場合もあります。
     */
    public static final int ERR_INVALID_ARGUMENT = 1;

    /**
     * RuntimeExceptionをラップした場合のエラーコードです。
     */
    public static final int ERR_RUNTIME_EXCEPTION = 98;

    /**
     * 未知のエラーが発生した場合のエラーコードです。
     */
    public static final int ERR_UNKNOWN = 99;

    /**
     * Constructor
     */
    public ScheduleException() {
        // The error code keeps its initial value 99, which equals ERR_UNKNOWN.
        super();
    }

    /**
     * Constructor
     * 
     * @param errorCode
     *                エラーコード
     */
    public ScheduleException(int errorCode) {
        super();
        // Runs after super() so the given code replaces the initial 99.
        setErrorCode(errorCode);
    }

    /**
     * Constructor
     * 
     * @param message
     *                メッセージ
     */
    public ScheduleException(String message) {
        // No code is given, so getErrorCode() reports 99 (ERR_UNKNOWN).
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message
     *                メッセージ
     * @param errorCode
     *                エラーコード
     */
    public ScheduleException(String message, int errorCode) {
        super(message);
        setErrorCode(errorCode);
    }

    /**
     * Constructor
     * 
     * @param message
     *                メッセージ
     * @param cause
     *                原因となった例外を継承した例外
     */
    public ScheduleException(String message, Throwable cause) {
        // The error code stays 99; pass a code explicitly if callers need to branch on it.
        super(message, cause);
    }

    /**
     * Constructor
     * 
     * @param message
     *                メッセージ
     * @param cause
     *                原因となった例外を継承した例外
     * @param errorCode
     *                エラーコード
     */
    public ScheduleException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        setErrorCode(errorCode);
    }

    /**
     * Constructor
     * 
     * @param cause
     *                原因となった例外を継承した例外
     */
    public ScheduleException(Throwable cause) {
        // The error code stays 99 even when the cause carries its own meaning.
        super(cause);
    }

    /**
     * Constructor
     * 
     * @param cause
     *                原因となった例外を継承した例外
     * @param errorCode
     *                エラーコード
     */
    public ScheduleException(Throwable cause, int errorCode) {
        super(cause);
        setErrorCode(errorCode);
    }

}
