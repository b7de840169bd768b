/*
 * Holds the settings for linking with ISE, filled one name/value pair at a time by setProperty,
 * which routes each known name to its setter. Unknown names are logged as warnings and ignored,
 * and a null name is ignored without any log. Unset values keep their field defaults, and baseUrl
 * reads back as an empty string rather than null.
 */
package jp.co.fenritia.insuite.common.itsukushima;

import jp.co.fenritia.insuite.system.conf.PropertyBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ISE連携用の設定Bean
 */
public class ItsukushimaConfig {

    /**
     * Null until configured; getBaseUrl turns that into "" so callers that append paths never get
     * the text "null".
     */
    private String baseUrl = null;
    private String sessionLiaisonCGI = "/cgi-bin/custom/pcm_session_liaison.cgi";
    private String cookieName = "INSUITE-Enterprise";

    /**
     * Stored trimmed, or null when blank, via setSoapEndPoint.
     */
    private String soapEndPoint;

    /**
     * Defaults to false when the property is absent.
     */
    private boolean useInsuiteSSO;
    private String insuiteSSOBaseUrl;

    private static final String PROP_BASE_URL = "baseUrl";
    private static final String PROP_SESSION_LIAISON_CGI = "sessionLiaisonCGI";
    private static final String PROP_COOKIE_NAME = "cookieName";
    private static final String PROP_SOAP_ENDPOINT = "soapEndPoint";

    private static final String PROP_USE_INSUITE_SSO = "useInsuiteSSO";
    private static final String PROP_INSUITE_SSO_BASE_URL = "insuiteSSOBaseUrl";

    private static final Log log  = LogFactory.getLog(ItsukushimaConfig.class.getName());

    /**
     * カテゴリー設定値のセッター
     *
     * @param prop プロパティBean
     */
    public void setProperty(PropertyBean prop) {
        String name = prop.getName();
        String value = prop.getValue();
        // A null name skips every branch, so its value is dropped silently.
        if (name != null) {
            if (name.equals(PROP_BASE_URL)) {
                setBaseUrl(value);
            } else if (name.equals(PROP_SESSION_LIAISON_CGI)) {
                setSessionLiaisonCGI(value);
            } else if (name.equals(PROP_COOKIE_NAME)) {
                setCookieName(value);
            } else if (name.equals(PROP_SOAP_ENDPOINT)) {
                setSoapEndPoint(value);
            } else if (name.equals(PROP_USE_INSUITE_SSO)) {
                // Boolean.valueOf is true only for "true" in any letter case; "yes", "1" or null
                // give false.
                setUseInsuiteSSO(Boolean.valueOf(value).booleanValue());
            } else if (name.equals(PROP_INSUITE_SSO_BASE_URL)) {
                setInsuiteSSOBaseUrl(value);
            } else {
                // 未サポートの設定
                log.warn("ignoring unsupported property " + name + ":" + value);
            }
        }
    }

    public String getBaseUrl() {
        return baseUrl != null ? baseUrl : "";
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getCookieName() {
        return cookieName;
    }

    public void setCookieName(String cookieName) {
        this.cookieName = cookieName;
    }

    public String getSessionLiaisonCGI() {
        return sessionLiaisonCGI;
    }

    public void setSessionLiaisonCGI(String sessionLiaisonCGI) {
        this.sessionLiaisonCGI = sessionLiaisonCGI;
    }

    public String getSoapEndPoint() {
        return soapEndPoint;
    }

    public void setSoapEndPoint(String soapEndPoint) {
        // trimToNull maps "  " and null to null and " abc " to "abc".
        this.soapEndPoint = StringUtils.trimToNull(soapEndPoint);
    }

    public boolean isUseInsuiteSSO() {
        return useInsuiteSSO;
    }

    public void setUseInsuiteSSO(boolean useInsuiteSSO) {
        this.useInsuiteSSO = useInsuiteSSO;
    }

    public String getInsuiteSSOBaseUrl() {
        return insuiteSSOBaseUrl;
    }

    public void setInsuiteSSOBaseUrl(String insuiteSSOBaseUrl) {
        this.insuiteSSOBaseUrl = insuiteSSOBaseUrl;
    }

}
