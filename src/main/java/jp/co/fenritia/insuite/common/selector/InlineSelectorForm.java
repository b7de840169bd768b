/*
 * Declares the request attribute name for selector forms and a method that fills a form from
 * request parameters.
 */
package jp.co.fenritia.insuite.common.selector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionServlet;

/**
 * インラインウィンドウを適用するForm
 *
 */
public interface InlineSelectorForm {
	
	/** INLINE SELECTOR要求属性名 */
	public static final String REQ_SELECTOR_FORM = "selectorForm";
	
	/**
	 * Called with the request and the servlet so the implementation can read parameters itself.
	 */
	public void parseParameters(HttpServletRequest request, ActionServlet servlet) throws Exception; 
}
