/*
 * Provides a CSV download of the system default settings for system admins, and holds the static
 * access check that the account cache dump reuses. execute gates on isWebServiceHostAndSystemAdmin
 * and reads the defaults as an immutable key/value map from the XML configuration. It then sets
 * no-cache attachment headers and writes a sorted key,value listing through CSVWriter. The check
 * tests the request host, then verifies the session, then asks the system-admin permission checker
 * about the session's account, in that order.
 */
package jp.co.fenritia.insuite.common.action;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.conf.impl.XmlConfiguration;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;
import jp.co.fenritia.insuite.system.SystemAdminPermission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 初期設定一覧ダンプ用のアクション
 *
 */
public class DumpDefaultSettingsAction extends Action {
    private static Log log = LogFactory.getLog(DumpDefaultSettingsAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        if (!isWebServiceHostAndSystemAdmin(request)) {
            throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
        }

        Configuration systemConf = Application.getHibikiApplication().getSystemDefault();
        // The cast expects the system default configuration to be an XmlConfiguration; any other
        // Configuration fails here with ClassCastException.
        XmlConfiguration xmlConf = (XmlConfiguration)systemConf;
        ImmutableMap<String, String> defaulSetting = xmlConf.getImmutableMap();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // This name uses an underscore between prefix and timestamp, where the account cache dumps
        // use a hyphen.
        String fileName = String.format("%s_%s.csv", "DefaultSetting", dateFormat.format(new Date()));

        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("text/csv");
        if (fileName != null) {
            response.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", fileName));
        } else {
            response.addHeader("Content-Disposition", "inline");
        }

        try {
            PrintWriter writer = response.getWriter();
            // Sorting the keys naturally gives a fixed row order whatever the map's own order is.
            ImmutableList<String> keys = Ordering.natural().immutableSortedCopy(defaulSetting.keySet());
            // CSVWriter は try~finally で確実に close する
            CSVWriter csvWriter = new CSVWriter(writer);
            try {
                // A header row goes out first, then one key,value row per setting.
                csvWriter.writeLine("key", "value");
                for (String key : keys) {
                    csvWriter.writeLine(key, defaulSetting.get(key));
                }
                csvWriter.flush();
            } finally {
                csvWriter.close();
            }
            log.info(String.format("OK, file %s downloaded successful", fileName));
        } catch (IOException e) {
            log.error(String.format("Failed on download file %s", fileName), e);
        }
        return null;
    }

    /**
     * Returns false when the host is not the web service host or the account lacks system admin
     * permission. It throws ActionErrorException when session verification fails, so callers must
     * handle both a false return and an exception.
     */
    public static boolean isWebServiceHostAndSystemAdmin(HttpServletRequest request) {
        boolean isWebServiceHost = Application.getHibikiApplication().getConfigurations().getSystemConfig()
                .isWebServiceHost(request);
        // The host test runs first, so requests from other hosts are turned away without touching
        // the session.
        if (!isWebServiceHost) {
            log.info("Access rejected for none webServiceHost.");
            return false;
        }

        try {
            SessionValidator.verifySession(request);
        } catch (ActionErrorException e) {
            // Application errors pass through unchanged, so their own message keys reach the error
            // page.
            throw e;
        } catch (Exception e) {
            // Not leak exception detail info.
            log.info("error trying to verify session", e);
            throw new ActionErrorException("error.message.exception", "HBK");
        }

        // The request account is looked up only after verifySession has returned without throwing.
        PermissionChecker permissionChecker = new SystemAdminPermission();
        boolean isSystemAdmin = permissionChecker.check(new PermissionChecker.PermissionContext(
            SessionValidator.getRequestAccount()));
        return isSystemAdmin;
    }
}
