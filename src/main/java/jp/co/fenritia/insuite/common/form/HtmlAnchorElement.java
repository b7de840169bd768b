/*
 * Builds an HTML anchor element from chainable setters and renders it in toString. href and
 * onclick go through appendAttribute's quote selection, and title is XML-escaped in double quotes.
 * target, class and style are written as given. The link body is optional image HTML followed by
 * the label, or else the title, passed through escapeLinkTitle, or "[]" when both are null.
 * getHibikiButton is a factory for the styled buttons that HtmlAccountListPicker embeds.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.struts.MessageTool;

public class HtmlAnchorElement
{
    private String imgHtml;
    private String label;
    private String title;
    private String href;
    private String target;
    private String css_class;
    private String onclick;
    private String style;

    public String getHref()
    {
        return href;
    }

    public HtmlAnchorElement setHref(String href)
    {
        this.href = href;
        return this;
    }

    public String getLabel()
    {
        return label;
    }

    public HtmlAnchorElement setImgHtml(String imgHtml)
    {
        this.imgHtml = imgHtml;
        return this;
    }

    public HtmlAnchorElement setLabel(String label)
    {
        this.label = label;
        return this;
    }

    public String getTarget()
    {
        return target;
    }

    public HtmlAnchorElement setTarget(String target)
    {
        this.target = target;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public HtmlAnchorElement setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public String getStyle()
    {
        return style;
    }

    public HtmlAnchorElement setStyle(String style)
    {
        this.style = style;
        return this;
    }

    /**
     * A null attribute name or value emits nothing. Single quotes are preferred here, the opposite
     * of HtmlAbstractTagElement. When both kinds are present, `'` becomes `&#39;`, so `a'b"c`
     * becomes `'a&#39;b"c'`. A trailing space is always added.
     */
    public static void appendAttribute(StringBuilder sb, String attr,
            String value)
    {
        if (attr == null || value == null)
        {
            return;
        }
        sb.append(' ');
        sb.append(attr);
        sb.append('=');
        if (value.indexOf('\'') == -1)
        {
            sb.append("'");
            sb.append(value);
            sb.append("' ");
        }
        else if (value.indexOf('\"') == -1)
        {
            sb.append("\"");
            sb.append(value);
            sb.append("\" ");
        }
        else
        { // シングルクォートを文字参照に置換
            sb.append("'");
            value = StringUtils.replace(value, "'", "&#39;");
            sb.append(value);
            sb.append("' ");
        }
    }

    /**
     * Delegates straight to appendAttribute and adds no escaping of its own.
     */
    public static void appendEscapeJavaScript(StringBuilder sb, String attr,
            String value)
    {
        HtmlAnchorElement.appendAttribute(sb, attr, value);
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("<a ");
        appendAttribute(b, "href", href);
        // These hand-written attributes end with a trailing space, matching appendAttribute, so
        // attributes stay separated whatever their order.
        if (title != null)
        {
            b.append("title=\"")
                    .append(StringFormatter.escapeXml(title))
                    .append("\" ");
        }
        if (target != null)
        {
            b.append("target='").append(target).append("' ");
        }
        if (css_class != null)
        {
            b.append("class='").append(css_class).append("' ");
        }
        appendAttribute(b, "onclick", onclick);
        if (style != null)
        {
            b.append("style=\"").append(style).append("\" ");
        }
        b.append(">");
        if (imgHtml != null)
        {
            b.append(imgHtml);
        }
        // The label takes priority: a null label with title "Help" renders "Help", and both null
        // render "[]".
        if (label != null)
        {
            b.append(escapeLinkTitle(label));
        }
        else if (title != null)
        {
            b.append(escapeLinkTitle(title));
        }
        else
        {
            b.append("[]");
        }
        b.append("</a>");
        return b.toString();
    }

    protected String escapeLinkTitle(String t)
    {
        // リンク文字列はHTMLエスケープ
        // 表示文字の先頭末尾に半角スペースがある場合は、見た目的に分かりにくいので
        // HTML上のスペースで対応
        t = StringFormatter.escapeXml(t);
        // Only one leading and one trailing space are replaced, so `"  a "` becomes `"&nbsp;
        // a&nbsp;"`.
        if (t != null)
        {
            if (t.startsWith(" "))
            {
                t = "&nbsp;" + t.substring(1);
            }
            if (t.endsWith(" "))
            {
                t = t.substring(0, t.length() - 1) + "&nbsp;";
            }
        }
        return t;
    }

    /**
     * @return the css_class
     */
    public String getCSSClass()
    {
        return css_class;
    }

    /**
     * @param css_class
     *            the css_class to set
     */
    public HtmlAnchorElement setCSSClass(String css_class)
    {
        this.css_class = css_class;
        return this;
    }

    public static HtmlAnchorElement getHibikiButton(String href,
            String onclick, MessageTool messageTool, String label)
    {
        // messageToolは使用しない
        return getHibikiButton(href, onclick, label);
    }

    public static HtmlAnchorElement getHibikiButton(String href,
            String onclick, String label)
    {
        // 国際化対応
        HibikiMessageTool messages = new HibikiMessageTool();
        HtmlAnchorElement e = new HtmlAnchorElement();
        // A null href falls back to "#", so the anchor always carries an href.
        if (href == null)
        {
            href = "#";
        }
        e.setHref(href);
        e.setOnclick(onclick);

        // The label argument is a message key; for example, "button.select" becomes a padded
        // message, and its spaces render as &nbsp;.
        e.setCSSClass("BtnLinkDetailsSelect  BtnDetailsSelect");
        // The message is looked up with the no-argument HibikiMessageTool. The padding spaces
        // become &nbsp; in escapeLinkTitle.
        e.setLabel(" " + messages.get(label) + " ");

        return e;
    }

    /**
     * @return the onclick
     */
    public String getOnclick()
    {
        return onclick;
    }

    /**
     * @param onclick
     *            the onclick to set
     */
    public HtmlAnchorElement setOnclick(String onclick)
    {
        this.onclick = onclick;
        return this;
    }
}
