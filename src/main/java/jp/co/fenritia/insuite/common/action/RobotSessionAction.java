/*
 * Manages robot account sessions through Struts dispatch, answering with short plain-text
 * messages. login checks the password when one is given, otherwise it reports an existing session
 * or shows the login page. A correct robot password loads or creates the default session, saves it
 * and sets its cookie. logout deletes the cookie and thread-local values, then deletes the session
 * found through the request cookie. Every plain-text answer goes through responseWithMessage,
 * which returns null so Struts does not forward.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.form.RobotSessionForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionException;
import jp.co.fenritia.insuite.common.session.SessionManager;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * ロボットアカウントのセッションを管理する。
 */
public class RobotSessionAction extends DispatchAction {

	private static Log log = LogFactory.getLog(RobotSessionAction.class);

	/**
	 * A request without a dispatch parameter behaves exactly like login.
	 */
	@Override
	protected ActionForward unspecified(ActionMapping mapping,
			ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return login(mapping, form, request, response);
	}

	/**
	 * ロボットユーザでログイン。
	 * @param mapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return 処理フォワード
	 * @throws Exception
	 */
	public ActionForward login(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		RobotSessionForm theForm = (RobotSessionForm) actionForm;

		// パスワードが指定された場合
		if (StringUtils.isNotEmpty(theForm.getPassword())) {
			// A non-empty password always takes priority over any existing session.
			return verifyPassword(mapping, actionForm, request, response);
		}

		// セッションチェック
		Session session = SessionValidator.verifySession(request);
		// An existing valid session answers "already login!" rather than showing the login page
		// again.
		if (session != null)
			return responseWithMessage(response, "already login!");

		// ログイン画面へ
		return mapping.findForward("login");
	}

	public ActionForward logout(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		HibikiApplication hibiki = Application.getHibikiApplication();
		SessionManager sessionManager = hibiki.getSessionManager();

		// Delete cookie
		sessionManager.deleteCookie(response);

		// Delete on-memory cache
		SessionValidator.clearThreadLocalValues();
		// API locale and time zone are reset after the thread-local values are cleared, so nothing
		// from this session stays on the handling thread.
		SessionValidator.setApiLocale(null);
		SessionValidator.setApiTimeZone(null);

		// Delete session on db
		Session session;
		try {
			// The session is still read from the request's cookie, because deleteCookie above only
			// changes the response.
			session = sessionManager.verifyCookie(request);
			if (session != null) {
				session.delete();
			}
			// Each outcome starts with "ok logout", because the cookie is already gone even when
			// the database step fails.
			return responseWithMessage(response, "ok logout");
		}
		catch (SessionException e) {
			return responseWithMessage(response, "ok logout, but failed on get session");
		}
		catch (SQLException e) {
			return responseWithMessage(response, "ok logout, but SQL error on clear session");
		}
	}

	/**
	 * パスワード検証。
	 * @param mapping  ActionMapping
   * @param actionForm ActionForm
	 * @param request 　サーブレトリクエスト
	 * @param response 　サーブレトレスポンス
	 * @return 処理フォワード
	 * @throws Exception 例外
	 */
	private ActionForward verifyPassword(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		HibikiApplication hibiki = Application.getHibikiApplication();
		// The cast to HibikiApplicationImpl is needed to reach findInsuiteAccountManager. A null
		// robot means robot login is disabled.
		Account robot = ((HibikiApplicationImpl) hibiki).findInsuiteAccountManager().getRobot();

		// ロボットが無効の場合
		if (robot == null)
			return responseWithMessage(response, "ng robot disabled");

		if (robot.verifyPassword(((RobotSessionForm) actionForm).getPassword())) {
			// A null session from loadOrCreateDefaultSession answers "ng" without setting a
			// cookie.
			Session session = hibiki.getSessionManager().loadOrCreateDefaultSession(request, robot, response);
			if (session == null) {
				return responseWithMessage(response, "ng");
			}

			// The session is saved before its cookie is set, so the database already holds the
			// session the cookie refers to.
			session.updateDatabase();

			// クッキーに保存
			hibiki.getSessionManager().setCookie(session, request, response);

			if (log.isInfoEnabled()) {
				log.info("Robot logged in, sessionId=" +  session.getSessionId());
			}

			return responseWithMessage(response, "ok");
		}
		else {
			// A wrong password waits one second before answering "ng bad credential".
			Thread.sleep(1000);
			return responseWithMessage(response, "ng bad credential");
		}
	}

	/**
	 * Sets the content type and length, writes msg, and closes the writer with try-with-resources.
	 */
	private ActionForward responseWithMessage(HttpServletResponse response, String msg) throws IOException {
		response.setContentType("text/plain");
		response.setContentLength(msg.length());
		try (PrintWriter writer = new PrintWriter(response.getOutputStream())) {
			writer.print(msg);
		}
		return null;
	}
}
