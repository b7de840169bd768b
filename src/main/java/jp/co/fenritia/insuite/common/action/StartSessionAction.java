/*
 * Starts a standard user session from a numeric account ID given in the mid request parameter. The
 * optional style and language parameters adjust that session, and the changes are saved to the
 * database. The user is then sent to the forward named by the forward parameter. Without one, the
 * user is redirected to the first installed module that has a top page, or sent to "About" if
 * there is no such module.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.StartSession;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.ModuleProperties;
import jp.co.fenritia.insuite.system.ModuleRegistration;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * ユーザ個人用セッションを作成する Action
 * 取得されたユーザIDから {@link Account} を取得し、 {@link Session} を作成する。
 * 作成後は forward パラメータの遷移先、無ければインストール済みモジュールのトップページ、
 * それも無ければ "About" のアクションフォワード先に遷移する。
 */
public class StartSessionAction extends Action {
	private static Log log = LogFactory.getLog(StartSessionAction.class);

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		String strmid = request.getParameter("mid");
		int mid = 0;
		Account account = null;
		
		String forward = request.getParameter("forward");
		
		// mid must consist of digits only; a digit string too large for an int still passes this
		// test but makes parseInt throw NumberFormatException.
		if (strmid == null || ! strmid.matches("[0-9]+")) {
			return mapping.findForward("error");
		} else {
			mid = Integer.parseInt(strmid);
			account = Application.getHibikiApplication().getAccountManager().getAccountInstance(mid);
			Session session = StartSession.getInstance().createStandardSession(request, response, account);
			
			String style = request.getParameter("style");
			if ("aqua".equals(style)) {
				session.setStyle(2);
			}

			String language = request.getParameter("language");
			if (!StringUtils.isEmpty(language)) {
				// country情報は現在のものを引き継ぐ
				Locale locale = session.getLocale();
				// Only the language is replaced and the current country is kept, so a ja_JP
				// session with language=en becomes en_JP.
				session.setLocale(new Locale(language, locale.getCountry()));
			}
			
			// The style and locale changes are written to the database only by this call, so it
			// must come after both of them.
			session.updateDatabase();

			if (log.isTraceEnabled()) {
				log.trace("Start DEBUGING USE ONLY SESSION for accountId=" + account.getId());
			}
			
			if (StringUtils.isEmpty(forward)) {
				
				// インストール済みモジュールのうち最初にトップページを持つものへリダイレクトする
				try {
					S2Container s2 = SingletonS2ContainerFactory.getContainer();
					ModuleRegistration reg = (ModuleRegistration)s2.getComponent(ModuleRegistration.class);
					
					if (reg != null) {
						Iterator<?> iterator = reg.getModuleProperties().iterator();
						while (iterator.hasNext()) {
							ModuleProperties element = (ModuleProperties) iterator.next();
							if (element.getTopPageUrl() != null) {
								// After an absolute redirect the response is already handled, so
								// null is returned instead of a forward; any exception in the
								// module lookup is logged and the flow falls back to "About".
								ResponseWrapper.sendAbsoluteRedirect(response, element.getTopPageUrl());
								return null;
							}
						}
					}
				} catch (Exception e) {
					log.error("failed to find installed application top pages", e);
				}
				return mapping.findForward("About");
			}
			
			return mapping.findForward(forward);
		}
	}
	
}
