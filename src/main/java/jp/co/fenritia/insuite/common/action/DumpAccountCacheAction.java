/*
 * Serves two CSV downloads of the account manager's in-memory caches, open only to system admins
 * on the web service host. list dumps the account-list cache, a map from key to count, and account
 * dumps the account cache, a list of packed id/type integers. Both methods first run the shared
 * host-and-admin check from DumpDefaultSettingsAction. They then set no-cache attachment headers
 * through setupFileDownloadResponseHeader, write CRLF-terminated rows to the response writer, and
 * return null. When the manager or its cache is null, nothing is written and the response stays
 * empty.
 */
package jp.co.fenritia.insuite.common.action;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * アカウントキャッシュの確認用アクション
 *
 */
public class DumpAccountCacheAction extends DispatchAction {
    private static Log log = LogFactory.getLog(DumpAccountCacheAction.class);

    /**
     * Struts calls this when the request names no dispatch method, so a bare request gets the
     * list-cache dump.
     */
    @Override
    protected ActionForward unspecified(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return list(mapping, form, request, response);
    }

    public ActionForward list(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        // The check throws its own ActionErrorException when session verification fails. A false
        // return from it becomes the no-permission error here.
        if (!DumpDefaultSettingsAction.isWebServiceHostAndSystemAdmin(request)) {
            throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
        }

        InsuiteAccountManager iam = ((HibikiApplicationImpl)Application.getHibikiApplication()).findInsuiteAccountManager();
        if (iam != null) {
            Map<String, Integer> map = iam.getAccountListCacheAsMap();
            if (map != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                // The name joins a prefix and the current time in yyyyMMddHHmmss, so downloads
                // made in different seconds get distinct names.
                String fileName = String.format("%s-%s.csv", "AccountListCache", df.format(new Date()));
                // Headers are set before getWriter is called and before any output, since they
                // cannot change once the response is committed.
                setupFileDownloadResponseHeader(request, response, fileName);
                response.setContentType("text/csv");

                try {
                    PrintWriter writer = response.getWriter();

                    writer.printf("LIST_KEY,LIST_ID,COUNT_OF_ACCOUNT_ID\r\n");
                    // The keys are copied into a naturally sorted list, so rows come out in string
                    // order whatever the map's own iteration order is.
                    ImmutableList<String> keys = Ordering.natural().immutableSortedCopy(map.keySet());
                    for (String cacheKey : keys) {
                        // Each key is split at its last hyphen: "a-b-7" gives LIST_KEY "a-b" and
                        // LIST_ID "7". A key with no hyphen gives the whole key and an empty
                        // LIST_ID.
                        String listKey = StringUtils.substringBeforeLast(cacheKey, "-");
                        String listId = StringUtils.substringAfterLast(cacheKey, "-");
                        writer.printf("%s,%s,%d\r\n", listKey, listId, map.get(cacheKey));
                    }
                    writer.flush();
                    log.info(String.format("OK, file %s downloaded successful", fileName));
                } catch (IOException e) {
                    log.error(String.format("Failed on download file %s", fileName), e);
                }
            }
        }
        // Null tells Struts the response is already written and no forward follows.
        return null;
    }

    /**
     * ファイルダウンロード用のレスポンスヘッダーをセットする。
     *
     * @param request リクエスト
     * @param response レスポンス
     * @param filename ファイル名
     */
    private void setupFileDownloadResponseHeader(HttpServletRequest request, HttpServletResponse response, String filename) {

        // These three headers together keep HTTP/1.1 caches, HTTP/1.0 caches and expiry-based
        // caches from reusing the dump, since Expires is set to a date already past.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);

        // A null name falls back to inline display instead of an attachment; both callers here
        // always pass a name.
        if (filename != null) {
            response.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", filename));
        } else {
            response.addHeader("Content-Disposition", "inline");
        }
    }

    /**
     * Unlike list, this is reached only when the dispatch parameter names account.
     */
    public ActionForward account(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        if (!DumpDefaultSettingsAction.isWebServiceHostAndSystemAdmin(request)) {
            throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
        }

        InsuiteAccountManager iam = ((HibikiApplicationImpl)Application.getHibikiApplication()).findInsuiteAccountManager();
        if (iam != null) {
            List<Integer> list = iam.getAccountCacheAsIdTypeList();
            if (list != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String fileName = String.format("%s-%s.csv", "AccountCache", df.format(new Date()));
                setupFileDownloadResponseHeader(request, response, fileName);
                response.setContentType("text/csv");

                try {
                    PrintWriter writer = response.getWriter();

                    writer.printf("ACCOUNT_ID,TYPE\r\n");
                    // 上位桁がアカウントID、1の位が種別
                    for (Integer idType : list) {
                        // Each element packs the account id times ten plus a one-digit type, so
                        // 12345 becomes id 1234 and type 5.
                        writer.printf("%d,%d\r\n", idType / 10, idType % 10);
                    }
                    
                    writer.flush();
                    log.info(String.format("Successful downloaded file %s", fileName));
                } catch (IOException e) {
                    log.error(String.format("Failed on download file %s", fileName), e);
                }
            }
        }
        return null;
    }
}
