/*
 * Hands out the ZipCode implementation; the no-argument form passes the application's system
 * locale, but the locale is then ignored.
 */
package jp.co.fenritia.insuite.common.zipcode;

import java.util.Locale;

import jp.co.fenritia.insuite.common.zipcode.impl.InsuiteZipCode;
import jp.co.fenritia.insuite.system.Application;

public class ZipCodeManager {

    public static ZipCode getConverter() {
        return getConverter(Application.getHibikiApplication().getSystemLocale());
    }

    public static ZipCode getConverter(Locale locale) {
        // always use Insuite's internal system
        return InsuiteZipCode.getInstance();
    }

}
