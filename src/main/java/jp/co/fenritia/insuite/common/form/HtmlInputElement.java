package jp.co.fenritia.insuite.common.form;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <INPUT>要素を生成するクラス
 */
public class HtmlInputElement {

    protected static final Log log = LogFactory.getLog(HtmlInputElement.class);

    /**
     * タイプ：ラジオボタン
     */
    public static final String TYPE_RADIO = "radio";

    /**
     * タイプ：チェックボックス
     */
    public static final String TYPE_CHECKBOX = "checkbox";

    /**
     * タイプ：非表示項目
     */
    public static final String TYPE_HIDDEN = "hidden";

    /**
     * タイプ：テキスト
     */
    public static final String TYPE_TEXT = "text";

    /**
     * <INPUT>要素のtype属性
     */
    private String type;
    
    private String onchange;

    private String onclick;

    /**
     * <INPUT>要素のvalue属性
     */
    private String value;

    /**
     * <INPUT>要素のname属性
     */
    private String name;

    /**
     * <INPUT>要素のid属性
     */
    private String id;

    /**
     * <INPUT>要素に付けるラベル
     */
    private String label;

    /**
     * <INPUT>要素の幅（文字数）
     */
    private int size;

    /**
     * <INPUT>要素のmaxlength属性
     */
    private int maxlength;

    /**
     * <INPUT>要素のdisabled属性
     */
    private boolean disabled;

    /**
     * <INPUT>要素のchecked属性
     */
    private boolean checked;

    /**
     * <INPUT>要素のstyle属性
     */
    private String style;

    /**
     * IMEモード値
     */
    private String imeMode;

    /**
     * Gets the disabled.
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Sets the <CODE>disabled</CODE> attribute value.
     */
    public HtmlInputElement setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    /**
     * Gets the maxlength.
     */
    public int getMaxLength() {
        return maxlength;
    }

    /**
     * Sets the <CODE>maxlength</CODE> attribute value.
     */
    public HtmlInputElement setMaxLength(int length) {
        this.maxlength = length;
        return this;
    }

    /**
     * Gets the onchange.
     */
    public String getOnchange() {
        return onchange;
    }

    /**
     * Sets the <CODE>onchange</CODE> attribute value.
     */
    public HtmlInputElement setOnchange(String onchange) {
        this.onchange = onchange;
        return this;
    }

    /**
     * Sets the <CODE>onclick</CODE> attribute value.
     */
    public HtmlInputElement setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /**
     * Gets the size.
     */
    public int getSize() {
        return size;
    }

    /**
     * Sets the size, used as the width of the element.
     */
    public HtmlInputElement setSize(int size) {
        this.size = size;
        return this;
    }

    /**
     * Gets the type.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the <CODE>type</CODE> attribute value.
     */
    public HtmlInputElement setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * Gets the value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the <CODE>value</CODE> attribute value.
     */
    public HtmlInputElement setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * 入力リクエストから値を設定する（nameで値を検索）
     */
    public HtmlInputElement setValue(HttpServletRequest request) {
        // Without a name there is nothing to look up, and the current value is kept.
        if (name == null) {
            return this;
        }
        // A missing parameter sets null, and the value attribute is then left out.
        return setValue(request.getParameter(name));
    }

    /**
     *  オブジェクトから値を設定する（nameをプロパティ名として使用）
     */
    public HtmlInputElement setValueFromBean(Object bean) {
        try {
            // A null property becomes null rather than a string. On failure the error is logged
            // and the old value is kept.
            this.value = ObjectUtils.toString(BeanUtils.getProperty(bean, name), null);
        } catch (Exception ex) {
            log.error("failed to access bean property " + name, ex);
        }
        return this;
    }

    /**
     *  オブジェクトからチェックの値を設定する（nameをプロパティ名として使用）
     */
    public HtmlInputElement setCheckedValueFromBean(Object bean) {
        try {
            // The comparison uses the current value, so set the value before calling this.
            setCheckedValue(ObjectUtils.toString(BeanUtils.getProperty(bean, name), null));
        } catch (Exception ex) {
            log.error("failed to access bean property " + name, ex);
        }
        return this;
    }

    /**
     * Gets the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the <CODE>name</CODE> attribute value.
     */
    public HtmlInputElement setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Returns a string representation of a &lt;input&gt; tag.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (label != null) {
            if (id != null) {
                b.append("<label for='");
                b.append(id);
                b.append("'>");
            } else {
                b.append("<label>");
            }
        }
        b.append("<input ");
        // type
        if (type != null) {
            b.append("type='");
            b.append(type);
            b.append("' ");
        }
        // name
        if (name != null) {
            b.append("name='");
            b.append(name);
            b.append("' ");
        }
        // id
        if (id != null) {
            b.append("id='");
            b.append(id);
            b.append("' ");
        }
        // size becomes a pixel width of 8 per character, e.g. 20 gives "width:160px;". It is never
        // written as a size attribute. This step writes into the style field itself; the indexOf
        // check stops repeated toString calls from appending the width again.
        if (size > 0) {
            String s = "width:" + String.valueOf(8 * size) + "px;";
            if (style == null) {
                style = s;
            } else if (style.indexOf(s) < 0) {
                style = style + s;
            }
        }
        // maxlength
        if (maxlength > 0) {
            b.append("maxlength='");
            b.append(maxlength);
            b.append("' ");
        }
        // disabled
        if (disabled) {
            b.append("disabled='disabled' ");
        }
        if (checked) {
            b.append("checked='checked' ");
        }
        // value
        if (value != null) {
            b.append("value=\"");
            b.append(StringFormatter.escapeXml(value));
            b.append("\" ");
        }
        
