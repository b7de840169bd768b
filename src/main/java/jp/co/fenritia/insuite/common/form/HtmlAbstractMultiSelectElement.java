/*
 * Select element that allows several chosen values. selectedValues holds the option-value strings
 * of every choice, while the inherited selected field keeps just one, so single-value code still
 * sees a selection. Each setter clears both before filling them, and isSelected tests membership
 * in the set rather than comparing with selected.
 */
package jp.co.fenritia.insuite.common.form;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public abstract class HtmlAbstractMultiSelectElement extends HtmlAbstractSelectElement {
	protected Set<String> selectedValues = new HashSet<String>();

	/**
	 * Replaces any multi selection with this single value; null leaves the set empty.
	 */
	public HtmlAbstractSelectElement setSelected(Object value){
		super.setSelected(value);
		selectedValues.clear();
		if(value != null) {
			selectedValues.add(getOptionValue(value));
		}
		return this;
	}
	/**
	 * Reads every value the request sent under name, so all choices posted by a multi-select are
	 * kept.
	 */
	public void setValue(HttpServletRequest request) {
		setSelectedValues(request.getParameterValues(name));
	}
	
	public HtmlAbstractMultiSelectElement setSelectedValues(Object[] values){
		selectedValues.clear();
		super.setSelected(null);
		if(values == null)return this;
		
		for(int i = 0 ; i < values.length ; i++){
			String v = getOptionValue(values[i]);
			if(i == 0){
				selected = v;
			}
			selectedValues.add(v);
		}
		return this;
	}

	/**
	 * Unlike the array form, selected takes the first value whose option string is not null.
	 */
	public HtmlAbstractMultiSelectElement setSelectedValues(Collection<?> values) {
		selectedValues.clear();
		super.setSelected(null);
		if(values == null)return this;
		
		for(Object o : values){
			String v = getOptionValue(o);
			if( selected == null ){
				selected = v;
			}
			selectedValues.add(v);
		}
		return this;
	}
	
	public boolean isSelected(Object value) {
		return selectedValues.contains(getOptionValue(value));
	}

	/**
	 * Disabling a selected value takes it out of selectedValues as well.
	 */
	public HtmlAbstractSelectElement setEnabled(Object value, boolean enabled) {
		if (!enabled) {
			selectedValues.remove(value);
		}
		return super.setEnabled(value, enabled);
	}

}
