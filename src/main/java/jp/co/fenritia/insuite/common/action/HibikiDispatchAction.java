/*
 * Wraps Struts method dispatch with the common per-request setup for this application's actions.
 * dispatchMethod times the request, verifies the session, sending users without one to the liaison
 * start, and applies SSO cookies and the session locale. It then resolves the method name from a
 * reused form or the request, checks the method exists, and stores the form and message list as
 * request attributes. Finally it runs the beforeDispatch hook, dispatches, saves messages and lets
 * beforeReturn adjust the forward. Subclasses must supply defaultFunctionName and may override the
 * two hooks.
 */
package jp.co.fenritia.insuite.common.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.actions.DispatchAction;

/**
 * HibikiDispatchAction クラスは insuite 用の内部処理を持った拡張クラスです。
 *
 */
public abstract class HibikiDispatchAction extends DispatchAction {

    // リクエスト属性
    /** リソースバンドル */
    public static final String REQ_BUNDLE = "bundle";
    /** フォーム */
    public static final String REQ_ACTION_FORM = "actionForm";
    /** メッセージ */
    public static final String REQ_ACTION_MESSAGES = "actionMessages";
    /** タイトル */
    public static final String REQ_APP_TITLE = "appTitle";
    /** アイコン */
    public static final String REQ_APP_ICON = "appIcon";
    /** トップ */
    public static final String REQ_TOP_CUSTOM_TEMPLATE = "topCustomTemplate";
    /** ボトム */
    public static final String REQ_BOTTOM_CUSTOM_TEMPLATE = "bottomCustomTemplate";
    /** リクエストのアクション */
    public static final String REQ_REQUEST_URI = "requestActionURI";
    /** 監査ログ例外 */
    public static final String AUDIT_LOG_EXCEPTION = "auditLogException";
    /** DA_Prof */
    public static final String DA_PROF = "StrutsDAProf";

    protected static Log log = LogFactory.getLog(HibikiDispatchAction.class);

