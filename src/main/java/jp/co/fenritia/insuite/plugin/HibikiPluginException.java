/*
 * Checked exception for plugin failures, with constructors for no detail, a message, a cause, or
 * both a message and a cause.
 */
package jp.co.fenritia.insuite.plugin;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public class HibikiPluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public HibikiPluginException() {
        super();
    }

    public HibikiPluginException(String message) {
        super(message);
    }

    public HibikiPluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public HibikiPluginException(Throwable cause) {
        super(cause);
    }

    /**
     * Always throws: the new exception's cause is an ActionErrorException built from the message
     * key and bundle, which callers can reach through getCause.
     */
    public static void fire(String key, String bundle) throws Exception {
        throw new HibikiPluginException(new ActionErrorException(key, bundle));
    }

}
