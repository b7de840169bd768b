/*
 * Shows one account's details: the info handler, which is also the default dispatch target, looks
 * up the form's account id through the application's account manager, puts the account found on
 * the form and forwards to "info".
 */
package jp.co.fenritia.insuite.common.account.standalone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AccountInfoAction extends HibikiDispatchAction {

    public String defaultFunctionName() {
        return "info";
    }
    
    public ActionForward info(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        AccountInfoForm actionForm = (AccountInfoForm) _actionForm; 

        // The cast expects the manager to return a StandaloneAccount for this id.
        StandaloneAccount account = (StandaloneAccount) Application.getHibikiApplication().getAccountManager().getAccountInstance(actionForm.getAccountId()); 
        
        // An unknown id ends the request with the notFound message instead of forwarding.
        if(account == null) {
            throw new ActionErrorException("AccountInfo.message.notFound", (String) null);
        }
        
        actionForm.setAccount(account);
        
        return mapping.findForward("info");
    }
        
}
