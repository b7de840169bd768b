/*
 * Base for account selector actions. Subclasses name the request parameters they want carried
 * along, and parseExtraParams copies those present in the request into a Params object stored on
 * the form.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.action.params.Params;
import jp.co.fenritia.insuite.common.form.AbstractAccountSelectorForm;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionMapping;

public abstract class AbstractAccountSelectorAction extends Action {

	protected void parseExtraParams(final ActionMapping mapping,
            final AbstractAccountSelectorForm form,
			final HttpServletRequest request, final HttpServletResponse response) {

		List<String> names = getExtraParamNames();

		Params extraParams = new Params();

		for (String name : names) {
			String[] values = request.getParameterValues(name);
			// Absent or zero-length parameters are skipped, but the form always receives a Params
			// object, which is empty when nothing matched.
			if (values != null && values.length > 0) {
                extraParams.setParameter(name, values);
			}
		}

		form.setExtraParams(extraParams);
	}

	/**
	 * The default is an empty list, so no extra parameters are copied unless a subclass overrides
	 * this.
	 */
	protected List<String> getExtraParamNames() {
		List<String> names = new ArrayList<>();
		return names;
	}

}
