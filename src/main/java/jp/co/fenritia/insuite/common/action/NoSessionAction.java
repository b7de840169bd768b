/*
 * Routes requests that arrive without a session to registered StartSessionHandler implementations.
 * The original URL is read from a request attribute. Handlers are asked in registration order, and
 * the first one whose canAccept returns true handles the request. When none accepts, the request
 * goes to the "login" forward.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * スタートセッション処理を振り分ける。
 */
public class NoSessionAction extends Action {

	/**
	 * ログ
	 */
	private static Log log = LogFactory.getLog(NoSessionAction.class);

	/**
	 * The list is static, so it is shared by every instance of this action and filled through
	 * addHandler.
	 */
	private static List<StartSessionHandler> handlerList = new ArrayList<StartSessionHandler>();

	/** リクエスト属性キー: 処理完了後にアクセスするURL */
	public static final String REQ_ORIGINAL_URL = "originalUrl";

	/**
	 * Handlers are appended, so earlier registrations are consulted first, and the same handler
	 * can be added twice.
	 */
	public static void addHandler(StartSessionHandler handler) {
		handlerList.add(handler);
	}

	/**
   * {@inheritDoc}
   */
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// The attribute may be absent, in which case null is passed to each handler's canAccept.
		String originalUrl = (String) request.getAttribute(REQ_ORIGINAL_URL);

		for (int i = 0; i < handlerList.size(); i++) {
			StartSessionHandler handler = handlerList.get(i);
			if (handler.canAccept(originalUrl, request)) {
				if (log.isTraceEnabled()) {
					log.trace(request.getRequestURI() + " -> " + handler.getClass().getName());
				}
				return handler.execute(mapping, actionForm, request, response);
			}
		}
		return mapping.findForward("login");
	}

	/**
	 * canAccept chooses the handler, and execute produces that handler's forward, or null when it
	 * writes the response itself.
	 */
	public interface StartSessionHandler {
		boolean canAccept(String originalUrl, HttpServletRequest request);

		ActionForward execute(ActionMapping mapping, ActionForm actionForm,
				HttpServletRequest request, HttpServletResponse response)
				throws Exception;
	}
}
