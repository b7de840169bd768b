/*
 * Unchecked exception with no state of its own; its four constructors pass an optional reason and
 * cause straight to RuntimeException.
 */
package jp.co.fenritia.insuite.common.exception;

public class MaxNumberOfFindException extends RuntimeException {

    private static final long serialVersionUID = 1L;
  
    public MaxNumberOfFindException() {
        super();
     }

    public MaxNumberOfFindException(Throwable cause) {
        super(cause);
    }
    
    public MaxNumberOfFindException(String reason) {
        super(reason);
    }

    public MaxNumberOfFindException(String reason, Throwable cause) {
        super(reason, cause);
    }
    
}
