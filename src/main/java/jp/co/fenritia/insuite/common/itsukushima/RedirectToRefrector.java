/*
 * Handles requests that have no valid session by sending the browser to ISE to set one up. Each
 * path first stores a new SessionLiaison for the original URL, then goes to a token liaison URL
 * when the request carries token data, to the redirect-ise-login forward in SSO mode, or otherwise
 * straight to the ISE liaison CGI.
 */
package jp.co.fenritia.insuite.common.itsukushima;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.action.NoSessionAction;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * {@link NoSessionAction} でセッションが無効な場合に、委譲されるクラスです。
 *
 * ISEの連携CGI、またはトークン連携URLへリダイレクトする。
 *
 */
public class RedirectToRefrector implements NoSessionAction.StartSessionHandler {

    private static Log log = LogFactory.getLog(RedirectToRefrector.class);

    /**
     * Accepts every URL, so this handler takes any request it is offered.
     */
    public boolean canAccept(String originalUrl, HttpServletRequest request) {
        // 常時True
        return true;
    }

    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String location = null;
        if (SessionValidator.includeTokenLiaison(request)) {
            // token情報を保持している場合は、トークン連携URLへリダイレクト
            location = getTokenLiaisonURL(request);
            ResponseWrapper.sendAbsoluteRedirect(response, location);
            // Returning null tells Struts the response is already complete.
            return null;
        } else {
            // token情報を保持していない場合
            location = getRedirectURL(request);
            if (InsuiteSSO.isInsuiteSSO()) {
                // SSO環境の場合はログイン用の画面へ転送
                request.setAttribute("location", location);
                return mapping.findForward("redirect-ise-login");
            } else {
                ResponseWrapper.sendAbsoluteRedirect(response, location);
                return null;
            }
        }
    }

    /**
     * 指定された{@link HttpServletRequest} 向けの正しいリダイレクト先のURLを
     * 基底URLを含む完全なURLの形式で返します。
     *
     * @param req リクエスト
     * @return HTTPリダイレクト先のURL
     */
    public static String getRedirectURL(HttpServletRequest req) throws Exception {
        String orgurl = (String)req.getAttribute("originalUrl");

        // Without an originalUrl attribute the return path is the context path plus /Index.do, for
        // example /app/Index.do.
        SessionLiaison liaison = SessionLiaison.createNewLiaison((orgurl != null) ? orgurl : (req.getContextPath() + "/Index.do"));
        ItsukushimaConfig conf = Application.getHibikiApplication().getConfigurations().getItsukushimaConfig();
        // Absolute URL of this application's liaison.do, sent to ISE as the l parameter.
        String l = conf.getBaseUrl() + req.getContextPath() + "/liaison.do";
        // With base B the result is B + CGI path + ?n=<liaison id>&c=<encoded
        // challenge>&l=<encoded B + context + /liaison.do>.
        String location = conf.getBaseUrl() + conf.getSessionLiaisonCGI(); // baseUrl & spath
        location += "?"; // questionが必要
        location += "n=" + liaison.getLiaisonId(); // The Liaison Id to be validated, リエゾンID(リエゾンid)
        // Challenge and return URL are URL-encoded in UTF-8 so reserved characters survive as
        // query values; the id is numeric and left as is.
        location += "&c=" + URLEncoder.encode(liaison.getChallenge(),"UTF-8"); // The Challenge, 8文字のランダム文字列
        location += "&l=" + URLEncoder.encode(l,"UTF-8"); // URL to log in
        return location;
    }

    /**
     * トークン認証でのログイン用リダイレクト先URLを返します。
     *
     * @param request リクエスト
     * @return トークン連携URL
     * @throws Exception
     */
    public static String getTokenLiaisonURL(HttpServletRequest request)
            throws Exception {

        String orgurl = (String)request.getAttribute("originalUrl");
        SessionLiaison liaison = SessionLiaison.createNewLiaison((orgurl != null) ? orgurl : (request.getContextPath() + "/Index.do"));
        // InsuiteSSO builds the URL from the stored liaison's id and challenge.
        String location = InsuiteSSO.getTokenLiaisonURL(request, liaison.getLiaisonId(), liaison.getChallenge());
        if (log.isTraceEnabled()) {
            log.trace("Begin Token Certification:" + location);
        }
        return location;
    }
}
