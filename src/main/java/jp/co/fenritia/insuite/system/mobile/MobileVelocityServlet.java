/*
 * VelocityLayoutServlet that adapts output to the detected client and profiles template rendering.
 * At init it preloads the Velocity macro templates named by each registered module. For each
 * request, setContentType reads the agent stored by MobileUserAgentManager, sets the charset from
 * it and hands the agent to getResponseWriter through a ThreadLocal, so the two must run in that
 * order on the same thread. mergeTemplate times each merge with a DAProf kept in a request
 * attribute and nested under any outer profile. Client-abort exceptions are logged only at trace
 * level.
 */
package jp.co.fenritia.insuite.system.mobile;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.LoggingExceptionHandler;
import jp.co.fenritia.insuite.system.ModuleProperties;
import jp.co.fenritia.insuite.system.ModuleRegistration;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.tools.view.servlet.VelocityLayoutServlet;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

@SuppressWarnings("deprecation")
public class MobileVelocityServlet extends VelocityLayoutServlet {

	private static Log log = LogFactory.getLog(MobileVelocityServlet.class);

	private static final long serialVersionUID = 482605215349902662L;

	/**
	 * Carries the current request's agent from setContentType to getResponseWriter; null selects
	 * the default content type and writer.
	 */
	final private ThreadLocal<MobileUserAgent> mobileUAContainer = new ThreadLocal<MobileUserAgent>();

	public static final String DA_PROF = "VelocityDAProf";

	/**
	 * Initialize servlet.
	 * @param config
	 * @throws ServletException
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		// Runs first so the Velocity runtime is set up before RuntimeSingleton.getTemplate is
		// called below.
		super.init(config);

        // add module velocity macro templates to Hibiki template cache.
        S2Container container = SingletonS2ContainerFactory.getContainer();
		ModuleRegistration reg = (ModuleRegistration)container.getComponent(ModuleRegistration.class);
		if (reg != null) {
 			List<ModuleProperties> mods = reg.getModuleProperties();
 			for ( ModuleProperties element : mods ) {
 				String libraries = element.getVelocityMacro();
 				if (libraries != null && libraries.length() > 0) {
 					// Comma-separated list; names are trimmed and blanks skipped, so "a.vm, ,b.vm"
 					// loads a.vm and b.vm.
 					String[] templates = libraries.split(",");
 					for (int i = 0; i < templates.length; i++) {
 						String template = templates[i].trim();
 						if (template.length() > 0) {
							try {
	 							RuntimeSingleton.getTemplate(template);
	 	 						log.info("Successful added velocity macro template \"" + template
	 	 								+ "\" from module " + element.getName() + " to Hibiki framework.");
							} catch (Exception e) {
								// A template that fails to load is logged and skipped, so init
								// continues with the rest.
								log.error(
										"Failed to add velocity macro template \"" + template + "\", ignored.",
										e);
							}
 						}
 					}
 				}
 			}
		}
	}

	/**
	 * Client UAに応じたContentTypeを設定する。
	 */
	@Override
	protected void setContentType(HttpServletRequest request,
			HttpServletResponse response) {
		// unsupportedの場合はnullが返る
		MobileUserAgent mobileUA = MobileUserAgentManager
				.getMobileUserAgent(request);
		if (mobileUA != null) {
			mobileUAContainer.set(mobileUA);
			response.setContentType("text/html; charset="
					+ mobileUA.getContentEncodingName());
		} else {
			// Set even when null, so a value left by an earlier request on a reused thread is not
			// picked up.
			mobileUAContainer.set(null);
			super.setContentType(request, response);
		}
	}

	/**
	 * Client UAに応じたWriterを返す。
	 */
	@Override
	protected Writer getResponseWriter(HttpServletResponse response)
			throws UnsupportedEncodingException, IOException {
		MobileUserAgent mobileUA = mobileUAContainer.get();
		if (mobileUA == null) {
			return super.getResponseWriter(response);
		} else {
			try {
				return new OutputStreamWriter(response.getOutputStream(),
						mobileUA.getContentEncoding());
			} catch (IllegalStateException e) {
				// getOutputStream throws IllegalStateException once getWriter has been used on
				// this response, so the default writer is returned instead.
				return super.getResponseWriter(response);
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// IOExceptions from rendering are swallowed and only traced; other exceptions propagate.
		try {
			super.service(request, response);
		} catch (IOException e) {
			if(log.isTraceEnabled()) {
				log.trace("MobileVelocityServlet caught an exception.", e);
			}
		}
	}

	@Override
	protected void mergeTemplate(Template template, Context context,
			HttpServletResponse response) throws ResourceNotFoundException,
			ParseErrorException, MethodInvocationException, IOException,
			UnsupportedEncodingException, Exception {

		// Elapsed time is only measured when trace logging is on.
		long beginTime = 0;
		if(log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		HttpServletRequest request = SessionValidator.getRequestContext();
		DAProf prof = null;
		DAProf parentProf = null;

		if(request != null) {
			parentProf = (DAProf)request.getAttribute(DA_PROF);

			// The profile is stored on the request, so any merge started while this one runs
			// becomes its child.
			if(parentProf != null) {
				prof = parentProf.child("#mergeTemplate " + template.getName()).start();
			} else {
				prof = new DAProf("VelocityServlet " + template.getName()).start();
			}

			request.setAttribute(DA_PROF, prof);
		}

		try {
			super.mergeTemplate(template, context, response);
		} catch (Exception e) {
			// Client aborts are only traced; other failures are logged without the stack trace.
			// Either way the exception is rethrown.
			if(LoggingExceptionHandler.CLIENT_ABORT_EXCEPTION.equals(e.getClass().getName())) {
				if(log.isTraceEnabled()) {
					log.trace("Failed on merge velocity template: " + template.getName(), e);
				}
			} else {
				log.error("Failed on merge velocity template: " + template.getName());
			}

			throw e;
		} finally {
			// Restores the outer profile; with no outer one, the attribute keeps pointing at this
			// profile.
			if(parentProf != null) {
				request.setAttribute(DA_PROF, parentProf);
			}

			if(prof != null) {
				// まだ終了していない場合のみfinish()
				if(prof.getLatency() == 0) {
					prof.finish();
				}
			}

			if(log.isTraceEnabled()) {
				log.trace(
					"#mergeTemplate() took "
					+ String.valueOf(System.currentTimeMillis() - beginTime)
					+ "[ms]");
			}
		}
	}

	@Override
	protected void error(final HttpServletRequest request, final HttpServletResponse response, final Exception e) throws ServletException {
		// Client aborts produce no response output. Other errors go to super.error when
		// LoggingExceptionHandler.showStackTraces() is true, and are otherwise rethrown wrapped in
		// ServletException.
		if(LoggingExceptionHandler.CLIENT_ABORT_EXCEPTION.equals(e.getClass().getName())) {
			if(log.isTraceEnabled()) {
				log.trace(String.format("%s Occured.", LoggingExceptionHandler.CLIENT_ABORT_EXCEPTION), e);
			}
		} else {
			log.error("exception during template processing", e);
			if(LoggingExceptionHandler.showStackTraces()) {
				super.error(request, response, e);
			} else {
				throw new ServletException(e);
			}
		}
	}
}
