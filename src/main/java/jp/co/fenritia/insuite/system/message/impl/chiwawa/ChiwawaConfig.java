/*
 * Loads and caches the settings for sending Chiwawa messages: the on/off switch, a secret key read
 * from a configuration file, and the API URLs, company ID and optional proxy taken from the first
 * usable row of the IS_CHIWAWA_SETTINGS table. Callers reach the cached values through static
 * getters, and isChiwawaEnabled calls init first so that the values are reloaded at most once
 * every five minutes. The other getters simply return whatever the last load left in the static
 * fields, so they should be used after isChiwawaEnabled or init. Timeouts, retry count and the
 * context URL are instead read fresh from the system-default settings on every call.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import com.google.common.io.Files;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChiwawaConfig {
    private static final Log log = LogFactory.getLog(ChiwawaConfig.class);
    private static final Lock lock = new ReentrantLock();
    private static final String OAUTH_BASE_URL = "hibiki.oauth.base-url";

    /**
     * Starts at 0, so the very first init call always sees a huge elapsed time and loads.
     */
    private static volatile long lastUpdateTime;

    private static boolean chiwawaEnabled;
    private static String secretKey;
    private static String apiBaseUrl;
    private static String oauthBaseUrl;
    private static String companyId;

    private static String proxyHost;
    private static int proxyPort;
    private static String proxyProtocol;
    private static String proxyUserId;
    private static String proxyPasswd;

    /**
     * This method should be called before using this class.
     */
    public static void init() {
        // Loads are throttled: within five minutes of the last attempt this returns at once and
        // keeps the current values.
        long duration = System.currentTimeMillis() - lastUpdateTime;
        if (duration < TimeUnit.MINUTES.toMillis(5)) {
            return;
        }

        // tryLock does not wait, so a thread that arrives while another is loading returns
        // straight away with the old values instead of loading again.
        if (lock.tryLock()) {
            // The timestamp is taken before loading, so a load that throws is also not retried for
            // five minutes.
            lastUpdateTime = System.currentTimeMillis();
            try {
                _init();
            } catch (Exception e) {
                // Any failure turns sending off, but the fields filled by an earlier successful
                // load keep their values.
                chiwawaEnabled = false;
                log.warn("Failed to init chiwawa config. " + e.getMessage());
            } finally {
                lock.unlock();
            }
        }
    }

    private static void _init() throws Exception {
        HibikiApplication hibiki = Application.getHibikiApplication();
        // Sending is turned off when either the chiwawa switch (default true) or the InSuite
        // switch is off, and the secret file and table are then not read at all.
        if (!isChiwawaConfigEnabled() || !DefaultConfig.isInsuiteEnabled()) {
            chiwawaEnabled = false;
            log.info("system.message.chiwawa.enabled=false. Chiwawa message disabled.");
            return; // disabled
        }

        File secretFile = hibiki.getConfFile("chiwawaSecretKey");
        if (secretFile != null && secretFile.exists()) {
            byte[] bytes = Files.toByteArray(secretFile);
            // The file's bytes are decoded with the platform default charset and trimmed, so a
            // file holding only whitespace yields an empty key and fails the check further down.
            secretKey = StringUtils.trim(new String(bytes));
        } else {
            secretKey = "CHIWAWA_SECRET_KEY_PLACEHOLDER"; // default when no secret file exists
        }

        if (TableUtils.tableExistsInDataSource("IS_CHIWAWA_SETTINGS", "isdb")) {
            // read config
            try (DatabaseSession db = hibiki.getDatabaseSession("isdb")) {
                // Only the first row whose API base URL is not null is used. If no such row
                // exists, the fields keep their previous values, which are null on a first load,
                // so the companyId check below throws.
                new DatabaseSessionQueryRunner(db).query("select * from IS_CHIWAWA_SETTINGS where CHIWAWA_API_BASE_URL is not null", new ResultSetHandler<Object>() {
                    @Override
                    public Object handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            companyId = StringUtils.trim(rs.getString("COMPANY_ID"));
                            apiBaseUrl = StringUtils.trim(rs.getString("CHIWAWA_API_BASE_URL"));
                            oauthBaseUrl = StringUtils.trim(rs.getString("OAUTH_API_BASE_URL"));
                            // the proxy columns may not exist in the table schema
                            if (hasProxyHostColumn(rs)) {
                                proxyHost = StringUtils.trim(rs.getString("CHIWAWA_API_PROXY_HOST"));
                                proxyPort = rs.getInt("CHIWAWA_API_PROXY_PORT");
                                proxyProtocol = rs.getString("CHIWAWA_API_PROXY_PROTOCOL");
                                proxyUserId = StringUtils.trim(rs.getString("CHIWAWA_API_PROXY_USERID"));
                                proxyPasswd = StringUtils.trim(rs.getString("CHIWAWA_API_PROXY_PASSWD"));
                            }

                        }
                        return null;
                    }

                    private boolean hasProxyHostColumn(ResultSet rs) throws SQLException {
                        ResultSetMetaData meta = rs.getMetaData();
                        for (int i = 0; i < meta.getColumnCount(); i++) {
                            // JDBC column indexes start at 1, so loop index 0 maps to column 1.
                            int seq = i + 1;
                            if ("CHIWAWA_API_PROXY_HOST".equalsIgnoreCase(meta.getColumnName(seq))) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        } else {
            throw new Exception("Table IS_CHIWAWA_SETTINGS is not exist in isdb.");
        }

        // The three checks run in order and the first empty value ends the load with an exception,
        // which init turns into disabled.
        if (StringUtils.isEmpty(secretKey)) {
            throw new Exception("secretKey is empty.");
        }
        if (StringUtils.isEmpty(companyId)) {
            throw new Exception("No valid config exists in IS_CHIWAWA_SETTINGS.");
        }
        if (StringUtils.isEmpty(apiBaseUrl)) {
            throw new Exception("apiBaseUrl is empty.");
        }

        chiwawaEnabled = true;
        log.info("Chiwawa message enabled.");
    }

    public static String getSecretKey() {
        return secretKey;
    }

    public static String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public static String getOAuthBaseUrl() {
        // The system-default setting under hibiki.oauth.base-url is looked up with the table's
        // OAuth URL passed as the fallback argument.
        String defaultOAuthBaseUrl = Application.getHibikiApplication().getSystemDefault().defaultString(OAUTH_BASE_URL, oauthBaseUrl);
        return defaultOAuthBaseUrl;
    }

    public static String getCompanyId() {
        return companyId;
    }

    public static boolean isChiwawaEnabled() {
        init();
        return chiwawaEnabled;
    }

    public static boolean isChiwawaConfigEnabled() {
        return Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.message.chiwawa.enabled", true);
    }

    public static boolean isBreakdownGroup() {
        return Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.message.chiwawa.sender.break-down-group", false);
    }

    public static boolean isSendToLog() {
        return Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.message.chiwawa.sender.send-to-log", false);
    }

    /**
     * @return unit is second
     */
    public static int getConnectTimeout() {
        return Application.getHibikiApplication().getSystemDefault().defaultInt("system.message.chiwawa.sender.connect-timeout", 20);
    }

    /**
     * @return unit is second
     */
    public static int getSocketTimeout() {
        return Application.getHibikiApplication().getSystemDefault().defaultInt("system.message.chiwawa.sender.socket-timeout", 100);
    }

    /**
     * @return Max send times. Default is 3.
     */
    public static int getMaxTry() {
        return Application.getHibikiApplication().getSystemDefault().defaultInt("system.message.chiwawa.sender.maxTry", 3);
    }

    /**
     * @return The context url for chiwawa without trailing slashes. Never null.
     */
    public static String getSmartdbContextUrl() {
        String contextUrlForGeneralClient = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl();
        String contextUrlForChiwawa = Application.getHibikiApplication().getSystemDefault().defaultString("system.message.chiwawa.smartdb-context-url", contextUrlForGeneralClient);
        // A null setting becomes an empty string, which keeps the "never null" promise.
        contextUrlForChiwawa = StringUtils.defaultString(contextUrlForChiwawa);
        // Every trailing slash is removed, not just one. For example, "a/b//" becomes "a/b", and
        // "/" becomes "".
        while (StringUtils.endsWith(contextUrlForChiwawa, "/")) {
            contextUrlForChiwawa = contextUrlForChiwawa.substring(0, contextUrlForChiwawa.length() - 1);
        }
        return contextUrlForChiwawa;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    public static String getProxyProtocol() {
        return proxyProtocol;
    }

    public static String getProxyUserId() {
        return proxyUserId;
    }

    public static String getProxyPasswd() {
        return proxyPasswd;
    }
}
