/*
 * Serves the holidays of a span of years around a requested year as JSON-like text with
 * single-quoted keys and values, built from InsuiteHolidays.getDayInfoArray. Days flagged as
 * weekend and slots with no entry are left out. Nothing is written when InSuite is disabled, and
 * an empty body is written when building or writing the text fails.
 */
package jp.co.fenritia.insuite.common.calendar;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 指定範囲の祝日情報を返すアクション
 */
public class JapanHolidaysAction extends HibikiDispatchAction {

    @Override
    public String defaultFunctionName() {
        return "getJapanHolidays";
    }

    public ActionForward getJapanHolidays(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        // InSuiteが無効の場合には処理無し
        if (!DefaultConfig.isInsuiteEnabled()) {
            return null;
        }

        // 日付範囲設定
        int range = Integer.parseInt(request.getParameterValues("range")[0]);
        // The first value of each parameter is parsed; a missing or non-numeric range or year
        // throws here, outside the try block below.
        int viewYear = Integer.parseInt(request.getParameterValues("year")[0]);

        Calendar startCal = Calendar.getInstance();
        // The span runs from January 1 of year-range to December 31 of year+range, e.g. year 2024
        // and range 1 give 2023-01-01 to 2025-12-31; only year and day of year are read later, so
        // the time of day left by getInstance does not matter.
        startCal.set(viewYear-range, 0, 1);
        Calendar endCal = Calendar.getInstance();
        endCal.set(viewYear+range, 11, 31);
        String japanHolidays;
    
        try {
            // 取得したinsuiteカレンダーに応じて、JSONデータ取得
            japanHolidays = getInsuiteHolidays(startCal, endCal);
            response.setContentType("application/json; charset=utf-8");
            PrintWriter out = response.getWriter();
            out.write(japanHolidays);
            out.flush();
        } catch (Exception e) {
            // 取得に失敗した場合は、データなし
            japanHolidays = null;
            PrintWriter out = response.getWriter();
            out.write("");
            out.flush();
            return null;
            
        }

        return null;
    }

    private String getInsuiteHolidays(Calendar startCal, Calendar endCal) throws SQLException {
        
        String japanHolidays;
        
        // A new instance has an empty cache, so each request reads the rules and builds every year
        // of the span again.
        InsuiteHolidays insuiteHolidays = new InsuiteHolidays();
        DayInfo[] japanHolidaysList = insuiteHolidays.getDayInfoArray(startCal, endCal);
        if (japanHolidaysList != null) {
            japanHolidays = "{'japanHolidays':[";
            for (int i=0; i<japanHolidaysList.length; i++) {
                if (japanHolidaysList[i] != null) {
                    if (!japanHolidaysList[i].isWeekend()) {
                        japanHolidays += "{'year':'" + japanHolidaysList[i].getYear() + "'," +
                                         "'month':'" + japanHolidaysList[i].getMonth() + "'," +
                                         "'day':'" + japanHolidaysList[i].getDay() + "'," +
                                         "'name':'" + escapeQuoted(japanHolidaysList[i].getName()) +"'},";
                    }
                }
            }
            // Drops the comma after the last entry; a span with no holidays gives
            // {'japanHolidays':[]}.
            if (japanHolidays.endsWith(",")) {
                japanHolidays = japanHolidays.substring(0,japanHolidays.length()-1);
            }
            japanHolidays += "]}";
        } else {
            japanHolidays = null;
        }
        
        return japanHolidays;
    }

    // 単引用符で囲む値の中の特殊文字をエスケープする
    private static String escapeQuoted(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\u003c");
    }
}
