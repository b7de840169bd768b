package jp.co.fenritia.insuite.plugin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * プラグイン用ディスパッチャー
 * 
 *
 */
public class PluginHandlerAction extends Action {

	private static Log log = LogFactory.getLog(PluginHandlerAction.class);

	protected static final String ATTR_PLUGIN_OBJ = "pluginObject";
	protected static final String ATTR_PLUGIN_ACTION = "pluginAction";
	// RequestAttribute を通して struts に転送すべきページを伝える
	protected static final String ATTR_VM_FILENAME = "pluginForward";

	/**
	 * Hands the request to the plugin action stored in the request attribute, then turns the
	 * action's result into a Struts forward.
	 */
	public ActionForward execute(ActionMapping mapping,
								ActionForm argForm,
								HttpServletRequest request,
								HttpServletResponse response)
								throws Exception {

		// セッションチェック (セッションがなくても)
		Session session = SessionValidator.verifySession(request);
		// A missing session is allowed; the account is looked up only when a session exists, and
		// the locale falls back to the system locale.
		if ( session != null){
			SessionValidator.getAccount(request);
		}

		// ロケール設定
		setLocale(request, session != null ? session.getLocale() : Application.getHibikiApplication().getSystemLocale());

		// PluginAction を取得
		HibikiPluginAction action = (HibikiPluginAction) request.getAttribute(ATTR_PLUGIN_ACTION);
		// Requests without an action attribute go to the "error" forward.
		if ( action==null ){
			// plugin に絡んだ処理が割り当てられていないリクエストだった
			log.error("No action found for '" + request.getRequestURI()+"'");
			return mapping.findForward("error");
		}

		// plugin 処理にリクエストを渡し、vm のファイル名を取得
		String vmName = action.service(request, response);

		// A null result means the plugin has written the response itself, so Struts is given no
		// forward.
		if ( vmName != null) {
			// A leading "/" marks a template path rendered through "success"; any other value is
			// used as the forward name.
			if ( vmName.startsWith("/") ){
				// RequestAttribute に vm のファイル名を設定し、struts でページを
				// レンダリングする。
				request.setAttribute(ATTR_VM_FILENAME, vmName);
				return mapping.findForward("success");
			} else {
				// "success" 以外の struts rule を明示的に指定する
				// このとき、struts-config.xml に <forward name="xxx" .../>
				// が記述されていなければならない。
				// RequestAttribute は別にセットしなくてよい
				return mapping.findForward(vmName);
			}
		} else {
			// struts による vm のレンダリングは行わない
			// return null を実行することで、plugin の側で response を
			// 完結するため (画像を出力したい、リダイレクトさせたい、
			// アプレット用 EventLog を書き込みたいなど)
			return null;
		}

	}

}
