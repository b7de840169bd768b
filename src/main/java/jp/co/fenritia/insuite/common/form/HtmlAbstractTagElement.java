/*
 * Builds HTML tag strings on top of four common attributes: id, name, CSS class and style.
 * Subclasses write their markup in toString and add each attribute through appendTagAttribute.
 * That method first escapes the value with escapeLiteral according to a LiteralType, then wraps it
 * in quotes with quoteString. The class and style fields are private, so subclasses reach them
 * only through their getters. The begin and end comment helpers bracket generated markup with the
 * runtime class name, so rendered HTML can be traced back to the Java class that produced it.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * HTMLの基本情報を格納するクラス<br>
 * 各コンポーネントにより記述要素は異なるので 生成系メソッド(toString)は継承されます。<br>
 */
public abstract class HtmlAbstractTagElement
{
    // 定数属性 Tag 用
    protected static final char SPACE = ' ';
    protected static final char EQUAL = '=';
    protected static final char DOUBLE_QUOTE = '\"';
    protected static final char SINGLE_QUOTE = '\'';
    protected static final char NEWLINE = '\n';

    /**
     * ブラケット("..")内の要素の構文種別
     */
    protected enum LiteralType
    {
        /**
         * The constant names pick the escaper in escapeLiteral: StringFormatter for SCRIPT and
         * XML, Commons Lang StringEscapeUtils for JAVA and SQL, and none for TEXT.
         */
        SCRIPT, // スクリプト言語の構文
        XML, // XML/HTML
        JAVA, // 文字列直書き："this is \"quote\" test"
        SQL, // SQL
        TEXT, // ただの文字列
        /**
         * A value with only one kind of quote stays unescaped, because quoteString can still wrap
         * it in the other kind.
         */
        TEXT_OR_SCRIPT, // シングル・ダブル両方のクォーテーションを含む場合はスクリプトとしてエスケープするテキスト
    }

    // 基本属性 コンポーネントなどが保持すべき項目
    /**
     * コンポーネントのID
     */
    protected String id;

    /**
     * コンポーネント名
     */
    protected String name;

    /**
     * CSS スタイルの付与 主にCSSで利用する識別子を格納します。
     */
    private String css_class;

    /**
     * CSS style属性 style属性 <code> style="width:100px;"</code> を設定
     */
    private String style;

    /**
     * @return the id
     */
    public String getId()
    {
        // Unlike setCSSClass and setStyle, the id and name setters return void and cannot be
        // chained.
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name)
    {
        this.name = name;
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
    public HtmlAbstractTagElement setCSSClass(String css_class)
    {
        this.css_class = css_class;
        return this;
    }

    public String getStyle()
    {
        return style;
    }

    public HtmlAbstractTagElement setStyle(String style)
    {
        this.style = style;
        return this;
    }

    /**
     * HTMLタグの文字列を返すメソッドです。各コンポーネントで実装して下さい。
     * 
     * @return
     */
    public abstract String toString();

    protected void appendTagAttribute(StringBuilder sb, String key, String val)
    {
        // Uses TEXT, so the value is quoted but not escaped.
        appendTagAttribute(sb, key, val, LiteralType.TEXT);
    }

    protected void appendTagAttribute(StringBuilder sb, String key, String val,
            LiteralType type)
    {
        // valがNULLまたは空の場合は属性を追加しない
        if (StringUtils.isNotEmpty(val))
        {
            // A null or empty value drops the whole attribute, key included; for example, with key
            // "href" and value "a.css" the builder gets ` href="a.css"`.
            String escaped = escapeLiteral(val, type);
            sb.append(SPACE).append(key).append(EQUAL)
                    .append(quoteString(escaped));
        }
    }

    /**
     * リテラルをエスケープします
     * 
     * @param str
     *            エスケープ対象の文字列
     * @param type
     *            リテラルの種別
     * @return
     */
    private String escapeLiteral(String str, LiteralType type)
    {
        String escaped = null;

        switch (type)
        {
        case SCRIPT:
            escaped = StringFormatter.escapeJSString(str);
            break;
        case XML:
            escaped = StringFormatter.escapeXml(str);
            break;
        case JAVA:
            escaped = StringEscapeUtils.escapeJava(str);
            break;
        case SQL:
            escaped = StringEscapeUtils.escapeSql(str);
            break;
        case TEXT_OR_SCRIPT:
            // For example, `it's` is returned as is and later double-quoted, while `a'b"c` is
            // escaped as a script string.
            if (StringUtils.contains(str, SINGLE_QUOTE)
                    && StringUtils.contains(str, DOUBLE_QUOTE))
            {
                // ここに来た時点で構築中の属性値をSCRIPTとしてエスケープ
                escaped = StringFormatter.escapeJSString(str);
            }
            else
            {
                escaped = str;
            }
            break;
        // TEXT and any other unlisted constant pass the string through unchanged.
        default:
            escaped = str;
            break;
        }

        return escaped;
    }

    /**
     * html属性値の値を""もしくは''で囲みます あわせてエスケープ処理を行います
     * 
     * @param str
     * @return ""もしくは''で囲んだstr
     */
    private String quoteString(String str)
    {
        StringBuilder sb = new StringBuilder();
        // Double quotes are preferred, so `it's` becomes `"it's"` and `say "hi"` becomes `'say
        // "hi"'`. Only when both kinds appear is the value XML-escaped again and single-quoted.
        if (!StringUtils.contains(str, DOUBLE_QUOTE))
        {

            sb.append(DOUBLE_QUOTE).append(str).append(DOUBLE_QUOTE);
        }
        else if (!StringUtils.contains(str, SINGLE_QUOTE))
        {
            sb.append(SINGLE_QUOTE).append(str).append(SINGLE_QUOTE);
        }
        else
        {
            sb.append(SINGLE_QUOTE).append(escapeLiteral(str, LiteralType.XML))
                    .append(SINGLE_QUOTE);
        }

        return sb.toString();
    }

    /**
     * HTMLタグに生成されるJavaクラス特定用のコメントを追加
     * 
     * @param sb
     *            文字列追加先ビルダ
     * @param object
     *            Javaクラス
     */
    public void addJavaClassBeginComment(StringBuilder sb, Object object)
    {
        // The begin comment has no leading newline, but the end comment starts with one, so the
        // end marker always opens a new line after the snippet.
        sb.append("<!-- [begin] ").append(object.getClass().getName()).append(
                " generated snippet -->");
    }

    /**
     * HTMLタグに生成されるJavaクラス特定用のコメントを追加
     * 
     * @param sb
     *            文字列追加先ビルダ
     * @param object
     *            Javaクラス
     */
    public void addJavaClassEndComment(StringBuilder sb, Object object)
    {
        sb.append(NEWLINE).append("<!-- [end] ").append(
                object.getClass().getName()).append(" generated snippet -->");
    }

}
