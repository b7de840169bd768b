package jp.co.fenritia.insuite.common.selector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * インラインセレクタを呼び出すことができるアクションです
 *
 */
public interface InlineSelectorAction {
	/**
	 * 処理を開始します
	 * @param mapping map
	 * @param request request
	 * @param response response
	 * @param errors errors
	 * @param targetAction target action
	 * @param form form
	 * @return Object
	 * @throws Exception 
	 */
	public Object performInline(ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, ActionMessages errors, Action targetAction, 
			InlineSelectorContainerForm form) throws Exception;
}
