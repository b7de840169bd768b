package jp.co.fenritia.insuite.system.plugin;

import javax.servlet.ServletException;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/**
 * アプリケーション初期化PlugIn
 */
public class ApplicationInitPlugIn implements PlugIn {

	/** ログ */
	private static Log log = LogFactory.getLog(ApplicationInitPlugIn.class);

	/**
	 * Destroys this plug-in and makes it available
	 * for garbage collection.
	 */
	@Override
	public void destroy() {
	}

	/**
	 * Initializes this plug-in and makes it ready to
	 * be used.
	 *
	 * @param servlet The ActionServlet for this application
	 * @param config The Module configuration for this module
	 *
	 * @throws ServletException if the initialization of this
	 * plug-in cannot be performed
	 */
	@Override
	public void init(ActionServlet servlet, ModuleConfig config)
	throws ServletException{
		try {
			// A failure here is rethrown as ServletException, which makes Struts abort
			// initialisation of this plug-in and its module.
			Application.init(servlet.getServletContext());
		} catch (Exception e){
			// 初期化エラーなのでログメッセージは無し
			log.error(null, e);
			throw new ServletException(e);
		}
	}
}
