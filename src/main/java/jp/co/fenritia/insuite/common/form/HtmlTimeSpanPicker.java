/*
 * Extends HtmlDateSpanPicker to choose a time range as hour and minute drop-downs. The inherited
 * selected array gets four slots: start hour, start minute, end hour and end minute. Those slots
 * are filled from the request parameters name_from and name_to, from date strings via
 * DateUtil.splitDateString, or from two arrays. toString renders four selects from hour and minute
 * option lists, followed by a clear button. The four getters read single slots back through the
 * inherited selected(index, length).
 */
package jp.co.fenritia.insuite.common.form;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.utils.DateUtil;

public class HtmlTimeSpanPicker extends HtmlDateSpanPicker {

  public HtmlTimeSpanPicker(String name) {
    super(name);
  }

  @Override
  public void setValues(HttpServletRequest request) {
    // Values from name_from fill slots 0 and up, and values from name_to fill slots 2 and up. Each
    // parameter is expected to carry at most two values, an hour and a minute, or the writes run
    // past the four slots.
    selected = new String[4];

    String[] from = request.getParameterValues(name + "_from");
    if (from != null) {
      for (int i = 0; i < from.length; i++) {
        selected[i] = from[i];
      }
    }
    String[] to = request.getParameterValues(name + "_to");
    if (to != null) {
      for (int i = 0; i < to.length; i++) {
        selected[i + 2] = to[i];
      }
    }

    // An unset hour ("--") forces its minute to "--" as well. For example, from = ["--", "30"]
    // becomes ["--", "--"].
    if (selected[0] != null && selected[0].startsWith("--")) {
      selected[1] = "--";
    }
    if (selected[2] != null && selected[2].startsWith("--")) {
      selected[3] = "--";
    }
  }

  @Override
  public void setValues(String dateFrom, String dateTo) {
    selected = new String[4];

    if (dateFrom != null) {
      // Elements 3 and 4 of the split are taken as the hour and the minute.
      String[] split = DateUtil.splitDateString(dateFrom);
      selected[0] = split[3];
      selected[1] = split[4];
    }
    if (dateTo != null) {
      String[] split = DateUtil.splitDateString(dateTo);
      selected[2] = split[3];
      selected[3] = split[4];
    }
  }

  /**
   * Both arrays must be non-null and hold at least two elements, in [hour, minute] order.
   */
  public void setTimeValues(String[] startTime, String[] endTime) {
    selected = new String[4];
    selected[0] = startTime[0];
    selected[1] = startTime[1];
    selected[2] = endTime[0];
    selected[3] = endTime[1];
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    HtmlSelectElement select = new HtmlSelectElement();

    List<String> hours = new ArrayList<String>();
    hours.add("--");
    for (int i = 0; i < 24; i++) {
      // Pads single digits: i = 7 gives "07", and i = 15 gives "15".
      hours.add((i < 10 ? "0" : "") + String.valueOf(i));
    }
    List<String> mins = new ArrayList<String>();
    mins.add("--");
    for (int i = 0; i < 12; i++) {
      // Minutes step by 5. Only i = 0 and 1 give single digits ("00", "05"), and i = 11 gives
      // "55".
      mins.add((i < 2 ? "0" : "") + String.valueOf(i * 5));
    }

    // HTML生成
    sb.append("<div class='TimeSpanPicker'>");
    sb.append("<table cellpadding='0' cellspacing='0' width='100%'>");
    sb.append("<tbody><tr valign='middle'>");
    sb.append("<td nowrap='nowrap'>");

    // One select element is reused for all four drop-downs. Its name and options are reset before
    // each one, and a selection is applied only when selected is non-null.
    select.setName(name + "_from");
    select.setOptions(hours);
    if (selected != null) {
      select.setSelected(selected[0]);
    }
    sb.append(select.toString());
    sb.append(get("format.suffix.hour")); // 時
    select.setOptions(mins);
    if (selected != null) {
      select.setSelected(selected[1]);
    }
    sb.append(select.toString());
    sb.append(get("format.suffix.minutes")); // 分

    sb.append("</td><td nowrap='nowrap'>");

    sb.append(get("label.value.range")); // ～
    sb.append("</td>");

    sb.append("<td nowrap='nowrap'>");

    select.setName(name + "_to");
    select.setOptions(hours);
    if (selected != null) {
      select.setSelected(selected[2]);
    }
    sb.append(select.toString());
    sb.append(get("format.suffix.hour")); // 時
    select.setOptions(mins);
    if (selected != null) {
      select.setSelected(selected[3]);
    }
    sb.append(select.toString());

    sb.append(get("format.suffix.minutes")); // 分
    sb.append("</td>");

    sb.append("<td align='right' width='99%'>");
    sb.append("<span>");
    // The clear button calls Widget.DateSelector.clear(this) in the browser rather than
    // submitting.
    sb.append(HtmlAnchorElement.getHibikiButton("#", "Widget.DateSelector.clear(this)", "button.clear"));
    sb.append("</span>");
    sb.append("</td>");
    sb.append("</tr>");

    sb.append("</tbody></table></div>");
    return sb.toString();
  }

  public String getStartHour() {
    return selected(0, 2);
  }

  public String getEndHour() {
    return selected(2, 2);
  }

  public String getStartMinutes() {
    return selected(1, 2);
  }

  public String getEndMinutes() {
    return selected(3, 2);
  }

}
