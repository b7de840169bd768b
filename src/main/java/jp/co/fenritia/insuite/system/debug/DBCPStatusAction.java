/*
 * Shows a page listing the status of each database connection pool the application holds. execute
 * first requires system-admin or API access and throws ActionErrorException otherwise. It then
 * takes the function name from the form, falling back to the default, and stores the requested
 * stack trace depth for the view. The only function it dispatches is the status listing. That
 * listing asks each pool in the application's map for its status and forwards to the status view.
 */
package jp.co.fenritia.insuite.system.debug;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.filters.ApiAccessFilter;
import jp.co.fenritia.insuite.system.rdb.DBCPStatus;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPool;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * DB CPステータス画面用Actionです。
 *
 */
public class DBCPStatusAction extends Action {

    /** 画面遷移先キー：DBCPステータス画面 */
    private static final String REQ_DBCP_STATUS = "dbcpStatus";

    /**
     * Used when the form gives no function name. It must equal the string that execute dispatches
     * on, or the default request fails with NoSuchMethodException.
     */
    public String defaultFunctionName() {
        return "dbcpStatus";
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // システム管理者機能へのアクセス権チェック
        if (! ApiAccessFilter.canAccessAPIorSystemAdminPage(request)) {
            // The permission check runs before the form is even read, so a request without rights
            // fails whatever its parameters.
            throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
        }

        // The cast relies on the action mapping supplying a DBCPStatusForm; any other form type
        // raises ClassCastException here.
        DBCPStatusForm actionForm = (DBCPStatusForm) _actionForm;

        String func = actionForm.getFunc();
        // Both null and empty mean "no function requested" and select the default.
        if( func == null || func.length() == 0 ) {
            func = defaultFunctionName();
        }

        // スタックトレースの長さ
        int depth = NumberUtils.toInt(request.getParameter("stackTraceDepth"), 11);
        // NumberUtils.toInt returns the fallback for a missing or non-numeric parameter. For
        // example, "abc" gives 11 and "20" gives 20.
        request.setAttribute("stackTraceDepth", depth);
        
        // メソッド呼び出し
        if( "dbcpStatus".equals(func) ) {
            // Only "dbcpStatus" is routed; any other name reaches the NoSuchMethodException below.
            return dbcpStatus( mapping, _actionForm, request, response );
        } else {
            // 定義されていない場合には例外をスロー
            throw new NoSuchMethodException( func + " is not a method of DBCPStatusAction.");
        }
    }

    /**
     * DBCPステータス画面を表示します。(get)
     *
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return ActionForward
     */
    public ActionForward dbcpStatus(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The list is exposed under the same key the view is forwarded by.
        request.setAttribute("dbcpStatus", getDBCPStatus());
        
        // 設定パネルを表示するためのキャッシュを設定
        SettingPanelsContainer.setToRequest(request);

        return mapping.findForward(REQ_DBCP_STATUS);
    }

    /**
     * Each map key is passed to its pool's getStatus as the pool name. The list follows the map's
     * iteration order, and an empty map yields an empty list rather than null.
     */
    private List<DBCPStatus> getDBCPStatus() {
        List<DBCPStatus> statusList = new ArrayList<DBCPStatus>();
        Map<String, DBConnectionPool> dbcpMap = Application.getHibikiApplication().getDBConnectionPool();
        for (Map.Entry<String, DBConnectionPool> entry : dbcpMap.entrySet()) {
            DBConnectionPool dbcp = entry.getValue();
            DBCPStatus status = null;
            try {
                status = dbcp.getStatus(entry.getKey());
                // A status is added only when getStatus completes. A pool that throws
                // ConcurrentModificationException is simply left out of the list.
                statusList.add(status);
            } catch (ConcurrentModificationException e) {
                // 取得中にプールが変更された場合はそのプールを表示対象外とする
            }
        }
        
        return statusList;
    }
}
