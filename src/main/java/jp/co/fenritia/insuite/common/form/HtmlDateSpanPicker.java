/*
 * Renders a date-range picker as two rows of year, month and day select boxes, with a calendar
 * popup per side plus clear and today buttons, and reads the chosen values back. The six-slot
 * selected array is the shared state: setValues (from a request or from two date strings) or
 * setDefaultValue fills it, and toString reads it to mark each select box. The select boxes of
 * each side all share the name name_from or name_to, so a submitted form returns up to three
 * values per side, and setValues(HttpServletRequest) reads them back into the same slots.
 */
package jp.co.fenritia.insuite.common.form;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.struts.MessageTool;

/**
 * 日付範囲の選択をHTMLセレクトボックス要素で編集するクラス。
 *
 * 内部表現としては
 * 開始年/開始月/開始日/終了年/終了月/終了日の6項目を用いている
 *
 * 「---」を選択した場合、開始・終了それぞれで年が「---」なら月を、月が「---」なら日を
 * 「---」に合わせるようにしている。
 *
 */
@Deprecated
public class HtmlDateSpanPicker {

    /**
     * 選択項目の名前
     */
    String name;

    /**
     * 現在選択されている値<br />
     * selected[0]：開始年<br />
     * selected[1]：開始月<br />
     * selected[2]：開始日<br />
     * selected[3]：終了年<br />
     * selected[4]：終了月<br />
     * selected[5]：終了日
     */
    String[] selected;

    /**
     * 指定可能な日付の下限年
     */
    private int minYear = 1970;

    /**
     * 指定可能な日付の上限年
     */
    private int maxYear = 2038;

    /**
     * The only date type defined; toString adds the day select box and calendar only when dateType
     * equals it.
     */
    private static final int DATETYPE_YMD = 0;

    /**
     * 日付タイプ
     *
     *  0：「年」「月」「日」を設定する
     */
    private int dateType = DATETYPE_YMD;

    /**
     * Static, so one formatter is shared by every instance; setDefaultValue is its only user.
     */
    private static StringFormatter formatter = new StringFormatter();

    protected MessageTool messages;

    public HtmlDateSpanPicker(String name) {
        this.name = name;
    }

    public void setMessageTool(MessageTool messageTool) {
        this.messages = messageTool;
    }

