/*
 * Expires cached account data on request, accepting only API calls or calls from the system admin
 * page. It verifies the session and sets the request locale, checks permission, and reads the
 * account IDs, the hierarchy and force flags, and the msid from the form. It then calls
 * checkExpire on each cache group whose generation ID the msid selects. Every outcome, including a
 * refused permission, is reported as a small XML document whose result element is true or false.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationCheckerImpl;
import jp.co.fenritia.insuite.common.account.cache.CacheGroup;
import jp.co.fenritia.insuite.common.form.NotifyAccountCacheExpirationForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.filters.ApiAccessFilter;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * アカウントキャッシュ破棄通知
 */
public class NotifyAccountCacheExpirationAction extends Action {

    /**
     * ログ
     */
    private static Log log = LogFactory.getLog(NotifyAccountCacheExpirationAction.class);


    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Session session = SessionValidator.verifySession(request);
        // The session's locale is used when a session is present, and the system locale otherwise.
        setLocale(request, (session != null) ? session.getLocale() : Application.getHibikiApplication().getSystemLocale());

        // ログインユーザーを取得
        Account account = SessionValidator.getRequestAccount();
        // APIアクセスまたはシステム管理画面からのアクセスのみ受付
        if (!ApiAccessFilter.canAccessAPIorSystemAdminPage(request)) {
            // An ID of 0 is logged when there is no logged-in account.
            log.error("accountId=" + (account != null ? account.getId() : 0) + " has no permission to NotifyAccountCacheExpiration.");
            // A refused request still gets a normal XML response, with result set to false.
            return sendResponseXml(request, response, false);
        }
        if (log.isInfoEnabled()) {
        	log.info("NotifyAccountCacheExpiration is called by accountId=" + (account != null ? account.getId() : 0));
        }

        NotifyAccountCacheExpirationForm actionForm = (NotifyAccountCacheExpirationForm) _actionForm;

        int[] accountIds = actionForm.getExpire();
        boolean expireHierarchy = actionForm.isExpireHierarchy();
        boolean force = actionForm.isForce();

        // The result stays true on this path, because checkExpire's outcome is not collected.
        boolean result = true;

        // A null msid becomes 0 and selects only generation 0. An msid of 0 becomes -1 and selects
        // every generation except 0. Any other value n selects generation n. For example, msid 0
        // expires groups of generations 1 and 2 but not 0.
        Integer msid = actionForm.getMsid() == null ? 0 : (actionForm.getMsid().intValue() == 0 ? -1 : actionForm.getMsid().intValue());
        // The cast to the implementation class is needed to reach getCacheGroups.
        List<CacheGroup> cacheGroups = ((CacheExpirationCheckerImpl)CacheExpirationCheckerImpl.getInstance()).getCacheGroups();
        for (CacheGroup ce : cacheGroups) {
        	if (msid.intValue() == -1) {
          	// msid=-1は全て(0除く)
        		if (ce.getGenerationId() != 0) {
        			ce.checkExpire(accountIds, expireHierarchy, force);
           	}
          }
        	else if (ce.getGenerationId() == msid.intValue()) {
        		ce.checkExpire(accountIds, expireHierarchy, force);
        	}
        }

        return sendResponseXml(request, response, result);
    }

    /**
     * レスポンスをXMLで返す。
     * @param request リクエスト
     * @param response レスポンス
     * @param result 操作結果。trueなら成功、falseなら失敗
     * @return null
     * @throws ParserConfigurationException
     * @throws IOException
     */
    private ActionForward sendResponseXml(HttpServletRequest request, HttpServletResponse response,
            boolean result) throws ParserConfigurationException, IOException {

        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document dom = domBuilder.newDocument();
        // The output is
        // <notify-account-cache-expiration-response><result>true</result></notify-account-cache-expiration-response>,
        // with false in place of true on failure.
        Element root = dom.createElement("notify-account-cache-expiration-response");
        dom.appendChild(root);
        Element element = dom.createElement("result");
        XmlTools.setTextContent(element, (result ? "true" : "false"));
        root.appendChild(element);

        // XMLデータ
        BufferedOutputStream xmlstream = new BufferedOutputStream(response.getOutputStream());

        // クライアントに返す
        response.setContentType("text/xml");
        // The content type and no-store header are set before marshalize writes the body, because
        // headers cannot change once output is committed.
        response.setHeader("Cache-Control", "no-store");
        XmlTools.marshalize(xmlstream, dom);
        // Returning null tells Struts the response has already been written.
        return null;
    }
}