    /**
     * Struts' DispatchAction.execute calls this with the method name read from the request, so
     * overriding it sends every dispatch through the session and form handling below.
     */
    protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, 
            HttpServletResponse response, String methodName) throws Exception {
        // The profiler is stored on the request so later code can reach it. finish runs in the
        // outer finally, even when dispatch throws or returns early.
        DAProf prof = new DAProf("HibikiDispatchAction " + request.getRequestURI());
        prof.start();
        request.setAttribute(DA_PROF, prof);
        try {
            Session session = null;
            try {
                session = SessionValidator.verifySession(request);
            } catch (ActionErrorException e) {
                // ActionErrorException is rethrown unchanged to keep its message key. Other
                // failures are logged and replaced by a generic error.
                throw e;
            } catch (Exception e) {
                if (e instanceof SessionException) {
                    SessionException se = (SessionException)e;
                    int errorCode = se.getErrorCode();
                    // SessionException codes 1 and 2 both restart the liaison instead of showing
                    // an error. Any other code falls through to the generic error.
                    if (errorCode == 1) {
                        return mapping.findForward(SessionValidator.startLiaison(request));
                    } else if (errorCode == 2) {
                        return mapping.findForward(SessionValidator.startLiaison(request));
                    }
                }
                log.error("error trying to verify session", e);
                throw new ActionErrorException("error.message.exception", "HBK");
            }
            // verifySession can also return null without throwing, and that case gets the same
            // liaison redirect.
            if (session == null) {
                return mapping.findForward(SessionValidator.startLiaison(request));
            }

            if (InsuiteSSO.isInsuiteSSO()) {
                InsuiteSSO.setPendingCookieToResponse(session, request, response);
            }
            setLocale(request, session.getLocale());

            // The literal string "null", in any letter case, counts as no name as well.
            if (methodName == null || methodName.length() == 0 || "null".equalsIgnoreCase(methodName)) {
                methodName = defaultFunctionName();
            }
            HibikiActionForm actionForm = null;
            // A form left on the request by an earlier saveActionForm wins over the
            // Struts-supplied form, and its func replaces the requested method name.
            actionForm = (HibikiActionForm)request.getAttribute(REQ_ACTION_FORM);
            if (actionForm != null) {
                // アクションフォームを再利用する場合は、メソッド名をアクションフォームから取得
                methodName = actionForm.getFunc();
                if (methodName == null) {
                    methodName = defaultFunctionName();
                    actionForm.setFunc(methodName);
                }
            } else {
                // ActionFormの型が存在する場合のみ、ActionFormの型にキャストして使用
                actionForm = (HibikiActionForm)_actionForm;
                if (actionForm != null) {
                    actionForm.setFunc(methodName);
                }
            }
            try {
                // MethodをcheckしてNoSuchMethodExceptionかどうか判別するため、意味のない行Do not remove!
                getMethod(methodName);
            } catch (NoSuchMethodException e) {
                // Checking here makes an unknown name fail with error.message.noSuchMethod before
                // the form, the messages or beforeDispatch are touched.
                throw new ActionErrorException("error.message.noSuchMethod", "HBK", methodName);
            }
            ActionMessages actionMessages = null;
            // A message list already on the request is reused, so messages added earlier in the
            // same request are kept.
            actionMessages = (ActionMessages)request.getAttribute(REQ_ACTION_MESSAGES);
            if (actionMessages == null) {
                actionMessages = new ActionMessages();
            }

            ActionForward forward = null;
            Exception exception = null;

            try {
                // actionFormをリクエストに保存
                saveActionForm(request, actionForm);

                request.setAttribute(REQ_ACTION_MESSAGES, actionMessages);
                request.setAttribute(REQ_REQUEST_URI, request.getRequestURI());

                // hook method before dispatchMethod()
                beforeDispatch(mapping, actionForm, request, response, methodName);

                forward = super.dispatchMethod(mapping, actionForm, request, response, methodName);
            } catch (Exception e) {
                // The exception is kept on the request under auditLogException before it is
                // rethrown. On failure, saveMessages and beforeReturn are skipped.
                exception = e;
                request.setAttribute(AUDIT_LOG_EXCEPTION, e);
            }
            if (exception != null) {
                throw exception;
            }
            // Copies the gathered list into Struts' standard messages attribute; this runs only
            // when dispatch succeeded.
            saveMessages(request, getActionMessages(request));
            forward = beforeReturn(mapping, actionForm, request, response, forward);
            return forward;
        } finally {
            prof.finish();
        }
    }

    /**
     * hook method for dispatchMethod()
     *
     * @param mapping マッピング
     * @param _actionForm アクションフォーム
     * @param request リクエスト
     * @param response レスポンス
     * @param methodName メソッド名
     */
    protected void beforeDispatch(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, 
            HttpServletResponse response, String methodName) {
    }

    /**
     * hook method to access beforeReturn
     *
     * @param mapping マッピング
     * @param _actionForm アクションフォーム
     * @param request リクエスト
     * @param response レスポンス
     * @param forward フォワーディング
     * @return 一致するマッピングまたはナルポインタ
     */
    protected ActionForward beforeReturn(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, 
            HttpServletResponse response, ActionForward forward) {
        // By default the dispatched forward is returned unchanged.
        return forward;
    }

    /**
     * メソッド名が指定されていない場合に使用するデフォルトの関数名を返します。
     *
     * @return デフォルトの関数名
     */
    public abstract String defaultFunctionName();

    /**
     * アクションフォームをリクエストスコープに保存します。
     *
     * @param request リクエスト
     * @param actionForm アクションフォーム
     */
    public void saveActionForm(HttpServletRequest request, HibikiActionForm actionForm) {
        request.setAttribute(REQ_ACTION_FORM, actionForm);
    }

    /**
     * メッセージ列を返します。
     *
     * @param request リクエスト
     * @return メッセージ列
     */
    public ActionMessages getActionMessages(HttpServletRequest request) {
        // Creates and stores the list on first use, so repeated calls in one request return the
        // same instance.
        ActionMessages actionMessages = (ActionMessages)request.getAttribute(REQ_ACTION_MESSAGES);
        if (actionMessages == null) {
            actionMessages = new ActionMessages();
            request.setAttribute(REQ_ACTION_MESSAGES, actionMessages);
        }
        return actionMessages;
    }
}
