/*
 * Renders one checkbox for each option held by the inherited multi-select element, and returns an
 * empty string when there are no options. The inherited getOptionValue, isDisabled and isSelected
 * decide each box from the option's value. Disabled options become greyed, disabled checkboxes
 * with no name or value, so they send nothing on submit. All other options are wrapped in a label,
 * carry the group's shared name and escaped value, and are checked when selected.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

/**
 * チェックボックスのグループ <code>&lt;input type='checkbox'&gt;</code> を生成する
 */
public class HtmlCheckboxGroup extends HtmlAbstractMultiSelectElement
{

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();

        if (options != null)
        {
            for (Object element : options)
            {
                String v = getOptionValue(element);
                // A disabled box omits name and value, so it renders only a grey label and takes
                // no part in the submitted values.
                if (isDisabled(v))
                {
                    b
                            .append(
                                    "<span style='color: gray;'><input type='checkbox' disabled >")
                            .append(
                                    StringFormatter
                                            .escapeXml(getOptionDisplayLabel(element)))
                            .append("</span>");
                }
                else
                {
    
                    b.append("<label><input type='checkbox' name='").append(
                            name).append("'");
    
                    // The checked flag depends on the option's value, so selection is matched by
                    // value.
                    if (isSelected(v))
                    {
                        b.append(" checked='checked'");
                    }
                    b.append(" value='").append(StringFormatter.escapeXml(v)).append(
                            "'/>")
                            .append(
                                    StringFormatter
                                            .escapeXml(getOptionDisplayLabel(element)))
                            .append("</label>");
                }
            }
        }
        return b.toString();
    }
}
