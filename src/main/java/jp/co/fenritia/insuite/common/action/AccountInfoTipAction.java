/*
 * Builds the hover tip for an account. It loads the account by the form's ID and, for one kind of
 * account, adds the name of its primary assigned account as a description. It forwards to the tip
 * view only when that description is non-empty.
 */
package jp.co.fenritia.insuite.common.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccount;
import jp.co.fenritia.insuite.common.form.AccountInfoTipForm;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AccountInfoTipAction extends HibikiDispatchAction {

    private static final String REQ_TARGET_ACCOUNT = "target";
    private static final String REQ_DESCRIPTION = "description";

    @Override
    public String defaultFunctionName() {
        return "tip";
    }

    public ActionForward tip(
            final ActionMapping mapping, final ActionForm form,
            final HttpServletRequest request, final HttpServletResponse response)
            throws Exception {

        AccountInfoTipForm actionForm = (AccountInfoTipForm)form;
        AccountManager accountManager =
            Application.getHibikiApplication().getAccountManager();
        Account account = accountManager.getAccountInstance(actionForm.getAccountId());
        // The attribute is set before the null check, so it is present, as null, even when no tip
        // is shown.
        request.setAttribute(REQ_TARGET_ACCOUNT, account);
        if (null == account) {
            // 表示対象名が取れない場合はチップを表示しない。
            return null;
        }

        StringBuilder description = new StringBuilder();
        // Only InsuiteAccount instances of type 1 get a description, and only when the primary
        // assigned account exists and the session's account may see its subordinates. The name is
        // XML-escaped before it is appended.
        if (account instanceof InsuiteAccount
            && account.getType() == 1) {
            Account parent =
                accountManager.getAccountInstance(account.getPrimaryAssignedAccount());
            if (null != parent
                && parent.canSeeSubordinate(SessionValidator.getAccount(request))) {
                description.append(StringFormatter.escapeXml(parent.getName()));
            }
        }
        String strDescription = description.toString();
        // Any other case leaves the description empty. Returning null means no forward, so no tip
        // body is rendered.
        if (strDescription.length() == 0) {
            return null;
        }

        request.setAttribute(REQ_DESCRIPTION, description.toString());

        return mapping.findForward("tip");
    }

}