    /**
     * Uses the injected MessageTool when one is set and maps a missing key to an empty string;
     * otherwise a new HibikiMessageTool resolves the key on each call.
     */
    protected String get(String key) {
        if (messages == null) {
            return new HibikiMessageTool().get(key);
        }
        String result = messages.get(key);
        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * 開始日の年表記を返す<br />
     * 開始年選択用のコンボボックスを切り替えるときにはこの表記に従って選択項目を入れ替える
     *
     */
    public String getStartYear() {
        return selected(0, 4);
    }

    /**
     * 開始日の月表記を返す<br />
     * 開始月選択用のコンボボックスを切り替えるときにはこの表記に従って選択項目を入れ替える
     *
     */
    public String getStartMonth() {
        return selected(1, 2);
    }

    /**
     * 開始日の日表記を返す<br />
     * 開始日選択用のコンボボックスを切り替えるときにはこの表記に従って選択項目を入れ替える
     *
     */
    public String getStartDayOfMonth() {
        return selected(2, 2);
    }

    /**
     * 終了日の年表記を返す<br />
     * 終了年選択用のコンボボックスを切り替えるときにはこの表記に従って選択項目を入れ替える
     *
     */
    public String getEndYear() {
        return selected(3, 4);
    }

    /**
     * 終了日の月表記を返す<br />
     * 終了月選択用のコンボボックスを切り替えるときにはこの表記に従って選択項目を入れ替える
     *
     */
    public String getEndMonth() {
        return selected(4, 2);
    }

    /**
     * 終了日の日表記を返す<br />
     * 終了日選択用のコンボボックスを切り替えるときにはこの表記に従って選択項目を入れ替える
     *
     */
    public String getEndDayOfMonth() {
        return selected(5, 2);
    }


    /**
     * Unset slots come back as dashes of the given length, e.g. length 4 gives "----" and length 2
     * gives "--", the same strings toString uses as the first, empty option of each select box.
     */
    protected String selected(int index, int length) {
        if (selected == null || selected[index] == null) {
            return StringUtils.repeat("-", length);
        } else {
            return selected[index];
        }
    }

    /**
     * 入力リクエストからフォーム項目の入力値を設定する
     *
     * @param request
     */
    public void setValues(HttpServletRequest request) {
        // A new array on every call, so slots the request does not supply stay null rather than
        // keeping earlier values.
        selected = new String[6];
        String[] from = request.getParameterValues(name + "_from");
        if(from != null) {
            // A single value is taken as a whole date string and split into parts; several values
            // are taken as the separate year, month and day fields. At most three are copied in
            // either case.
            if(from.length == 1) {
                from = DateUtil.splitDateString(from[0]);
            }
            for(int i=0; i < from.length && i < 3; i++) {
                selected[i] = from[i];
            }
        }
        String[] to = request.getParameterValues(name + "_to");
        if(to != null) {
            if(to.length == 1) {
                to = DateUtil.splitDateString(to[0]);
            }
            for(int i=0; i < to.length && i < 3; i++) {
                selected[i + 3] = to[i];
            }
        }

        // 途中で「---」だったら下位もあわせる
        if(selected[0] != null && selected[0].startsWith("--"))
            selected[1] = "--";
        // These checks run from year to month to day, so one empty year clears both lower fields:
        // a start of ["----","05","10"] becomes ["----","--","--"].
        if(selected[1] != null && selected[1].startsWith("--"))
            selected[2] = "--";
        if(selected[3] != null && selected[3].startsWith("--"))
            selected[4] = "--";
        if(selected[4] != null && selected[4].startsWith("--"))
            selected[5] = "--";
    }

    /**
     * フォーム項目の入力値を設定する
     *
     * @param dateFrom 期間の開始
     * @param dateTo   期間の終了
     */
    public void setValues(String dateFrom, String dateTo) {
        selected = new String[6];
        // Both strings are normalised before splitting; a null result leaves that side's three
        // slots null. The split result must hold at least three parts, since indexes 0 to 2 are
        // read.
        dateFrom = DateUtil.normalizeStartDateString(dateFrom);
        dateTo = DateUtil.normalizeEndDateString(dateTo);
        if (dateFrom != null) {
            String[] split = DateUtil.splitDateString(dateFrom);
            selected[0] = split[0];
            selected[1] = split[1];
            selected[2] = split[2];
        }
        if (dateTo != null) {
            String[] split = DateUtil.splitDateString(dateTo);
            selected[3] = split[0];
            selected[4] = split[1];
            selected[5] = split[2];
        }
    }

    /**
     * フォーム項目のHTML出力を返す
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // One select element is reused for all six boxes; the name, options and selected value are
        // reset before each is rendered.
        HtmlSelectElement select = new HtmlSelectElement();

        Session session = SessionValidator.getRequestSession();

        List<String> years = new ArrayList<String>();// 年
        List<String> months = new ArrayList<String>();// 月
        List<String> days = new ArrayList<String>();// 日

        // 年コンボのセットアップ
        years.add("----");
        // With minYear 1970 and maxYear 2038 this gives "----" followed by 69 years. If the bounds
        // are reversed, the list falls back to the fixed years 1971 to 2019 without padding.
        int year1 = minYear;
        int year2 = maxYear;
        if (year1 <= year2) {
            for (int i = year1; i <= year2; i++) {
                years.add(StringFormatter.zeroPadding(i, 4));
            }
        } else {
            for (int i = 1971; i < 2020; i++) {
                years.add(String.valueOf(i));
            }
        }

        // 月コンボのセットアップ
        months.add("--");
        for (int i = 1; i < 13; i++) {
            months.add((i < 10 ? "0" : "") + String.valueOf(i));
        }

        // 日コンボのセットアップ
        days.add("--");
        // Every month gets days 01 to 31; the choice of day is not checked against the month.
        for (int i = 1; i < 32; i++) {
            days.add((i < 10 ? "0" : "") + String.valueOf(i));
        }

        sb.append("<div class='DateSpanPicker'>");
        sb.append("<table cellpadding='0' cellspacing='0' width='100%'><tbody><tr valign='middle'><td nowrap='nowrap'>");
        // 年コンボ
        select.setName(name + "_from");
        select.setOptions(years);
        // When nothing has been set, setSelected is never called, so no option is explicitly
        // marked as selected.
        if (selected != null) {
            select.setSelected(selected[0]);
        }
        // The suffixes give the element ids name_from_Y, name_from_M and name_from_D. getCalendar
        // expects these exact ids, so the suffixes and the calendar script must change together.
        sb.append(select.toString("_Y"));
        sb.append(get("format.suffix.year"));
        // 月コンボ
        select.setOptions(months);
        if (selected != null)
            select.setSelected(selected[1]);
        sb.append(select.toString("_M"));
        sb.append(get("format.suffix.month"));
        if(dateType == DATETYPE_YMD){
            // 日コンボ
            select.setOptions(days);
            if (selected != null)
                select.setSelected(selected[2]);
            sb.append(select.toString("_D"));
            sb.append(get("format.suffix.day"));
            // 簡易カレンダ
            sb.append(
                getCalendar(select.getName(), session.getLocale().getLanguage())
            );
        }
        sb.append("</td><td nowrap='nowrap'>");
        sb.append(get("label.value.range"));
        sb.append("</td>");

        sb.append("<td nowrap='nowrap'>");
        // 年コンボ
        select.setName(name + "_to");
        select.setOptions(years);
        if (selected != null) {
            select.setSelected(selected[3]);
        }
        sb.append(select.toString("_Y"));
        sb.append(get("format.suffix.year"));
        // 月コンボ
        select.setOptions(months);
        if (selected != null)
            select.setSelected(selected[4]);
        sb.append(select.toString("_M"));
        sb.append(get("format.suffix.month"));
        if(dateType == DATETYPE_YMD){
            // 日コンボ
            select.setOptions(days);
            if (selected != null)
                select.setSelected(selected[5]);
            sb.append(select.toString("_D"));
            sb.append(get("format.suffix.day"));
            // 簡易カレンダ
            sb.append(
                getCalendar(select.getName(), session.getLocale().getLanguage())
            );
        }

        sb.append("</td>");

        sb.append("<td align='right'>");
        sb.append("<span>");
        sb.append("&nbsp;");
        sb.append(HtmlAnchorElement.getHibikiButton("#", "Widget.DateSelector.clear(this)", "button.clear"));
        sb.append("&nbsp;");
        sb.append(HtmlAnchorElement.getHibikiButton("#", "Widget.DateSelector.today(this)", "button.today"));
        sb.append("</span>");
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</tbody></table>");
        sb.append("</div>");

        return sb.toString();
    }

    /**
     * カレンダーを生成する
     * @param idkey 要素IDの接頭辞
     * @param lang カレンダーの表示言語
     * @return カレンダーのHTML
     */
    protected String getCalendar(String idkey,String lang){
        // The title text uses the request locale, while the lang argument only goes to the Cal
        // script object. The two can differ.
        Locale locale = SessionValidator.getRequestLocale();
        HibikiMessageTool msg = new HibikiMessageTool(locale);
        String str = "";
        // The anchor passes the current values of the _Y, _M and _D boxes to fncPopup2, so the
        // popup opens on the date already chosen.
        str += "<a id='"+idkey+"_Picker' href='javascript:void(0);' onclick=\"fncPopup2(event, "+idkey+"CObj, '"+idkey+"_Cal', '"+idkey+"_Picker', $('"+idkey+"_Y').value, $('"+idkey+"_M').value, $('"+idkey+"_D').value)\">";
        str += "<img src=\"images/calendar/ico_hibiki_calendar.gif\" border=\"0\" align=\"absmiddle\" title=\"" + msg.get("Calendar.title.input") + "\"></a>";
        str += "&nbsp;&nbsp;<div id='"+idkey+"_Cal' style=\"display:none\"></div>";
        // カレンダー
        str += "<SCRIPT language=\"JavaScript\">";
        // Declares a page-global variable named idkey + "CObj" and a callback named myFncSet +
        // idkey. Because of this, two pickers on one page need distinct names.
        str += "var "+idkey+"CObj = new Cal('"+idkey+"_Cal','"+idkey+"CObj','"+idkey+"', '"+lang+"', 'myFncSet"+idkey+"("+idkey+"CObj)');";
        str += idkey+"CObj.writeCal2();";
        // 選択時コールバック
        str += "function myFncSet"+idkey+"(obj){";
        str += "fncClose('"+idkey+"_Cal');";
        str += "document.getElementById('"+idkey+"_Y').value = zeroPadding(obj.nowYear, 4);";
        // Adds one to nowMonth before padding it to two digits, so the value matches the "01" to
        // "12" options.
        str += "document.getElementById('"+idkey+"_M').value = zeroPadding(obj.nowMonth+1, 2);";
        str += "document.getElementById('"+idkey+"_D').value = zeroPadding(obj.nowDay, 2);";
        str += "}";
        str += "</SCRIPT>";
        return str;
    }

    public int getMaxYear() {
        return maxYear;
    }

    public void setMaxYear(int maxYear) {
        this.maxYear = maxYear;
    }

    public int getMinYear() {
        return minYear;
    }

    public void setMinYear(int minYear) {
        this.minYear = minYear;
    }

    /**
     * 今日の日付を既定値としてセットする
     */
    public void setDefaultValue() {
        // Today's date is taken in the request's time zone, not the server's.
        TimeZone tz = SessionValidator.getRequestTimeZone();
        Calendar cal = Calendar.getInstance(tz);
        int nowYear = cal.get(Calendar.YEAR);
        // When the current year is outside minYear to maxYear, nothing is set and the picker keeps
        // whatever values it already held.
        if (minYear <= nowYear && nowYear <= maxYear) { // コンポーネントの設定範囲にないときは空欄にする
            String selected = formatter.formatDate(cal.getTime(), "yyyyMMdd", tz);
            // Sets today's date, formatted as yyyyMMdd, as both the start and the end of the
            // range.
            setValues(selected, selected);
        }
    }
}
