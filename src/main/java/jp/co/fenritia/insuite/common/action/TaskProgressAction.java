package jp.co.fenritia.insuite.common.action;

import java.io.BufferedOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * a per-session action to report the status of a long running task using AJAX
 */
public class TaskProgressAction extends DispatchAction {
	
	/**
	 * An action to pass the TaskProgressController instance to the JSP
	 */
	public ActionForward show(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		TaskProgressController con
			= (TaskProgressController) request.getAttribute(TaskProgressController.class.getName());
		request.setAttribute("taskProgress", con);
		return mapping.findForward("progress_bar");
	}

	/**
	 * an AJAX action to return the status of a pending task in XML
	 * 
	 * the response is in form:
	 * <response>
	 * <status 
	 *  controller-status="2"
	 *  remaining="12345" 
	 *  count="5000" 
	 *  num-records="1000000" />
	 * </response>
	 * 
	 * the controller-status matches up to one of the TaskProgressController
	 * constants
	 * 
	 * the remaining attribute is in seconds, may be -1 if calculating estimate
	 * 
	 */
	public ActionForward checkStatus(
			ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		TaskProgressController con =
			TaskProgressController.getTask(
				SessionValidator.verifySession(request),
				request.getParameter("taskId")); 

		long estimatedSeconds = -1;
		long completedSteps = -1;
		long totalSteps = -1;
		int status = 2;
		
		if (con != null) {
			estimatedSeconds = con.getEstimatedRemainingMillis() / 1000;
			completedSteps = con.getCompletedSteps();
			totalSteps = con.getNumberOfSteps();
			status = con.getStatus();
		}
		
		// Create the Dom object. this is the reply XML file
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
		Document dom = domBuilder.newDocument();

		// Create the root element
		Element root = dom.createElement("response");
		dom.appendChild(root);
		
		Element status_element = dom.createElement("status");
		status_element.setAttribute("controller-status", String.valueOf(status));
		status_element.setAttribute("remaining", String.valueOf(estimatedSeconds));
		status_element.setAttribute("count", String.valueOf(completedSteps));
		status_element.setAttribute("num-records", String.valueOf(totalSteps));
		root.appendChild(status_element);

		BufferedOutputStream xmlstream = new BufferedOutputStream(response.getOutputStream());
		response.setContentType("text/xml");
		response.setHeader("Cache-Control", "no-store");
		XmlTools.marshalize(xmlstream, dom);
		xmlstream.close();
		
		return null;
	}
}
