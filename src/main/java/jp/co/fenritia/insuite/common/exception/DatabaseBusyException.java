/*
 * Holds no state of its own. Each constructor hands its optional reason and cause straight to
 * RuntimeException, so a catching caller recognises the retry case by type alone.
 */
package jp.co.fenritia.insuite.common.exception;

/**
 * 一時的にデータベースに接続できず、リトライする必要があるときに送出される。
 */
public class DatabaseBusyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * constructor
     */
    public DatabaseBusyException() {
    }

    public DatabaseBusyException(Throwable cause) {
        super(cause);
    }
    
    public DatabaseBusyException(String reason) {
        super(reason);
    }
    
    public DatabaseBusyException(String reason, Throwable cause) {
        super(reason, cause);
    }
    
}
