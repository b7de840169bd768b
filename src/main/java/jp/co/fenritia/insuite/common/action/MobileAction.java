/*
 * Serves as the base for mobile dispatch actions and makes sure a valid session exists before
 * delegating to DispatchAction.dispatchMethod. It marks the request as mobile, substitutes the
 * subclass's defaultFunctionName for a missing method, and makes sure a user agent object is
 * stored on the request. A session is accepted either by session ID plus matching owner and key,
 * or, without an ID, by matching the form's session key against the account's valid
 * ItsukushimaSession entries. The second path also sets the session's locale, time zone and
 * lifetime and saves it. Any failure forwards to "error".
 */
package jp.co.fenritia.insuite.common.action;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.form.MobileActionForm;
import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaSession;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;
import jp.co.fenritia.insuite.system.mobile.MobileUserAgentManager;
import jp.co.fenritia.insuite.system.mobile.impl.GenericBrowser;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
* Mobile処理の基底Actionクラス。
* @deprecated
*/
@Deprecated
abstract public class MobileAction extends DispatchAction {

  /**
   * {@inheritDoc}
   */
  @Override
  protected ActionForward dispatchMethod(ActionMapping mapping,
          ActionForm _actionForm, HttpServletRequest request,
          HttpServletResponse response, String method) throws Exception {

      // モバイル処理中であることをリクエストに記録
      request.setAttribute(MobileAction.class.getName(), Boolean.TRUE);

      // デフォルトメソッド
      if (method == null || method.length() == 0 || "null".equalsIgnoreCase(method)) {
          // A null, empty or literal "null" method name, for example func=null in the query, falls
          // back to the subclass default, which is also written back into the form.
          method = defaultFunctionName();

          // ActionFormにデフォルトメソッド名を設定
          if (_actionForm instanceof MobileActionForm) {
            ((MobileActionForm) _actionForm).setFunc(method);
          }
      }

      MobileActionForm actionForm = (MobileActionForm) _actionForm;

      // A missing form cannot identify an account, so the request goes to the error forward.
      if (actionForm == null) {
          return mapping.findForward("error");
      }

      String func = method;

      // UA
      MobileUserAgent ua = MobileUserAgentManager.getMobileUserAgent(request);
      // When no user agent was detected, the generic browser instance is stored on the request so
      // later lookups find it.
      if (ua == null) {
        // ユーザーエージェント初期化失敗
        ua = GenericBrowser.getInstance();
        MobileUserAgentManager.setMobileUserAgent(request, ua);
      }

      // セッション確認 (Sessionなど有効かチェック)
      Session s = null;
      int mid = actionForm.getAccountId();
      // The account comes from the form's account ID, and an unknown ID ends in the error forward
      // before any session lookup.
      Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(mid);
      
      if (account == null) {
          return mapping.findForward("error");
      }
      
      // A positive session ID selects the direct path: load that session and keep it only if its
      // owner equals the form's account ID and its key equals the form's session key.
      if (actionForm.getSessionId() > 0) {
        // セッションidが含まれる場合

        // セッションIDからセッション取得
        s = Session.loadSession(actionForm.getSessionId());
        if (s != null) {
            // MID検証
            if (s.getOwner() == actionForm.getAccountId()) {
                // セッションキー検証
                String k = actionForm.getSessionKey();
                // A null key from the form is rejected the same way as a different key, and
                // clearing s leads to the error forward below.
                if (k == null || !k.equals(s.getSessionKey())) { // セッションキー不一致
                    s = null;
                }
            } else { // MID不一致
                s = null;
            }
        }

      } else {
            // セッションIDが無い場合はセッションキーで有効セッションを検索
            java.util.Set<ItsukushimaSession> list = ItsukushimaSession.getValidSessions(mid);
            // Every valid session of the account is checked, and each one whose sid equals the
            // form's key reuses the account's standard session or creates a new one.
            for (ItsukushimaSession i : list) {
                String key = i.getSid();
                // セッション取得
                if (key !=null&&key.equals(actionForm.getSessionKey())) {
                    s = Session.getExistingStandardSession(mid);
                    
                    // Standard Session未存在
                    if(s == null){
                    	s = Session.createNewSession(account);
                    }                    
                }
            }

            // セッション取得不能時
            if (s == null) {
                return mapping.findForward("error");
            } else {
    				if(account.getType() == 7||
    					 account.getStatus() == 9){
    					log.warn(account.getName() + " logged on, use " + s.getBaseDirectory()
    							+ " as session directory, account cache may be out of sync.");
    				}
    				// ユーザ言語の設定
    				String paramLang = actionForm.getLang();
    	    	// A null lang leaves the locale unchanged. Otherwise "ja", "en" and "zh", in any
    	    	// case, map to the Japan, US and China locales, and any other value gets the
    	    	// system locale.
    	    	if (paramLang != null) {
    	    		if ("ja".equalsIgnoreCase(paramLang)) {
    		        s.setLocale(Locale.JAPAN);
    	    		}
    	    		else if ("en".equalsIgnoreCase(paramLang)) {
    	    			s.setLocale(Locale.US);
    	    		}
    	    		else if ("zh".equalsIgnoreCase(paramLang)) {
    	    			s.setLocale(Locale.CHINA);
    	    		}
    	    		else {
    	    			s.setLocale(Application.getHibikiApplication().getSystemLocale());
    	    		}
    	    	}
    		    // タイムゾーンの設定
  	        s.setTimeZone(TimeZone.getTimeZone("JST"));
  	        // セッションタイムアウト時間を設定
  	        Configuration conf = Application.getHibikiApplication().getSystemDefault();
  	        // The lifetime is read from hibiki.session.life-time, with 43200 used when the key is
  	        // absent. It is left unchanged when no system configuration exists.
  	        if (conf != null) {
  	            int lifeTime = conf.getInt("hibiki.session.life-time", 43200);
  	            s.setLifetime(lifeTime);
  	        }
  	        // Locale, time zone and lifetime are persisted together in one update.
  	        s.updateDatabase();
          }
      }

      // セッションが有効な場合
      if (s != null) {
          // SessionValidatorで使うセッションをsetする
          SessionValidator.setGlobalAttributes(request, s);

          // The global session attributes are set before dispatch, so the subclass method can read
          // the session through SessionValidator.
          ActionForward forward = null;
          Exception exception = null;

          try {          	
              // ActionFormをRequestに付ける
              request.setAttribute("actionForm", actionForm);
              
              // 親クラスでパラメータチェック＋メソッドコール
              forward = super.dispatchMethod(
                      mapping, actionForm, request, response, func);
          } catch (Exception e) {
              exception = e;
          }

          // An exception from the dispatched method is rethrown as is, so callers see the original
          // exception.
          if (exception != null) {
              throw exception;
          }

          return forward;
      } else {
          return mapping.findForward("error");
      }
  }

  /**
   * デフォルトメソッド名クラスが実装。
   *
   * @return デフォルトメソッド名
   */
  abstract public String defaultFunctionName();
}
