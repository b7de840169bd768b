/*
 * Renders a pair of minimum and maximum text inputs as an HTML table row, and reads the pair back.
 * setValues fills a two-slot selected array, either from the request parameters name_minValue and
 * name_maxValue or from two Numbers. toString writes both inputs with those values and a separator
 * between them. getClearJS emits script that empties both inputs. The separator is the one given
 * to setRangeSeparator, or else the message for label.value.range from the MessageTool.
 */
package jp.co.fenritia.insuite.common.form;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.velocity.tools.struts.MessageTool;

public class HtmlSpanSetter {

  String name;

  /**
   * Index 0 holds the minimum and index 1 the maximum. The array stays null until some setValues
   * call, and until then toString writes both inputs without values.
   */
  String selected[];

  String rangeSeparator = null;

  /**
   * Read by setValues(HttpServletRequest), so it must be set before that call to affect the values
   * read from the request.
   */
  private boolean convertToHankaku = false;

  private MessageTool messages;

  public HtmlSpanSetter(String name) {
    this.name = name;
  }

  public void setMessageTool(MessageTool messageTool) {
    messages = messageTool;
  }

  public boolean isConvertToHankaku() {
    return convertToHankaku;
  }

  public void setConvertToHankaku(boolean convertToHankaku) {
    this.convertToHankaku = convertToHankaku;
  }

  /**
   * Gives "" instead of null when no MessageTool has been set or the key has no message, so
   * callers can append the result directly.
   */
  private String get(String key) {
    if (messages == null)
      return "";
    String message = messages.get(key);
    if (message == null)
      return "";
    return message;
  }

  public void setValues(HttpServletRequest request) {
    selected = new String[2];

    selected[0] = StringUtil.wtrim(request.getParameter(name + "_minValue"));
    // Half-width conversion runs only on a non-null trimmed value, and only when convertToHankaku
    // was switched on beforehand.
    if (selected[0] != null && convertToHankaku) {
      selected[0] = KanaConverter.hankakuConvert(selected[0]);
    }
    selected[1] = StringUtil.wtrim(request.getParameter(name + "_maxValue"));
    if (selected[1] != null && convertToHankaku) {
      selected[1] = KanaConverter.hankakuConvert(selected[1]);
    }
  }

  /**
   * A null bound leaves its slot null, so that input is rendered without a value.
   */
  public void setValues(Number min, Number max) {
    selected = new String[2];
    if (min != null) {
      selected[0] = min.toString();
    }
    if (max != null) {
      selected[1] = max.toString();
    }
  }

  private String getRangeSeparator() {
    // An explicit separator wins, even an empty one. Only a null separator falls back to the
    // message, which becomes "" when no MessageTool is set.
    return rangeSeparator != null ? rangeSeparator : get("label.value.range");
  }

  public void setRangeSeparator(String resRangeSeparator) {
    rangeSeparator = resRangeSeparator;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // One input element is reused for both fields. The second field changes only its name and
    // value, so it keeps size 20.
    HtmlInputElement text = new HtmlInputElement();

    sb.append("<table cellpadding='0' cellspacing='0'>");
    sb.append("<tbody><tr valign='middle'>");
    sb.append("<td nowrap='nowrap' ><label>");
    text.setName(name + "_minValue");
    text.setSize(20);
    if (selected != null)

      text.setValue(selected[0]);
    sb.append(text.toString());
    sb.append("</label></td>");

    sb.append("<td nowrap='nowrap'>");

    // The separator is XML-escaped before it is placed in the cell.
    sb.append(StringFormatter.escapeXml(getRangeSeparator()));
    sb.append("</td>");

    sb.append("<td nowrap='nowrap'><label>");
    text.setName(name + "_maxValue");
    if (selected != null)
      text.setValue(selected[1]);
    sb.append(text.toString());
    sb.append("</label></td>");
    sb.append("</tr>");

    sb.append("</tbody></table>");
    return sb.toString();
  }

  /**
   * The generated script expects a script variable named form in scope. It clears every text input
   * whose name matches either field.
   */
  public String getClearJS() {
    StringBuilder sb = new StringBuilder();
    sb.append("form.getInputs('text', '");
    sb.append(name + "_minValue");
    sb.append("')");
    sb.append(".each(function(input){\n");
    sb.append("input.clear();\n");
    sb.append("});\n");

    sb.append("form.getInputs('text', '");
    sb.append(name + "_maxValue");
    sb.append("')");
    sb.append(".each(function(input){\n");
    sb.append("input.clear();\n");
    sb.append("});");
    return sb.toString();
  }
}
