package jp.co.fenritia.insuite.system;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionException;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * モバイルメインページを表示するサーブレット
 */
@WebServlet("/mobile/*")
public class MobileServlet extends HttpServlet {

    /**
     * シリアルバージョンUID
     */
    private static final long serialVersionUID = 1169456132042249786L;

    /**
     * Commons-Logingオブジェクト
     */
    private static final Log log = LogFactory.getLog(MobileServlet.class);

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Session session = null;
        try {
            session = SessionValidator.verifySession(request);
        } catch (ActionErrorException e) {
            // ActionErrorException is rethrown as it is, so the generic catch below does not
            // swallow it.
            throw e;
        } catch (Exception e) {
            // Exceptions that are not SessionException fall through with session still null, which
            // leads to the NoSession forward.
            if (e instanceof SessionException) {
                SessionException se = (SessionException) e;
                int errorCode = se.getErrorCode();
                // Codes 1 and 2 are let through deliberately; the session stays null, so the
                // request goes down the NoSession path instead of failing.
                if (errorCode == 1
                        || errorCode == 2) {
                    // 処理を継続する。
                } else {
                    throw new ActionErrorException("error.message.exception", "HBK");
                }
            }
        }
        String contextPath = request.getContextPath();
        if (session == null) {
            // startLiaison is called before the forward, and only in the no-session case.
            SessionValidator.startLiaison(request);
            try {
                RequestDispatcher dispatcher = request.getRequestDispatcher("/NoSession.do");
                dispatcher.forward(request, response);
            } catch (Exception e) {
                // A failed forward is only logged, and the return below still prevents the mobile
                // template from rendering without a session.
                log.error("Failed to redirect.", e);
            }
            return;
        }

        if (InsuiteSSO.isInsuiteSSO()) {
            // The pending SSO cookie is copied onto the response only in SSO mode, and before the
            // forward commits the response.
            InsuiteSSO.setPendingCookieToResponse(session, request, response);
        }
        // The module registry is looked up from the Seasar singleton container on each request.
        ModuleRegistration reg = (ModuleRegistration)
                SingletonS2ContainerFactory.getContainer().getComponent(ModuleRegistration.class);

        request.setAttribute("contextPath", contextPath);
        request.setAttribute("language", session.getLocale().getLanguage());
        // The version shown is the mobile module's hibiki.module.version, or "unknown" when that
        // key is absent.
        request.setAttribute("version", reg.
                getModuleProperties("jp/co/fenritia/hibiki/smartdb/mobile/module.properties").getVersion());
        // The forward has to come after the attributes are set, because the template reads them
        // from the request.
        final RequestDispatcher dispatcher = request.getRequestDispatcher("/template/mobile.vm");
        dispatcher.forward(request, response);
    }
}
