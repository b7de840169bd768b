/*
 * Holds a date as separate year, month, day and hour fields, where 0 (or -1 for the hour) marks a
 * part left blank, and converts between those fields and a Date in the zone set by setTimeZone. A
 * type of 0 makes blank parts mean the earliest moment they cover, while any other type makes the
 * Date an exclusive end, one unit past the last filled part. setDate inverts getDate: it splits a
 * Date into the fields, then blanks or steps back parts so that getDate rebuilds the same instant.
 * The setters cascade blanking downward from year to hour.
 */
package jp.co.fenritia.insuite.common.bean;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jp.co.fenritia.insuite.system.utils.DateUtil;

public class DateBean {
    /** 年 */
    private int year = 0;
    /** 月 */
    private int month = 0;
    /** 日 */
    private int day = 0;
    /** 時 */
    private int hour = -1;
    /** 始点 or 終点の指定 */
    private int type = 0;
    /** 時間帯 */
    private TimeZone tz;

    /**
     * コンストラクタ
     */
    public DateBean() {
    }

    /**
     * コンストラクタ(日付の始点終点を指定)
     * @param type 始点or終点の指定
     */
    public DateBean(int type) {
        this.type = type;
    }

    /**
     * タイムゾーンのゲッタ
     * @return タイムゾーン
     */
    public TimeZone getTimeZone() {
        return tz;
    }

    /**
     * タイムゾーンのセッタ
     * @param tz タイムゾーン
     */
    public void setTimeZone(TimeZone tz) {
        this.tz = tz;
    }

