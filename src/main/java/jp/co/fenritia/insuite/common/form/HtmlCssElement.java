package jp.co.fenritia.insuite.common.form;

/**
 * css <link>要素の表示を制御する
 */
public class HtmlCssElement extends HtmlAbstractTagElement
{
    /* src属性 */
    private String src;

    /**
     * @return the src
     */
    public String getSrc()
    {
        return src;
    }

    /**
     * @param src
     *            the src to set
     */
    public HtmlCssElement setSrc(String src)
    {
        this.src = src;
        return this;
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.fenritia.insuite.common.form.HtmlAbstractTagElement#toString()
     */
    @Override
    public String toString()
    {

        StringBuilder sb = new StringBuilder();

        sb.append("<link rel=\"stylesheet\" type=\"text/css\"");

        // 特殊属性
        appendTagAttribute(sb, "href", getSrc());

        // A null or empty src yields a link tag without href, because appendTagAttribute skips
        // empty values. Otherwise the value is quoted as TEXT without escaping.
        sb.append("/>");

        return sb.toString();
    }

}
