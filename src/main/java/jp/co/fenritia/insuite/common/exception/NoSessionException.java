/*
 * Unchecked exception with no state of its own; each constructor passes an optional reason and
 * cause straight to RuntimeException.
 */
package jp.co.fenritia.insuite.common.exception;

public class NoSessionException extends RuntimeException {

    private static final long serialVersionUID = 1L;
  
    public NoSessionException() {
        super();
     }

    public NoSessionException(Throwable cause) {
        super(cause);
    }
    
    public NoSessionException(String reason) {
        super(reason);
    }

    public NoSessionException(String reason, Throwable cause) {
        super(reason, cause);
    }
    
}