        if (onchange != null) {
        	appendOn("change", b, onchange);
        }
        if (onclick != null) {
            appendOn("click", b, onclick);
        }
        // style
        String imeStyle = getIMEStyle();
        // The IME style is written before the element style. getIMEStyle returns "" when no mode
        // is set.
        if (StringUtils.isNotBlank(style) || StringUtils.isNotBlank(imeStyle)) {
            b.append("style=\"");
            b.append(imeStyle);
            if (StringUtils.isNotBlank(style)) {
                b.append(style.toString());
            }
            b.append("\" ");
        }
        // close tag
        b.append("/>");
        // The label text closes the label opened before the input, so clicking the text reaches
        // the input.
        if (label != null) {
            b.append(StringFormatter.escapeXml(label));
            b.append("</label>");
        }
        return b.toString();
    }

    /**
     * Gets the id.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the <CODE>id</CODE> attribute value.
     */
    public HtmlInputElement setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Gets the label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label text.
     */
    public HtmlInputElement setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Gets the <CODE>checked</CODE> attribute value.
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets the <CODE>checked</CODE> attribute value.
     */
    public HtmlInputElement setChecked(boolean checked) {
        this.checked = checked;
    	return this;
    }

    /**
     * Sets the <CODE>checked</CODE> attribute value.
     *
     * @param checkedValue 判定値
     */
    public HtmlInputElement setCheckedValue(String checkedValue) {
        // Compares against the current value, so setValue must be called first. A null value never
        // counts as checked.
        this.checked = value != null && value.equals(checkedValue);
        return this;
    }

    /**
     * Sets the <CODE>checked</CODE> attribute value.
     */
    public HtmlInputElement setCheckedValue(long checkedValue) {
        return setCheckedValue(String.valueOf(checkedValue));
    }

    /**
     * Sets the <CODE>checked</CODE> attribute value.
     */
    public HtmlInputElement setCheckedValueArray(long[] checkedValue) {
        // Cleared first, so a null value, a null array or no match all leave the box unchecked.
        // The loop stops at the first match.
        this.checked = false;
        if (value == null || checkedValue == null)
            return this;
        for (int i = 0; i < checkedValue.length; i++) {
            if (value.equals(String.valueOf(checkedValue[i]))) {
                this.checked = true;
                break;
            }
        }
        return this;
    }

    /**
     * Sets the value of the <CODE>style</CODE> attribute. Set to null or an empty string to clear the style.
     *
     * @param  style Contents of the style= attribute.
     */
    public HtmlInputElement setStyle(String style) {
        // An empty string is stored as null so that no empty style attribute is written.
        if (style != null && style.length() > 0)
            this.style = style;
        else
            this.style = null;
        return this;
    }

    /**
     * A blank handler writes nothing. The event name is passed in, so this works for click as well
     * as change. Double quotes wrap the handler unless it contains one; then single quotes are
     * used, e.g. alert("x") gives ='alert("x")'. A handler with both kinds is escaped and wrapped
     * in double quotes.
     */
    static void appendOn(String event, StringBuilder b, String onchange) {
        if (StringUtils.isNotBlank(onchange)) {
            b.append("on");
            b.append(event);
            if (onchange.indexOf('\"') == -1) {
                b.append("=\"");
                b.append(onchange);
                b.append("\" ");
            } else {
                if (onchange.indexOf('\'') == -1) {
                    b.append("='");
                    b.append(onchange);
                    b.append("' ");
                } else {
                    b.append("=\"");
                    b.append(StringFormatter.escapeXml2(onchange));
                    b.append("\" ");
                }
            }
        }
    }

    /**
     * Sets the IME mode for this <CODE>INPUT</CODE> element.
     */
    public HtmlInputElement setIMEMode(String mode) {
        this.imeMode = mode;
        return this;
    }

    /**
     * Gets the IME mode for this <CODE>INPUT</CODE> element.
     */
    public String getIMEMode() {
        return imeMode;
    }

    /**
     * Gets the effective style for the IME mode of this <CODE>INPUT</CODE> element.
     */
    public String getIMEStyle() {
        if (imeMode == null) {
            return "";
        } else {
            return new HtmlTool().getIMEStyle(imeMode);
        }
    }
}
