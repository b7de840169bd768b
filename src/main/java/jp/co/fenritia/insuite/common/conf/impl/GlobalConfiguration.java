package jp.co.fenritia.insuite.common.conf.impl;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

/**
 * The level above the top accounts' settings: the system defaults (default.xml).
 */
public class GlobalConfiguration {

    /**
     * @return the system defaults, null before they are loaded
     */
    public static Configuration getInstance() {
        return Application.getHibikiApplication().getSystemDefault();
    }
}
