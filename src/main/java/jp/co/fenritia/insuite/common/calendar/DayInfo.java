/*
 * Value holder for one calendar day: a fixed date, an optional name, and holiday and weekend flags
 * set by the caller. The date parts are read through a fresh Calendar built from the stored Date
 * on each call.
 */
package jp.co.fenritia.insuite.common.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * 1日分の休日情報
 * 休日 (holiday) と週末 (weekend) はどちらも設定されたとおりに持ち、日付からは判定しない。
 * どちらかであれば休み (restday) とする。
 */
public class DayInfo {

    /** 日付 */
    private final Date time;

    /** 名称 (祝日名など、なければ null) */
    private String name;

    /** 休日か */
    private boolean holiday = false;

    /** 週末か */
    private boolean weekend = false;

    public DayInfo(Date date) {
        this(date, null);
    }

    public DayInfo(Date date, String name) {
        // The Date is stored as given, so a caller that later changes that Date object changes
        // this day too.
        this.time = date;
        this.name = name;
    }

    /**
     * @return 休日または週末なら true
     */
    public boolean isRestday() {
        // E.g. a Saturday marked only weekend, or a weekday marked only holiday, both give true.
        return holiday || weekend;
    }

    public boolean isHoliday() {
        return holiday;
    }

    public void setHoliday(boolean holiday) {
        this.holiday = holiday;
    }

    public boolean isWeekend() {
        return weekend;
    }

    public void setWeekend(boolean weekend) {
        this.weekend = weekend;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return この日の Calendar (既定のタイムゾーン、呼び出しごとに新しいインスタンス)
     */
    public Calendar getCalendar() {
        return CalendarUtil.getInstance(time, null, null);
    }

    public Date getTime() {
        return time;
    }

    /**
     * @return 年内の通日 (1月1日が 1)
     */
    public int getDayOfYear() {
        return getCalendar().get(Calendar.DAY_OF_YEAR);
    }

    public int getYear() {
        return getCalendar().get(Calendar.YEAR);
    }

    /**
     * @return 月 (1-12)
     */
    public int getMonth() {
        // Calendar.MONTH counts from 0, so March reads 2 and this returns 3.
        return getCalendar().get(Calendar.MONTH) + 1;
    }

    /**
     * @return 日 (1-31)
     */
    public int getDay() {
        return getCalendar().get(Calendar.DATE);
    }
}
