/*
 * Fluent builder for a button made of a span.btn_base that wraps an anchor. The anchor's
 * attributes come from an insertion-ordered map. Inside the anchor go optional spans for an icon,
 * a text label and a right arrow. Each setter stores its value and returns the builder, and
 * toString assembles the markup from whatever has been set.
 */
package jp.co.fenritia.insuite.common.form;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * JS/CSS改修用ヘルパークラス
 * （main.css/main.js/button-builder.js/icon-builder.js参照）
 */
public class HtmlUnifiedButtonBuilder {
  /**
   * Insertion order keeps class first, because the constructor puts it and a later put keeps the
   * key's position. Other attributes follow in the order of their first set, and a repeated call
   * replaces the value.
   */
  private final Map<String, String> aAttrMap = new LinkedHashMap<String, String>();
  private String iconClassName;
  private String text;
  private String textId;
  private boolean isDisplayArrow;

  public HtmlUnifiedButtonBuilder() {
    aAttrMap.put("class", "btn_base_link");
  }

  public HtmlUnifiedButtonBuilder href(String href) {
    aAttrMap.put("href", href);
    return this;
  }

  public HtmlUnifiedButtonBuilder id(String id) {
    aAttrMap.put("id", id);
    return this;
  }

  public HtmlUnifiedButtonBuilder className(String className) {
    // Replaces rather than accumulates: a second call keeps btn_base_link and only the latest
    // extra class.
    aAttrMap.put("class", "btn_base_link "+className);
    return this;
  }

  public HtmlUnifiedButtonBuilder title(String title) {
    aAttrMap.put("title", title);
    return this;
  }

  public HtmlUnifiedButtonBuilder onClick(String onClick) {
    aAttrMap.put("onClick", onClick);
    return this;
  }

  public HtmlUnifiedButtonBuilder iconClassName(String iconClassName) {
    this.iconClassName = iconClassName;
    return this;
  }

  public HtmlUnifiedButtonBuilder text(String text) {
    this.text = text;
    return this;
  }

  public HtmlUnifiedButtonBuilder textId(String textId) {
    this.textId = textId;
    return this;
  }

  public HtmlUnifiedButtonBuilder isDisplayArrow(boolean isDisplayArrow) {
    this.isDisplayArrow = isDisplayArrow;
    return this;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("<span class='btn_base'>");
    {
      // Keys and values are joined with =, each value is wrapped in double quotes, and pairs are
      // separated by spaces. For example, class and href "x" give <a class="btn_base_link"
      // href="x">. Values are inserted exactly as given.
      sb.append(String.format("<a %s>",
          Joiner.on(" ").withKeyValueSeparator("=").join(Maps.transformValues(aAttrMap, new Function<String, String>() {

        @Override
        public String apply(String input) {
          return String.format("\"%s\"", input);
        }
      }))));
      {
        sb.append("<span>");
        // The icon span gets btn_icon_svg_with_text only when a non-blank text will follow it.
        if (!StringUtils.isBlank(iconClassName)) {
          sb.append(String.format("<span class='btn_icon_svg %s %s'></span>", iconClassName,
              StringUtils.isBlank(text) ? "" : "btn_icon_svg_with_text"));
        }
        if (!StringUtils.isBlank(text)) {
          // An id attribute is written only for a non-blank textId. The text is inserted exactly
          // as given.
          sb.append(String.format("<span %s>%s</span>", StringUtils.isBlank(textId) ? "" : String.format("id='%s'", textId),
              text));
        }
        if (isDisplayArrow) {
          sb.append("<span class='btn_right_arrow'></span>");
        }
        sb.append("</span>");
      }
      sb.append("</a>");
    }
    sb.append("</span>");
    return sb.toString();
  }
}
