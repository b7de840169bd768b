/*
 * Unchecked exception that carries one Struts ActionError, built from a message key and its
 * arguments, plus an optional resource bundle name used to render it. fire and
 * extractActionErrorException let a catch site do one of two things: rethrow an
 * ActionErrorException found on the exception or within a bounded depth of its causes, or wrap
 * anything else in a generic system error. getMessage renders the key through HibikiMessageTool in
 * the request locale when a bundle is set. addToActionErrorsForProperty hands the stored error to
 * a caller's ActionErrors under a property.
 */
package jp.co.fenritia.insuite.common.exception;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ActionErrorException extends RuntimeException {

	private static final long serialVersionUID = 6333896191773428565L;
    /**
     * Built once in each constructor from the same key stored below, so getKey and err.getKey()
     * agree; getMessage reads the key from err.
     */
    private final ActionError err;
    private final String key;
    /**
     * Not final so setBundle can add a bundle later; while it is null, getMessage returns the bare
     * key.
     */
    private String bundle;

    public String getKey() {
        return key;
    }

    public ActionErrorException(String key) {
        this.key = key;
        err = new ActionError(key);
    }
    public ActionErrorException(String key, String bundle) {
        this.key = key;
        err = new ActionError(key);
        this.bundle = bundle;
    }
    public ActionErrorException(String key, String bundle, Object param1) {
        this.key = key;
        err = new ActionError(key, param1);
        this.bundle = bundle;
    }
    public ActionErrorException(String key, String bundle, Object param1, Object param2) {
        this.key = key;
        err = new ActionError(key, param1, param2);
        this.bundle = bundle;
    }
    public ActionErrorException(String key, String bundle, Object param1, Object param2, Object param3) {
        this.key = key;
        err = new ActionError(key, param1, param2, param3);
        this.bundle = bundle;
    }
    /**
     * Calls with zero to three arguments after the bundle bind to the fixed-arity constructors
     * above, because Java picks those before varargs; this one takes four or more arguments, or an
     * array.
     */
    public ActionErrorException(String key, String bundle, Object ...params) {
        this.key = key;
        err = new ActionError(key, params);
        this.bundle = bundle; 
    }

    public ActionErrorException(Throwable cause, String key, String bundle) {
        super(cause);
        this.key = key;
        err = new ActionError(key);
        this.bundle = bundle;
    }
    public ActionErrorException(Throwable cause, String key, String bundle, Object param1) {
        super(cause);
        this.key = key;
        err = new ActionError(key, param1);
        this.bundle = bundle;
    }
    public ActionErrorException(Throwable cause, String key, String bundle, Object param1, Object param2) {
        super(cause);
        this.key = key;
        err = new ActionError(key, param1, param2);
        this.bundle = bundle;
    }
    public ActionErrorException(Throwable cause, String key, String bundle, Object param1, Object param2, Object param3) {
        super(cause);
        this.key = key;
        err = new ActionError(key, param1, param2, param3);
        this.bundle = bundle;
    }
    public ActionErrorException(Throwable cause, String key, String bundle, Object ...params) {
        super(cause);
        this.key = key;
        err = new ActionError(key, params);
        this.bundle = bundle; 
    }

    /**
     * Never returns normally. An ActionErrorException found on cause or in its chain is rethrown
     * as is, keeping its key and bundle. Anything else, including null, becomes the private
     * generic system error wrapping cause.
     */
    public static void fire(Throwable cause) throws ActionErrorException{
        ActionErrorException e = extractActionErrorException(cause);
        if (e != null) {
            // カスケードしているActionErrorExceptionをそのまま上位にスロー
            throw e;
        } else {
            // システムエラー   
            throw new ActionErrorException(cause); 
        }
    }
    public static ActionErrorException extractActionErrorException(Throwable t){
        if (t == null) {
            return null;
        } else if (t instanceof ActionErrorException){
            return (ActionErrorException)t;
        }
        
        Throwable c = t.getCause();
        if (c instanceof ActionErrorException){
            return (ActionErrorException)c;
        }
        
        // Checks at most ten further causes after the direct one, so with t at depth 0 the search
        // reaches depth 11. A deeper ActionErrorException, or a chain that ends first, yields
        // null. The bound also ends the walk on a cause chain that loops back on itself.
        int i = 10;
        while (i-- > 0 && c != null) {
            c = c.getCause();
            if (c instanceof ActionErrorException) {
                return (ActionErrorException)c;
            }
        }
        
        return null;
    }
    
    /**
     * Only fire uses this: the generic system error with key error.message.exception in bundle
     * HBK.
     */
    private ActionErrorException(Throwable cause) {
        super(cause);
        key = "error.message.exception";
        err = new ActionError(key);
        bundle = "HBK";
    }
    public void addToActionErrorsForProperty(ActionErrors errors, String property) {
        errors.add(property, err);
    }
    public ActionError getError() {
        return err;
    }
    /**
     * Delegates so that both message methods, and Throwable.toString, which calls
     * getLocalizedMessage, show the rendered text.
     */
    public String getLocalizedMessage() {
        return getMessage();
    }
    /**
     * Renders with the request locale from SessionValidator and the stored arguments. If that
     * lookup throws for any reason, the bare key is returned, so this method does not throw.
     */
    public String getMessage() {
        String key = err.getKey();
        if (bundle == null) {
            return key;
        } else {
            try {
                return new HibikiMessageTool(SessionValidator.getRequestLocale()).get(key, bundle, err.getValues());
            } catch (Exception e) {
                return key;
            }            
        }
    }
    public String getBundle() {
        return bundle;
    }
    public Object[] getValues() {
        return err.getValues();
    }
    public void setBundle(String bundle) {
        this.bundle = bundle;
    }
    /**
     * Sets this as the cause only when outer has none, keeping any existing cause. It returns
     * outer so a caller can write throw e.setAsCauseFor(new SomeException()).
     */
    public Exception setAsCauseFor(Exception outer) {
        if (outer.getCause() == null) {
            outer.initCause(this);            
        }
        return outer;
    }
    public RuntimeException setAsCauseFor(RuntimeException outer) {
        if (outer.getCause() == null) {
            outer.initCause(this);            
        }
        return outer;
    }
}
