package jp.co.fenritia.insuite.system.conf;

import jp.co.fenritia.insuite.system.Application;

/**
 * Switches read from the system defaults (default.xml) on each call, so a reloaded file applies at
 * once. All are off unless set, which suits the stand-alone start without the host groupware.
 */
public class DefaultConfig {

    /**
     * Whether the host groupware (its database isdb, holidays, account attributes, Chiwawa) is
     * used.
     */
    public static boolean isInsuiteEnabled() {
        return Application.getHibikiApplication()
                .getSystemDefault().defaultBoolean("system.insuite.enabled", false);
    }

    /**
     * Whether passwords are checked against the host groupware's account table directly instead
     * of the account cache. Only counts when {@link #isInsuiteEnabled()}.
     */
    public static boolean isVerifyPasswordByInsuite() {
        return Application.getHibikiApplication()
                .getSystemDefault().defaultBoolean("system.insuite.verify-password", false);
    }

    /**
     * Debug mode: error pages carry the stack trace, templates may show debug output.
     */
    public static boolean isDebug() {
        return Application.getHibikiApplication()
                .getSystemDefault().defaultBoolean("system.debug", false);
    }
}
