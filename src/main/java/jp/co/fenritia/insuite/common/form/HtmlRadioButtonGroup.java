/*
 * Renders its options as a run of labelled radio inputs that share one name. A disabled option is
 * shown greyed out and carries no name or value, so it is never submitted. When no value has been
 * selected, the first enabled option is checked.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

public class HtmlRadioButtonGroup extends HtmlAbstractSelectElement {

	/**
	 * Returns a string representation of all options.
	 *
	 * @return  HTML snippet which consists of several &lt;input type='radio'&gt; elements.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// 選択値が未設定の場合は最初の有効な選択肢を選択状態にする
		boolean selectFirst = selected == null;
		if (options != null)
			for (Object element : options) {
				String v = getOptionValue(element);
				// A disabled option does not clear selectFirst, so the default check passes on to
				// the next enabled option.
				if (isDisabled(v)) {
					b.append("<span style='color: gray;'><input type='radio' disabled >");
					b.append(StringFormatter.escapeXml(getOptionDisplayLabel(element)));
					b.append("</span>");
				} else {
					b.append("<label><input type='radio' name='");
					b.append(name);
					b.append("'");
					// After any option is checked, selectFirst is cleared. With no selection set,
					// this means only the first enabled option is checked.
					if (selectFirst || isSelected(v)) {
						b.append(" checked='checked'");
						selectFirst = false;
					}
					// The same handler goes on every radio input; a blank handler adds nothing.
					HtmlInputElement.appendOn("click", b, onclick);
					b.append(" value=\"");
					b.append(StringFormatter.escapeXml(v));
					b.append("\"/>");
					b.append(StringFormatter.escapeXml(getOptionDisplayLabel(element)));
					b.append("</label>");
				}
			}
		return b.toString();
	}

	private String onclick;

	/**
	 * Sets the onclick attribute.
	 */
	public HtmlRadioButtonGroup setOnclick(String onClick) {
		this.onclick = onClick;
		return this;
	}
}
