/*
 * Package-private checked exception with an optional message, so it can be thrown and caught only
 * inside the plugin package.
 */
package jp.co.fenritia.insuite.plugin;

class CronTimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public CronTimeException() {
        super();
    }

    public CronTimeException(String message) {
        super(message);
    }

}
