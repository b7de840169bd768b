/*
 * Answers a postal-code lookup request with a small XML document. execute first requires a
 * verified session. It applies that session's locale to the request and also uses it to pick the
 * code converter, then reads the code from the form and asks the converter for the matching
 * address. Every path that reaches sendResponseXml writes the XML straight to the response and
 * returns null, so Struts performs no forward. The two early failure paths also return null but
 * write nothing here.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.common.form.ZipCodeForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.zipcode.PostalAddress;
import jp.co.fenritia.insuite.common.zipcode.ZipCode;
import jp.co.fenritia.insuite.common.zipcode.ZipCodeManager;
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
 * 郵便番号変換 Action
 */
public class ZipCodeAction extends Action {

    /**
     * Log
     */
    private static Log log = LogFactory.getLog(ZipCodeAction.class);

    /**
     * 郵便番号変換
     *
     * @param mapping
     * @param argForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm argForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        // セッション情報の取得
        Session session = SessionValidator.verifySession(request);
        // A missing session ends the request with a null forward and no XML written by this
        // action.
        if (session == null) {
            return null;
        }
        setLocale(request, session.getLocale());

        // 入力情報取得
        ZipCodeForm actionForm = (ZipCodeForm) argForm;
        // A null form is replaced by a fresh one so the getZipCode call below has an object to
        // call on.
        if (actionForm == null) {
            actionForm = new ZipCodeForm();
        }

        // 郵便番号変換 Object の取得
        ZipCode converter = ZipCodeManager.getConverter(session.getLocale());
        // Without a converter for the session locale the error is only logged and no reply is
        // written, unlike the not-found cases below, which still send an XML reply.
        if (converter == null) {
            log.error("No ZipCode object found.");
            return null;
        }

        // 郵便番号情報のlookup
        String zipCode = actionForm.getZipCode();
        // A missing code and an unknown code both go through the same XML path with a null
        // address, so the client gets a parseable document in either case.
        if (zipCode == null) {
            return sendResponseXml(request, response, null);
        }

        PostalAddress postalAddress = converter.findPostalAddress(zipCode);

        if (postalAddress == null) {
            return sendResponseXml(request, response, null);
        }

        // The trace guard avoids building the toString text when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace("ZipCode.do returns :" + postalAddress.toString());
        }

        return sendResponseXml(request, response, postalAddress);
    }

    /**
     * クライアントへレスポンスを返す
     *
     * @param request
     * @param response
     * @param postalAddress
     * @throws ParserConfigurationException
     * @throws IOException
     */
    private ActionForward sendResponseXml(HttpServletRequest request,
            HttpServletResponse response, PostalAddress postalAddress)
            throws ParserConfigurationException, IOException {

        // Each call creates its own factory, builder and document, so nothing is shared between
        // requests.
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document dom = domBuilder.newDocument();

        Element root = dom.createElement("zip-code-response");
        dom.appendChild(root);

        // A null address becomes a fresh PostalAddress so the four null checks below can run
        // without a null dereference.
        if (postalAddress == null) {
            postalAddress = new PostalAddress();
        }

        // Each child element is added only when its value is non-null, in the fixed order name,
        // phonetic-name, state, postal-address; for example an address with a state but no name
        // yields just a state element under zip-code-response.
        if (postalAddress.getName() != null) {
            Element nameElement = dom.createElement("name");
            XmlTools.setTextContent(nameElement, postalAddress.getName());
            root.appendChild(nameElement);
        }

        if (postalAddress.getPhoneticName() != null) {
            Element phoneticNameElement = dom.createElement("phonetic-name");
            XmlTools.setTextContent(phoneticNameElement, postalAddress.getPhoneticName());
            root.appendChild(phoneticNameElement);
        }
        if (postalAddress.getState() != null) {
            Element stateElement = dom.createElement("state");
            XmlTools.setTextContent(stateElement, postalAddress.getState());
            root.appendChild(stateElement);
        }
        if (postalAddress.getPostalAddress() != null) {
            Element postalAddressElement = dom.createElement("postal-address");
            XmlTools.setTextContent(postalAddressElement, postalAddress.getPostalAddress());
            root.appendChild(postalAddressElement);
        }
        // The content type and header are set before marshalize writes any bytes; no-store keeps
        // browsers and proxies from caching lookup answers.
        BufferedOutputStream xmlstream = new BufferedOutputStream(response.getOutputStream());
        response.setContentType("text/xml");
        response.setHeader("Cache-Control", "no-store");

        XmlTools.marshalize(xmlstream, dom);
        // Null tells Struts the response is already written and no forward is needed.
        return null;
    }
}
