/*
 * Subtype of HibikiPluginException, so a missing plugin can be caught on its own while handlers
 * for the parent still catch it; unlike the parent, it has no no-argument constructor.
 */
package jp.co.fenritia.insuite.plugin;

public class HibikiPluginNotFoundException extends HibikiPluginException {

    private static final long serialVersionUID = 1L;

    public HibikiPluginNotFoundException(String message) {
        super(message);
    }

    public HibikiPluginNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public HibikiPluginNotFoundException(Throwable cause) {
        super(cause);
    }

}
