/*
 * Carries a non-empty Struts ActionErrors collection out of a call as an unchecked exception. Only
 * throwUnlessEmpty sets the errors field, storing the caller's own collection, and
 * addToActionErrors merges those errors into another collection.
 */
package jp.co.fenritia.insuite.common.exception;

import org.apache.struts.action.ActionErrors;

public class ActionErrorsException extends RuntimeException {

    static final long serialVersionUID = 1L;
 
    private ActionErrors errors;

    public static void throwUnlessEmpty(ActionErrors errors) throws ActionErrorsException {
        if (errors.isEmpty()) {
            return; 
        }
        
        ActionErrorsException ex = new ActionErrorsException();
        ex.errors = errors;
        throw ex;
    }
   
    public void addToActionErrors(ActionErrors errors) {
        errors.add(this.errors);
    }
   
}
