package jp.co.fenritia.insuite.schedule.insuite;

import jp.co.fenritia.insuite.schedule.ScheduleException;

/**
 * 従来のスケジュール2.0(IAS)のスケジュールのロード操作時やAPI使用時に発生する例外です。
 * 
 */
public class InsuiteScheduleException extends ScheduleException {

    /**
     * シリアルバージョンID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * DBのスケジュールテーブルもしくは共通スケジュールテーブルがない場合などのエラーコードです。
     */
    public static final int ERR_TABLE_NOT_FOUND = 101;

    /**
     * Constructor.
     */
    public InsuiteScheduleException() {
        // No code is given, so the error code is ERR_UNKNOWN (99).
        super();
    }

    /**
     * Constructor
     * 
     * @param errorCode
     */
    public InsuiteScheduleException(int errorCode) {
        // The factory compares codes against ERR_TABLE_NOT_FOUND (101) to decide whether to keep
        // scanning months.
        super(errorCode);
    }

    /**
     * Constructor
     * 
     * @param message
     */
    public InsuiteScheduleException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message
     * @param errorCode
     */
    public InsuiteScheduleException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Constructor
     * 
     * @param message
     * @param cause
     */
    public InsuiteScheduleException(String message, Throwable cause) {
        // The error code stays 99, so the factory's table-not-found check will not match this
        // exception.
        super(message, cause);
    }

    /**
     * Constructor
     * 
     * @param message
     * @param cause
     * @param errorCode
     */
    public InsuiteScheduleException(
        String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    /**
     * Constructor
     * 
     * @param cause
     */
    public InsuiteScheduleException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor
     * 
     * @param cause
     * @param errorCode
     */
    public InsuiteScheduleException(Throwable cause, int errorCode) {
        // Used with ERR_RUNTIME_EXCEPTION to wrap SQL failures.
        super(cause, errorCode);
    }

}
