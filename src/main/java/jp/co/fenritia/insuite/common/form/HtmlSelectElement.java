/*
 * Builds the HTML for a select box whose options can be nested into labelled optgroups.
 * addOptGroup wraps a list into a group and stores it as a single option. findOption and the
 * option writer then walk these groups recursively, so a value is found and marked as selected at
 * any depth.
 */
package jp.co.fenritia.insuite.common.form;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

/**
 * コンボボックスのHTML要素（セレクトボックス）を生成するクラス
 */
public class HtmlSelectElement extends HtmlAbstractSelectElement {

    /**
     * 選択肢のグループ化単位を表す内部クラス
     */
    private static class OptGroup extends ArrayList<Object> {
        /**
         * The group is itself a list of options, so a group can hold plain options or further
         * groups.
         */
        private static final long serialVersionUID = 1L;

        /**
         * グループのラベル
         */
        private String label;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * 指定された値を保持する選択肢のオブジェクトを返す
         *
         * @param value 選択値
         * @param parent 親コンボボックス
         * @return 選択オブジェクト
         */
        public Object findOption(Object value, HtmlAbstractSelectElement parent) {
            // Searches depth-first in list order and returns the first match, asking the parent
            // element for each option's value.
            for (Object option : this) {
                if (option instanceof OptGroup) {
                    option = ((OptGroup) option).findOption(value, parent);
                    if (option != null)
                        return option;
                } else if (parent.getOptionValue(option).equals(value))
                    return option;
            }
            return null;
        }
    }

    /**
     * Size (Visible height) of the select list.
     */
    private int size = 1;

    /**
     * 変更時に実行するJS
     */
    private String onchange;

    /**
     * Sets the html 'size' attribute, number of lines displayed on the select list.
     * @param size
     */
    public HtmlSelectElement setSize(int size) {
        this.size = size;
        return this;
    }

    /**
     * Returns an string representation of a &lt;select ... &gt; ... &lt;/select&gt; tag.
     */
    @Override
    public String toString() {
        return toString("");
    }

    /***
     * 選択肢群に階層構造を構築する
     * @param label label
     * @param options オプション
     * @return 行要素
     */
    public HtmlSelectElement addOptGroup(String label, List<?> options) {
        // The group becomes one entry in the parent's options. The given list's elements are
        // copied into it, so later changes to that list do not reach the group.
        OptGroup group = new OptGroup();
        group.setLabel(label);
        group.addAll(options);
        super.addOption(group);
        return this;
    }

    /**
     * 指定された値を保持する選択肢のオブジェクトを返す
     *
     * @param value 選択値
     * @return 選択オブジェクト
     */
    @Override
    public Object findOption(Object value) {
        // Does the same depth-first search as the nested one, starting at the top-level options,
        // and returns null when no option matches.
        for (Object option : options) {
            if (option instanceof OptGroup) {
                option = ((OptGroup) option).findOption(value, this);
                if (option != null)
                    return option;
            } else if (getOptionValue(option).equals(value))
                return option;
        }
        return null;
    }

    /**
     * Groups produce an optgroup element with an escaped label and recurse into their contents.
     * Other entries become an option with an escaped value and display label.
     */
    private void appendOptions(StringBuilder b, List<Object> options) {
        for (Object element : options) {
            if (element instanceof OptGroup) {
                b.append("<optgroup label=\"");
                b.append(StringFormatter.escapeXml(((OptGroup) element).getLabel()));
                b.append("\">");
                appendOptions(b, (OptGroup) element);
                b.append("</optgroup>");
            } else {
                String v = getOptionValue(element);
                // The option's value is compared with the parent's selected value using equals, so
                // every option whose value matches gets selected='selected'.
                if (v.equals(selected)) {
                    b.append("<option selected='selected'");
                } else {
                    b.append("<option");
                }
                b.append(" value=\"");
                b.append(StringFormatter.escapeXml(v));
                b.append("\">");
                b.append(StringFormatter.escapeXml(getOptionDisplayLabel(element)));
                b.append("</option>");
            }
        }
    }

    /**
     * Returns an string representation of a &lt;select ... &gt; ... &lt;/select&gt; tag.
     *
     * @param suffix IDとして付加する文字列
     * @return 構築したHTML要素
     */
    public String toString(String suffix) {
        // The id is name plus suffix, while the name stays bare. For example, "period_from" with
        // "_Y" gives id period_from_Y and name period_from, so several boxes can share one
        // submitted name.
        StringBuilder b = new StringBuilder();
        b.append("<select size=");
        b.append(size);
        b.append(" id='");
        b.append(name + suffix + "'");
        b.append(" name='");
        b.append(name);
        b.append("'");
        if (isDisabled()) {
            b.append(" disabled=\"disabled\"");
        }
        // When onchange is null or blank, appendOn writes nothing.
        HtmlInputElement.appendOn("change", b, onchange);
        // option list
        b.append(">");
        if (options != null)
            appendOptions(b, options);
        b.append("</select>");
        return b.toString();
    }

    /**
     * Sets the <CODE>onchange</CODE> attribute value.
     */
    public HtmlSelectElement setOnchange(String onChange) {
        this.onchange = onChange;
        return this;
    }

    /**
     * セレクトボックスを未選択状態にするJavascriptを生成する
     */
    public String getClearJS() {
        // The generated script uses a variable named form that must exist where the script runs.
        // It resets every select box with this name to index 0, its first option.
        StringBuilder sb = new StringBuilder();
        sb.append("form.select('select[name=\"");
        sb.append(getName() + "\"");
        sb.append("]')");
        sb.append(".each(function(input){\n");
        sb.append("input.selectedIndex = 0;\n");
        sb.append("});\n");
        return sb.toString();
    }
}
