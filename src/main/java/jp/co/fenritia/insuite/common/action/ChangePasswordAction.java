/*
 * Lets the logged-in viewer change their own password through a dispatch action whose default
 * function is changePassword. changePassword rejects viewers who may not change passwords and, on
 * a POST with a non-blank new password, checks that the confirmation matches before calling the
 * account manager. Both the check and the update report their outcome as action messages, and the
 * same view is always forwarded to.
 */
package jp.co.fenritia.insuite.common.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.ChangePasswordForm;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class ChangePasswordAction extends HibikiDispatchAction {

	@Override
	public String defaultFunctionName() {
		return "changePassword";
	}

	public ActionForward changePassword(ActionMapping mapping,
			ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Account viewer = SessionValidator.getRequestAccount();
		// Refusal throws before the form is read, for GET and POST alike.
		if (!viewer.canChangePassword()) {
			throw new ActionErrorException("ChangePassword.message.notAllowed", "HBK");
		}
		ChangePasswordForm actionForm = (ChangePasswordForm)_actionForm;
		String method = request.getMethod();
		// A GET only shows the form; a POST with a blank new password also changes nothing and
		// adds no message.
		if ("POST".equalsIgnoreCase(method)) {
			if (StringUtils.isNotBlank(actionForm.getNewPassword())) {
				if (verifyNewPassword(viewer,actionForm,request)) {
					changePassword(request,viewer,actionForm.getNewPassword());
				}
			}
		}
		return mapping.findForward("changePassword");

	}

	private void changePassword(HttpServletRequest request,
			Account account, String password) {
		ActionMessages actionMessages = getActionMessages(request);
		try {
			// Failures are logged and turned into a "receipt" message instead of propagating, so
			// the page renders in both cases.
			Application.getHibikiApplication()
				.getAccountManager().changePassword(account, password);
			actionMessages.add("receipt",
					new ActionMessage("ChangePassword.message.receiptForUpdate"));
		} catch (Exception e) {
			log.error("Failed to changePassword.", e);
			actionMessages.add("receipt",
					new ActionMessage("ChangePassword.message.failedToUpdate"));
		}
	}

	private boolean verifyNewPassword(Account viewer,
			ChangePasswordForm actionForm, HttpServletRequest request) {
		// TODO: Insuiteのセキュリティポリシーに合致する入力チェック
		// ここで入力チェックを行う。
		ActionMessages actionMessages = getActionMessages(request);
		String p1 = actionForm.getNewPassword();
		String p2 = actionForm.getNewPasswordVerify();
		// A missing confirmation or new password reports the same notMatched error as a mismatch.
		if (p1 == null || p2 == null) {
			actionMessages.add("error",
					new ActionMessage("ChangePassword.message.notMatched"));
			return false;
		}
		// "abc" and "abc" pass; "abc" and "abd" fall through to the error below.
		if (p1 != null && p1.equals(p2)) {
			return true;
		}
		// error... return error message
		actionMessages.add("error",
				new ActionMessage("ChangePassword.message.notMatched"));
		return false;
	}

}
