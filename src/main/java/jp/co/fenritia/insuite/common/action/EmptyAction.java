/*
 * Forwards every request, whatever its form or parameters, to the mapping's "success" forward with
 * no other work.
 */
package jp.co.fenritia.insuite.common.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 空アクションです。
 * success フォワードを返すだけです。
 *
 */
public class EmptyAction extends Action {
    @Override
    public ActionForward execute(ActionMapping mapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        return mapping.findForward("success");
    }
}