    /**
     * int型データ(年月日時)からDate型に変換する
     *
     * @param tz
     * @param year
     * @param month（１スタート）
     * @param day
     * @param hour（0～23）
     * @return
     */
    public static Date convertIntToDate(TimeZone tz, int year, int month, int day, int hour) {
        // month is 1-based and shifted to Calendar's 0-based month; minutes, seconds and
        // milliseconds are zeroed. GregorianCalendar is lenient by default, so month 13 or hour 24
        // rolls into the next year or day, which the end-point branches of getDate depend on.
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(tz);
        cal.set(year, month - 1, day, hour, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * private変数群からDate型を算出する
     * 0の箇所は１に正規化しないと結果が狂う
     *
     * @return 日付
     */
    public Date getDate() {
        Date date;
        // Start point: blank parts take their minimum, e.g. month 3 with day 0 gives March 1 at
        // 00:00; a blank year gives DateUtil.INFINITE_PAST_DATE.
        if (type == 0) {
            if (year == 0) {
                date = DateUtil.INFINITE_PAST_DATE;
            } else if (month == 0) {
                // 月が未入力の場合はその年の 1/1に
                date = convertIntToDate(getTimeZone(), year, 1, 1, 0);
            } else if (day == 0) {
                // 日が未入力の場合はその月の 1 に
                date = convertIntToDate(getTimeZone(),  year, month, 1, 0);
            } else if (hour == -1) {
                date = convertIntToDate(getTimeZone(), year, month, day, 0);
            } else {
                date = convertIntToDate(getTimeZone(), year, month, day, hour);
            }
        } else {
            // End point: the result is the first instant after the filled range, e.g. month 12
            // with day 0 calls convertIntToDate with month 13, which rolls to January 1 of the
            // next year; hour 23 gives 00:00 of the next day.
            if (year == 0) {
                // 年が未入力の場合は日時の終点を無限未来に
                date = DateUtil.INFINITE_FUTURE_DATE;
            } else if (month == 0) {
                // 月が未入力の場合は一年後の 1/1に
                date = convertIntToDate(getTimeZone(), year + 1, 1, 1, 0);
            } else if (day == 0) {
                // 日が未入力の場合は一ヶ月後の 1 に
                date = convertIntToDate(getTimeZone(), year, month + 1, 1, 0);
            } else if (hour == -1) {
                // 時が未入力の場合は一日後の 0:00に
                date = convertIntToDate(getTimeZone(), year, month, day + 1, 0);
            } else {
                date = convertIntToDate(getTimeZone(), year, month, day, hour + 1);
            }
        }
        return date;
    }

    /**
     * Date型の変数からCalendar型の変数に変換してprivate変数群にセット
     *
     * @param date 文字列から変換した日付
     * @return 日付情報
     */
    public Calendar setDate(Date date) {
        // NULLの場合とデータが存在する場合に処理を分ける
        Calendar cal = GregorianCalendar.getInstance(getTimeZone());
        // A null date leaves every field unchanged and returns a Calendar at the current time in
        // the bean's zone.
        if (date != null) {
            cal = _setDate(date);
            if (type == 0) {
                // 日時始点
                if (hour == 0) {
                    if (day == 1) {
                        if (month == 1) {
                            // January 1 at 00:00 in year 1970 or 9999 blanks the year as well,
                            // which getDate turns into the infinite past or future date.
                            if (isOutOfRange()) {
                                setYear(0);
                            } else {
                                setMonth(0);
                            }
                        } else {
                            setDay(0);
                        }
                    } else {
                        setHour(-1);
                    }
                }
            } else {
              // 日時終点
                if (hour == 0) {
                    if (day == 1) {
                        if (month == 1) {
                            // 年のみ存在している場合のみ0として格納する
                            if (isOutOfRange()) {
                                setYear(0);
                            } else {
                                cal.add(Calendar.YEAR, -1);
                                _setDate(cal.getTime());
                                // 月と日を0とする
                                setMonth(0);
                            }
                        } else {
                            // 月が存在する場合は、直前の月まで戻る
                            cal.add(Calendar.MONTH, -1);
                            _setDate(cal.getTime());
                            setDay(0);
                        }
                    } else {
                        // Calendar Obj から日付変換（Day -1）
                        cal.add(Calendar.DATE, -1);
                        _setDate(cal.getTime());
                        setHour(-1);
                    }
                } else {
                    // Calendar Obj から日付変換（Hour -1）
                    cal.add(Calendar.HOUR_OF_DAY, -1);
                    // A non-midnight end keeps all parts and stores the hour before, e.g. 10:00
                    // stores hour 9 and getDate adds the hour back.
                    _setDate(cal.getTime());
                }
            }
        }
        return cal;
    }

    /**
     * 日付を日時表記の文字列に変換する
     * @return 日時表記(GMTString形式)
     */
    public String getGMTString() {
        Date date = getDate();
        return DateUtil.serializeDate(date);
    }

    /**
     * 文字列からDateに変換している
     * @param str 文字列
     */
    public void setGMTString(String str) {
        // Parsing and serializing are left to DateUtil, so the string format is whatever it
        // defines; the parsed value then goes through setDate's blanking rules.
        Date date = DateUtil.parseDateString(str);
        setDate(date);
    }

    /**
     * 年のゲッタ
     * @return 年
     */
    public int getYear() {
        return year;
    }

    /**
     * 年のセッタ
     * @param year 年
     */
    public void setYear(int year) {
        // Blanking the year cascades through setMonth, setDay and setHour, so no finer part stays
        // filled under a blank coarser one.
        if (year == 0) {
            setMonth(0);
        }
        this.year = year;
    }

    /**
     * 月のゲッタ
     * @return 月
     */
    public int getMonth() {
        return month;
    }

    /**
     * 月のセッタ
     * @param month 月
     */
    public void setMonth(int month) {
        if (month == 0) {
            setDay(0);
        }
        this.month = month;
    }

    /**
     * 日のゲッタ
     * @return 日
     */
    public int getDay() {
        return day;
    }

    /**
     * 日のセッタ
     * @param day 日
     */
    public void setDay(int day) {
        if (day == 0) {
            setHour(-1);
        }
        this.day = day;
    }

    /**
     * 時のゲッタ
     * @return 時
     */
    public int getHour() {
        return hour;
    }

    /**
     * 時のセッタ
     * @param hour 時
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * データから日付を再セットする
     * @param date 変換前日付
     * @return 変換後日付情報
     */
    private Calendar _setDate(Date date) {
        // Fills all four fields from the date in the bean's zone, turning Calendar's 0-based month
        // into 1-based, and bypasses the cascading setters.
        Calendar cal = GregorianCalendar.getInstance(getTimeZone());
        if (date != null) {
            cal.setTime(date);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DATE);
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }
        return cal;
    }

    /**
     * 年が範囲外であれば true を返す。
     * @return 範囲外であれば true
     */
    private boolean isOutOfRange() {
        // Only these two years count, so a January 1 00:00 value in either one blanks the year
        // too.
        return (year == 1970 || year == 9999);
    }
}
