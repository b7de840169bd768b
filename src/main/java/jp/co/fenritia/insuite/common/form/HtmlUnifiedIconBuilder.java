/*
 * Builds an empty span whose attributes come from an insertion-ordered map. The constructor sets
 * the class and a square height and width style. style() appends further style, and title() and
 * alt() add attributes. toString joins the attributes as key="value" pairs separated by spaces.
 */
package jp.co.fenritia.insuite.common.form;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JS/CSS改修用ヘルパークラス
 * （main.css/main.js/button-builder.js/icon-builder.js参照）
 */
public class HtmlUnifiedIconBuilder {
  private final Map<String, String> aAttrMap = new LinkedHashMap<String, String>();

  public HtmlUnifiedIconBuilder(String className, int size) {
    aAttrMap.put("class", className);
    // The size is written without a unit, so 16 gives "height:16; width:16;".
    aAttrMap.put("style", String.format("height:%s; width:%s;",String.valueOf(size),String.valueOf(size)));
  }

  public HtmlUnifiedIconBuilder style(String style) {
    // Appends to the existing style instead of replacing it. For example, style("color:red;")
    // gives "height:16; width:16;color:red;".
    aAttrMap.put("style", aAttrMap.get("style")+style);
    return this;
  }

  public HtmlUnifiedIconBuilder title(String title) {
    aAttrMap.put("title", title);
    return this;
  }

  public HtmlUnifiedIconBuilder alt(String alt) {
    aAttrMap.put("alt", alt);
    return this;
  }

  @Override
  public String toString() {
    return String.format("<span %s></span>", Joiner.on(" ").withKeyValueSeparator("=").join(Maps.transformValues(aAttrMap, new Function<String, String>() {

      @Override
      public String apply(String input) {
        return String.format("\"%s\"", input);
      }
    })));


  }
}
