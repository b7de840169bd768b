/*
 * Sends the user straight to the link of the first item in the menu named by the descriptor
 * parameter. The session is verified first, and its locale is applied. An empty descriptor or an
 * unknown menu returns null without a redirect, and a menu with no items raises
 * ActionErrorException.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Topメニューアクションクラスです。
 * あるdescriptorのメニューの最初のメニュー項目へ自動遷移します。
 * TopMenuAction.execute()はredirect()を呼ぶだけです。
 */
public class TopMenuAction extends Action {
	
	/**
	 * Action.execute()をオーバーライドするメソッドです。
	 * redirect()を呼ぶだけです。
	 */
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm argForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return redirect(mapping, argForm, request, response);
	}

	/**
	 * descriptorパラメータで指定されたメニューの最初の項目のURLへリダイレクトします。
	 * 項目が無い場合はActionErrorExceptionを投げます。
	 */
	public ActionForward redirect(
			ActionMapping mapping,
			ActionForm argForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Session session = SessionValidator.verifySession(request);
		
        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }

		setLocale(request, session.getLocale());
		
		String descriptor = request.getParameter("descriptor");
		// A missing or empty descriptor ends the request with a null forward and no redirect.
		if (StringUtils.isEmpty(descriptor)) {
			return null;
		}
		
		Menu menu = Application.getHibikiApplication().getMenuManager().getMenu(descriptor);
		if (menu == null) {
			return null;
		}
		List<MenuItem> list = menu.getList();
		// Only the first item's link is used; the rest of the menu is ignored.
		if (0 < list.size()) {
			MenuItem item = list.get(0);
			ResponseWrapper.sendAbsoluteRedirect(response, item.getLinkUrl());

		} else if (0 == list.size()) {
			// An empty menu raises the error.message.noView message under the HBK key instead of
			// redirecting.
			throw new ActionErrorException("error.message.noView", "HBK");
		}
		
		return null;
		
	}

}
