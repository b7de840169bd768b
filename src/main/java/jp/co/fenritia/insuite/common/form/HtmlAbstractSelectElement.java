/*
 * Base for HTML select elements. It holds the option list, the element's name, one selected option
 * value and a set of disabled values, with chainable setters that return this. Options may be
 * plain strings, Lists or arrays: getOptionValue takes element 0 as the submitted value and
 * getOptionDisplayLabel prefers element 1 as the label, so a row ["3", "Sales"] is value 3 shown
 * as Sales. The selection can come from a request parameter, from a bean property named like the
 * element, or be set directly.
 */
package jp.co.fenritia.insuite.common.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class HtmlAbstractSelectElement {
	/**
	 * Null until options are set or added; the add methods never store null entries.
	 */
	protected List<Object> options;
	protected String selected;
	protected String name;
	protected boolean disabled;
	protected Set<Object> disabledValues = new HashSet<Object>();

    protected static final Log log = LogFactory.getLog(HtmlAbstractSelectElement.class);
	
	/**
	 * Copies the non-null elements into a new list, so later changes to the caller's list are not
	 * seen; null clears the options.
	 */
	public HtmlAbstractSelectElement setOptions(List<?> options){
		if(options == null){
			this.options = null;
		}else{
			this.options = new ArrayList<Object>(options.size());
			this.addOptions(options);
		}
		return this;
	}
	
	public HtmlAbstractSelectElement addOptions(List<?> options){
		if(options == null)return this;
		
		// Appends to any existing options instead of replacing them; setOptions starts from a
		// fresh list first.
		this.options = this.options == null ? new ArrayList<Object>(options.size()) : this.options;
		for(Object o : options){
			// nullの項目が含まれないようにする
			if (o != null) {
			    this.options.add(o);
			}
		}
		return this;
	}
	
	public HtmlAbstractSelectElement addOption(Object option){
		if (option == null) {
			return this;
		}
		
		if(options == null){
			options = new ArrayList<Object>();
		}
		options.add(option);
		return this;
	}
	
	public HtmlAbstractSelectElement setName(String name){
		this.name = name;
		return this;
	}
	
	/**
	 * A missing parameter yields null, which clears the selection.
	 */
	public void setValue(HttpServletRequest request) {
		setSelected(request.getParameter(name));
	}
	
	public HtmlAbstractSelectElement setSelected(Object value){
		selected = getOptionValue(value);
		return this;
	}
	
	public HtmlAbstractSelectElement setValueFromBean(Object bean) {
		return setValueFromBean(bean, null);
	}
	
	/**
	 * Reads the bean property whose name equals this element's name. A null bean, or any failure
	 * reading the property such as a missing property, falls back to defaultStr. The result goes
	 * through setSelected, so a subclass override also updates its own state.
	 */
	public HtmlAbstractSelectElement setValueFromBean(Object bean, String defaultStr) {
		String value = null;
		if (bean != null) {
			try {
				value = StringUtil.defaultIfBlank(
						getOptionValue(BeanUtils.getProperty(bean, name)),
				        defaultStr);
			} catch (Exception e) {
			    log.error("failed to access bean", e);
				value = defaultStr;
			}
		} else {
			value = defaultStr;
		}
		
		setSelected(value);
		return this;
	}

	public boolean isSelected(Object value) {
		if(selected == null)return false;
		return selected.equals(getOptionValue(value));
	}
	
	/**
	 * Compares each option's value string with value as given, so value should be a string;
	 * returns the first match or null.
	 */
	public Object findOption(Object value){
		for(Object option : options){
			if( getOptionValue(option).equals(value) ){
				return option;
			}
		}
		return null;
	}
	
    /**
     * value should be the option-value string, since isDisabled looks up getOptionValue of its
     * argument. Disabling the currently selected value also clears selected.
     */
    public HtmlAbstractSelectElement setEnabled(Object value, boolean enabled) {
        if( !enabled ){
            disabledValues.add(value);
            if( selected != null && selected.equals(value) ){
                selected = null;
            }
		}else{
			disabledValues.remove(value);
		}
        return this;
    }

    public boolean isDisabled(Object value) {
	    return disabledValues.contains(getOptionValue(value));
	}

	// タイポ('l'のつもりが'i')が残ったままなので、隠し機能(?)に・・・
    public boolean isEnsabled(Object value) {
        return isEnabled(value);
    }
    
    public boolean isEnabled(Object value) {
        return !isDisabled(value);
    }

	/**
	 * Example: ["3", "Sales"] as a List or an array gives "3". An empty one, or one whose first
	 * element is null, falls through to its own toString, and any other object gives its toString.
	 */
	protected String getOptionValue(Object option) {
		if(option == null){
			return null;
		} else if(option instanceof String){
			return (String) option;
		} else if(option instanceof List){
			@SuppressWarnings("unchecked")
			List<?> value_name = (List)option;
			if(value_name.size() > 0 && value_name.get(0) != null){
				return value_name.get(0).toString();
			}
		} else if(option instanceof Object[]){
			Object[] value_name = (Object[])option;
			if(value_name.length > 0 && value_name[0] != null){
				return value_name[0].toString();
			}
		}
		
		return option.toString();
	}
	
	/**
	 * Example: ["3", "Sales"] gives "Sales", while ["3"] or ["3", null] gives "3". Plain strings
	 * and other objects give their toString.
	 */
	protected String getOptionDisplayLabel(Object option) {
		if(option == null){
			return null;
		} else if(option instanceof List){
			@SuppressWarnings("unchecked")
			List<?> value_name = (List)option;
			if (value_name.size() > 1 && value_name.get(1) != null) {
				return value_name.get(1).toString();
			} else if (value_name.size() > 0 && value_name.get(0) != null) {
				return value_name.get(0).toString();
			}
		} else if (option instanceof Object[]) {
			Object[] value_name = (Object[])option;
			if (value_name.length > 1 && value_name[1] != null) {
				return value_name[1].toString();
			} else if (value_name.length > 0 && value_name[0] != null) {
				return value_name[0].toString();
			}
		}

		return option.toString();
	}
	
	/**
	 * Each concrete element must supply its own string form.
	 */
	abstract public String toString();

    public String getName() {
        return name;
    }

    /**
     * Whole-element flag, separate from the per-value disabledValues checked by
     * isDisabled(Object).
     */
    public boolean isDisabled() {
        return disabled;
    }

    public HtmlAbstractSelectElement setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }
	
}
