/*
 * Picks and prepares the error page for a failed request. A request whose path is not a .do, .hbx
 * or .vm resource is redirected to Error.do, so the error is shown through an action. Otherwise
 * the exception Struts stored, or one built from the container's error status, becomes action
 * messages. The layout and mobile markers on the request then choose among three error forwards.
 */
package jp.co.fenritia.insuite.common.action;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 全ての例外エラー を補足するアクションです。
 * 
 */
public class ErrorAction extends Action {
    private static final int NORMAL = 0;
    private static final int PANEL = 1;
    private static final int MOBILE = 2;
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        int type = NORMAL;
        
        // With no request URL, the extension check is skipped and handling goes straight to the
        // messages.
        URL url = 
            (request.getRequestURL() != null)? new URL(request.getRequestURL().toString()) : null;
        if (url != null) {
            String path = url.getPath();
            if (!(path.endsWith(".do") || path.endsWith(".hbx") || path.endsWith(".vm"))) {
                ResponseWrapper.sendAbsoluteRedirect(response, "Error.do");
                return null;
            }
        }
        
        Object o = request.getAttribute(Globals.EXCEPTION_KEY);
        if (o == null) {
            // When Struts stored no exception, the container's error attributes supply one. Status
            // 404, for example, gives message key error.http.404, with the container's message, or
            // an empty string, as argument.
            Object errorCode = request.getAttribute("javax.servlet.error.status_code");
            if (errorCode instanceof Integer) {
                o = new ActionErrorException(
                    "error.http." + errorCode, "HBK",
                    StringUtils.defaultString((String)
                        request.getAttribute("javax.servlet.error.message")));
            }
        }
        // A stored exception of any other type adds no messages; only the layout and mobile
        // markers then decide the page.
        if (o instanceof ActionErrorException) {
            ActionErrorException ex = (ActionErrorException)o;
            ActionErrors err = new ActionErrors();
            ex.addToActionErrorsForProperty(err, "error");
            // The exception is also stored under its own attribute, so the error page can read it
            // directly.
            request.setAttribute("ActionErrorException", o);
            saveMessages(request, err);
        }
        
        String layout = (String) request.getAttribute("layout");
        if ("settings.vm".equals(layout)) {
            type = PANEL;
        }
        // This test runs after the layout test, so MOBILE wins when both the settings layout and
        // the mobile marker are present.
        if (request.getAttribute(MobileAction.class.getName()) != null) {
            type = MOBILE;
        }
        
        switch (type) {
        case PANEL:
            return mapping.findForward("error-panel");
        case MOBILE:
            return mapping.findForward("error-mobile");
        default:
            return mapping.findForward("error-normal");
        }
    }
}
