/*
 * Extends Struts exception handling. After the base handler picks the forward, the request gets
 * error-page attributes, and most failures are logged with their request context. An exception
 * that has a cause is only traced, with an early return, when the cause or the exception itself is
 * the container's client-abort type, or when the cause is a FileUploadException. Every other
 * exception produces one fatal entry listing session, user, remote address, method, URI, query and
 * parameters, with password-like values masked. makeFilter supplies a filter that passes
 * exceptions from the chain to ActionErrorException.fire and, on an ActionErrorException, stores
 * and rethrows it.
 */
package jp.co.fenritia.insuite.system;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

/**
 * Hibiki独自の例外ロガー
 *
 */
public class LoggingExceptionHandler extends ExceptionHandler {

	private static Log log = LogFactory.getLog(LoggingExceptionHandler.class);
	/**
	 * Read lazily and cached; null means the setting has not been read yet.
	 */
	private static Boolean showStackTraces = null;
	public static String CLIENT_ABORT_EXCEPTION = "org.apache.catalina.connector.ClientAbortException";

	/**
	 * ExceptionのStack Traceを表示するか否かを返します<br/>
	 *
	 * @return boolean
	 */
	public final static boolean showStackTraces() {
		if (showStackTraces != null) {
			return showStackTraces;
		}

		// If the lookup throws, the field stays null here and is then set to true and cached, so a
		// failed lookup is not retried.
		try {
			showStackTraces = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.exception.show-stack-trace", true);
		} catch (Exception e) {
			log.error("failed to look up " + "hibiki.exception.show-stack-trace", e);
		}

		if (showStackTraces == null) {
			showStackTraces = true;
		}

		return showStackTraces;
	}


	@Override
	public ActionForward execute(Exception exception,
			ExceptionConfig config,
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
									throws ServletException {
		// Every return path hands back this same forward from the base handler.
		ActionForward af = super.execute(exception, config, mapping, form, request, response);

		// Set before the early returns below, so it is present on every path.
		request.setAttribute("showStackTrace", showStackTraces());

		Throwable t = exception.getCause();
		// Only an exception with a cause reaches the client-abort and upload checks. One without a
		// cause is always logged as fatal, even when it is itself a client abort.
		if (t != null) {
			// クライアント側で接続が切断された場合
			if (CLIENT_ABORT_EXCEPTION.equals(t.getClass().getName()) ||
				CLIENT_ABORT_EXCEPTION.equals(exception.getClass().getName())) {
				if (log.isTraceEnabled()) {
					log.trace("ClientAbortException has been thrown", exception);
				}
				return af;
			} else if (t instanceof FileUploadException) {
				if (log.isTraceEnabled()) {
					log.trace("FileUploadException has been thrown", exception);
				}
				return af;
			} else {
				// The cause is logged here at error level, and the whole exception is logged again
				// at fatal level below.
				log.error(null, t);
			}
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);

		//start output to web-display
		StringWriter writer = new StringWriter();
		// This trace is appended to the page message only in debug mode.
		exception.printStackTrace(new PrintWriter(writer));

		StringBuilder exceptionMessage = new StringBuilder();
		Session session = SessionValidator.getRequestSession();
		if (session != null) {
			exceptionMessage.append("SessionId: " + session.getSessionId() + "\n");
		}
		Account account = SessionValidator.getRequestAccount();
		if (account != null) {
			exceptionMessage.append("User: " + account.getName() + "(" + account.getId() + ")\n");
		}
		exceptionMessage.append("RemoteAddr: " + request.getRemoteAddr() + "\n");
		exceptionMessage.append("Method: " + request.getMethod() + "\n");
		exceptionMessage.append("RequestURI: " + request.getRequestURI() + "\n");
		exceptionMessage.append("QueryString: " + request.getQueryString() + "\n");
		Map<String, ?> m = request.getParameterMap();
		if (m != null) {
			exceptionMessage.append("ParameterMap: ");
			for (String key : m.keySet()) {
				String value = request.getParameter(key);
				// Masks any key that contains password in any case, such as newPassword or
				// PASSWORD_CONFIRM. Only the first value of each parameter is shown.
				if (key != null && key.toLowerCase().indexOf("password") >= 0) {
					value = "********";
				}
				exceptionMessage.append("[" + key + "=" + value + "]");
			}
		}
		exceptionMessage.append("\n----------\n");
		log.fatal(exceptionMessage.toString(), exception);

		// Whether the trace reaches the page follows DefaultConfig.isDebug(), separately from the
		// showStackTrace attribute. The fatal entry is written before the trace is appended, so
		// the log message does not contain the trace text.
		boolean showStackTrace = DefaultConfig.isDebug();
		if (showStackTrace) {
			exceptionMessage.append(writer.toString());
		}
		// Stored as the StringBuilder itself, not as a String.
		request.setAttribute("exceptionMessage", exceptionMessage);
		request.setAttribute("errorMessage", "html.error.reason.system");
		request.setAttribute("errorAction", "html.error.action.report");

		return af;
	}

	/**
	 * Each call returns a new filter with no state and empty init and destroy.
	 */
	static Filter makeFilter(){

		return new Filter(){

			@Override
			public void init(FilterConfig config) throws ServletException {
			}

			@Override
			public void doFilter(ServletRequest request,
					ServletResponse response,
					FilterChain chain) throws IOException, ServletException {

				try {
					chain.doFilter(request, response);
				}catch (Exception e){
					request.removeAttribute("org.apache.struts.action.ACTION_MESSAGE"); //action errors already set
					try {
						// If fire returns without throwing, the exception goes no further and the
						// filter returns normally.
						ActionErrorException.fire(e);
					}catch(ActionErrorException aee){
						//throws wrapped exception as servlet exception
						request.setAttribute("org.apache.struts.action.EXCEPTION",aee);
						// Stored under the Struts exception key before being rethrown, so the
						// request still carries it after the filter exits.
						throw aee;
					}
				}
			}

			@Override
			public void destroy() {
			}
		};

	}
}
