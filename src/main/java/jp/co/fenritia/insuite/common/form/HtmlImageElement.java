package jp.co.fenritia.insuite.common.form;

/**
 * Class to generate the HTML image element.
 */
public class HtmlImageElement extends HtmlAbstractTagElement {

	public String getSrc()
	{
		return src;
	}

	/**
	 * Sets the <CODE>src</CODE> attribute value.
	 */
	public HtmlImageElement setSrc(String src)
	{
		this.src = src;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Sets the <CODE>title</CODE> attribute value.
	 */
	public HtmlImageElement setTitle(String title)
	{
		this.title = title;
		return this;
	}

	@Override
	public String getStyle()
	{
		return style;
	}

	/**
	 * Sets the <CODE>style</CODE> attribute value.
	 */
	@Override
	public HtmlImageElement setStyle(String style)
	{
		this.style = style;
		return this;
	}

	/**
	 * Returns a string representation of a &lt;img&gt; tag.
	 */
	@Override
	public String toString()
	{
		// The markup is self-closed because img has no content. Every attribute but id, name and
		// style passes a LiteralType chosen for that attribute's content.
		StringBuilder sb = new StringBuilder();
		sb.append("<img");
		appendTagAttribute(sb, "id", getId());
		appendTagAttribute(sb, "name", getName());
		appendTagAttribute(sb, "title", title, LiteralType.XML);
		appendTagAttribute(sb, "src", src, LiteralType.XML);
		appendTagAttribute(sb, "class", css_class, LiteralType.TEXT);
		appendTagAttribute(sb, "align", alignment, LiteralType.TEXT);
		appendTagAttribute(sb, "onclick", onclick, LiteralType.SCRIPT);
		appendTagAttribute(sb, "style", style);
		sb.append("/>");
		return sb.toString();
	}

	/**
	 * The setters return this, so attributes can be set in one chained expression.
	 */
	private String src;
	private String title;
	private String css_class;
	private String alignment;
	private String onclick;
	private String style;

	@Override
	public String getCSSClass()
	{
		return css_class;
	}

	/**
	 * Sets the <CODE>class</CODE> attribute value.
	 */
	@Override
	public HtmlImageElement setCSSClass(String css_class)
	{
		this.css_class = css_class;
		return this;
	}

	public String getOnclick()
	{
		return onclick;
	}

	/**
	 * Sets the <CODE>onclick</CODE> attribute value.
	 */
	public HtmlImageElement setOnclick(String onclick)
	{
		this.onclick = onclick;
		return this;
	}

	public String getAlignment()
	{
		return alignment;
	}

	/**
	 * Sets the <CODE>align</CODE> attribute value.
	 */
	public HtmlImageElement setAlignment(String alignment)
	{
		this.alignment = alignment;
		return this;
	}
}
