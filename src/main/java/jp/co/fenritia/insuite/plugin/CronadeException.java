package jp.co.fenritia.insuite.plugin;

/**
 * Checked exception with message constructors only; it takes no cause.
 */
class CronadeException extends Exception {

    private static final long serialVersionUID = 1L;

    public CronadeException() {
        super();
    }

    public CronadeException(String message) {
        super(message);
    }

}
