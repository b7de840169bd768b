/*
 * Handles the login page and its form. A GET renders the login page, and any other method checks
 * the submitted login ID and password against the account manager. On success it deletes the
 * account's existing standard session, creates a new one with the account's locale and time zone,
 * stores it in a cookie and redirects to the form's original URL. Every path that renders the
 * login page first calls setAvailableApplications, so the page always gets the module list and,
 * when registration is found, the version.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.form.LoginForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiVersion;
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
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * ログインActionクラス。
 */
public class LoginAction extends Action {

	/**
	 * ログ
	 */
	private static Log log = LogFactory.getLog(LoginAction.class);

	/** リクエスト属性キー: 利用可能なアプリケーション */
	private static final String REQ_AVAILABLE_APPLICATIONS = "availableApplications";

	/** リクエスト属性キー: バージョン */
	private static final String REQ_VERSION = "version";

	/**
   * {@inheritDoc}
   */
	public ActionForward execute(ActionMapping mapping, ActionForm _actionForm,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// StringUtils.contains returns false for a null header, so a request without User-Agent
		// gets false here.
		request.setAttribute("isIE6",StringUtils.contains(request.getHeader("User-Agent"),"MSIE 6"));
		LoginForm actionForm = (LoginForm) _actionForm;

		// Only GET shows the empty form, and every other method, such as POST, goes straight to
		// credential checking.
		if ("GET".equalsIgnoreCase(request.getMethod())) {
			return loginForm(mapping, _actionForm, request, response);
		}
		return verifyPassword(mapping, actionForm, request, response);
	}

	/**
	 * 「GET」アクセス時の処理。ログイン画面を表示する。
	 * @param mapping   ActionMapping
   * @param actionForm ActionForm
	 * @param request サーブレットリクエスト
	 * @param response サーブレットレスポンス
	 * @return Forward
	 * @throws Exception 例外
	 */
	private ActionForward loginForm(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		setAvailableApplications(request);
		return mapping.findForward("login");
	}

  /**
   * request属性に利用可能なアプリケーションをセットする。
   * 
   * @param request
   *          リクエスト
   */
  private void setAvailableApplications(HttpServletRequest request) {

  	// ModuleRegistration is fetched from the Seasar singleton container, and the null check below
  	// handles the case where it is not registered.
  	S2Container s2 = SingletonS2ContainerFactory.getContainer();
		ModuleRegistration reg = (ModuleRegistration) s2.getComponent(ModuleRegistration.class);
		List<ModuleProperties> availableApplications = new ArrayList<ModuleProperties>();
		if (reg != null) {
			for (ModuleProperties element : reg.getModuleProperties()) {
			  // Only modules with a top page URL are offered. For example, three registered
			  // modules where one has a null top page URL yield a list of two.
			  if (element.getTopPageUrl() != null) {
					availableApplications.add(element);
			  }
			}
			// The version attribute is set only when a registration exists, and defaultString
			// turns a null version into "unknown".
			request.setAttribute(REQ_VERSION,StringUtils.defaultString(HibikiVersion.getVersion(reg),"unknown"));
		}
		// The list is set even when it is empty or the registration is missing, so the page always
		// finds the attribute.
		request.setAttribute(REQ_AVAILABLE_APPLICATIONS, availableApplications);
  }
  
	/**
	 * パスワード検証。
	 * @param mapping   ActionMapping
   * @param _actionForm ActionForm
	 * @param request 　サーブレトリクエスト
	 * @param response 　サーブレトレスポンス
	 * @return 処理フォワード
	 * @throws Exception 例外
	 */
	private ActionForward verifyPassword(ActionMapping mapping,
			ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		LoginForm actionForm = (LoginForm) _actionForm;

		// 認証
		Account account = Application.getHibikiApplication()
				.getAccountManager().verifyPassword(actionForm.getLoginId(),
						actionForm.getPassword());
		// A null account means the ID and password did not match.
		if (account != null) {
			// Any status other than zero blocks login even with a correct password, and the login
			// page is shown again with the disabledUser message.
			if (0 != account.getStatus()) {
				// ログイン使用不可ユーザはログインできなくする
				ActionMessages messages = new ActionMessages();
				messages.add("loginError", new ActionMessage(
						"Login.messages.disabledUser"));
				saveMessages(request, messages);
				setAvailableApplications(request);
				return mapping.findForward("login");
			}

			// セッションストレージ作成
			Session session = Session.getExistingStandardSession(account.getId());
			// The account's existing standard session is deleted before a fresh one is created
			// below.
			if (session != null) {
				session.delete();
			}
			session = Session.createNewSession(account);
			session.setLocale(account.getLocale());
			session.setTimeZone(account.getTimeZone());
			// Locale and time zone are set on the session before updateDatabase, so the stored
			// session carries them.
			session.updateDatabase();

			// クッキーに保存
			Application.getHibikiApplication().getSessionManager().setCookie(session, request, response);

			// Accounts with type 7 or status 9 get a warning naming the session directory.
			if(account.getType() == 7||
				 account.getStatus() == 9){
				log.warn(account.getName() + " logged on, use " + session.getBaseDirectory()
						+ " as session directory, account cache may be out of sync.");
			}
      if (log.isInfoEnabled()) {
          log.info(account.getLoginId() + " logged in. (sessionId="
              + session.getSessionId() + ")");
      }
			// 遷移先コンテンツページへリダイレクト
			ResponseWrapper.sendAbsoluteRedirect(response, actionForm
					.getOriginalUrl());
			// Returning null tells Struts not to forward, because the redirect above has already
			// produced the response.
			return null;
		}
		// Each failed attempt waits one second before the error page is returned.
		Thread.sleep(1000);
		// NG
		ActionMessages messages = new ActionMessages();
		messages.add("loginError", new ActionMessage(
				"Login.messages.invalidCredential"));
		saveMessages(request, messages);
		setAvailableApplications(request);
		return mapping.findForward("login");
	}
}
