/*
 * Static helpers for Calendar and Date arithmetic: counting days between instants, clamping a
 * calendar to the start or end of its day or month, copying date or time fields between calendars,
 * and comparing calendars by year, month, week, day or time of day. Methods that take a calendar
 * to set change it in place, while getSpanOfDays works on clones so its arguments stay untouched.
 * getInstance is the shared factory that picks the overload matching whichever of zone and locale
 * is given.
 */
package jp.co.fenritia.insuite.common.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtil {
    /**
     * Fixed 24-hour day length used to turn millisecond differences into day counts.
     */
    private static final long millisecOfDay = 24L*60*60*1000;

    public static int getDeltaDays(Date begin, Date end, TimeZone tz) {
        int deltaDays;
        if (begin.equals(end)) {
            deltaDays = 0;
        } else {
            // Copying begin's time of day onto end makes the difference a whole number of days,
            // e.g. begin Mar 1 15:00 and end Mar 4 09:00 turns end into Mar 4 15:00, giving 3.
            Calendar beginCal = getInstance(begin, tz, null);
            Calendar endCal = getInstance(end, tz, null);
            setHmsOnly(endCal, beginCal);
            deltaDays = (int)((endCal.getTimeInMillis()-beginCal.getTimeInMillis())/millisecOfDay);
        }
        return deltaDays;
    }

    public static int getSpanOfDays(Calendar begin, Calendar end) {
        int spanOfDays;
        // Calendar.equals also compares settings such as zone and leniency, so only fully
        // identical calendars take this branch and give 0, where the branch below would count the
        // shared day as 1.
        if (begin.equals(end)) {
            spanOfDays = 0;
        } else if (begin.before(end)) {
            Calendar c1 = clone(begin);
            Calendar c2 = clone(end);

            // Adjust to minimum time of day.
            setMinimumTimeOfDay(c1);
            // Both end days are counted: begin moves to 00:00 of its day and end to 00:00 of the
            // following day, e.g. Mar 1 15:00 to Mar 3 09:00 becomes Mar 1 00:00 to Mar 4 00:00,
            // so 3.
            c2.add(Calendar.DAY_OF_YEAR, 1);
            setMinimumTimeOfDay(c2);

            spanOfDays = (int)((c2.getTimeInMillis()-c1.getTimeInMillis())/millisecOfDay);
        } else {
            // Reversed arguments give the negated count.
            spanOfDays = -getSpanOfDays(end, begin);
        }
        return spanOfDays;
    }

    public static final void setMinimumTimeOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public static final void setMaximumTimeOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    public static void setYmdOnly(Calendar cal, Calendar ref) {
        int year = ref.get(Calendar.YEAR);
        int month = ref.get(Calendar.MONTH);
        int day  = ref.get(Calendar.DATE);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
    }

    public static void setHmsOnly(Calendar cal, Calendar ref) {
        int hour = ref.get(Calendar.HOUR_OF_DAY);
        int minute = ref.get(Calendar.MINUTE);
        int second  = ref.get(Calendar.SECOND);
        int millisec = ref.get(Calendar.MILLISECOND);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millisec);
    }

    public static Calendar getVeryEnd() {
        Calendar cal = Calendar.getInstance();
        // The default zone is used, and because only year through second are set, the millisecond
        // field keeps its value from the current time; getVeryStart below behaves the same way.
        cal.set(9999, 11, 31, 23, 59, 59);
        return cal;
    }

    public static Calendar getVeryStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(0, 0, 1, 0, 0, 0);
        return cal;
    }

    public static Calendar getInstance(Date date, TimeZone tz, Locale locale) {
        Calendar cal;
        if (locale != null) {
            if (tz != null) {
                cal = Calendar.getInstance(tz, locale);
            } else {
                cal = Calendar.getInstance(locale);
            }
        } else {
            if (tz != null) {
                cal = Calendar.getInstance(tz);
            } else {
                cal = Calendar.getInstance();
            }
        }
        // A null locale or zone falls back to the JVM default for that setting.
        cal.setTime(date);
        return cal;
    }

    public static final Calendar clone(Calendar cal) {
        return (cal==null) ? null : (Calendar)cal.clone();
    }

    public static final void setFirstDayOfMonth(Calendar cal) {
        cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    public static final void setLastDayOfMonth(Calendar cal) {
        // getActualMaximum gives the month's real length, e.g. 29 for a February in a leap year.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public static final boolean isSameYear(Calendar cal1, Calendar cal2) {
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    public static final boolean isSameMonth(Calendar cal1, Calendar cal2) {
        return (isSameYear(cal1, cal2)
                && (cal1.get(Calendar.MONTH)==cal2.get(Calendar.MONTH)));
    }

    public static final boolean isSameWeek(Calendar cal1, Calendar cal2) {
        if (cal1.get(Calendar.WEEK_OF_YEAR) != cal2.get(Calendar.WEEK_OF_YEAR)) {
            return false;
        }
        int y1 = cal1.get(Calendar.YEAR);
        int y2 = cal2.get(Calendar.YEAR);
        // Within one year a matching week number means the same week only if the days are under 7
        // apart, because late December days can carry week 1 again; if Jan 2 and Dec 30 are both
        // week 1 they give false.
        if (y1==y2) {
            return Math.abs(cal1.get(Calendar.DAY_OF_YEAR)-cal2.get(Calendar.DAY_OF_YEAR)) < 7;
        } else if (y1==y2+1 && cal2.get(Calendar.MONTH)==11 && cal1.get(Calendar.MONTH)==0) {
            // A week spanning the year boundary belongs to week 1 of the next year.
            return true;
        } else if (y2==y1+1 && cal1.get(Calendar.MONTH)==11 && cal2.get(Calendar.MONTH)==0) {
            return true;
        }
        return false;
    }

    public static final boolean isSameDay(Calendar cal1, Calendar cal2) {
        return (isSameYear(cal1, cal2)
                && (cal1.get(Calendar.DAY_OF_YEAR)==cal2.get(Calendar.DAY_OF_YEAR)));
    }

    public static boolean isTimeOfDayBefore(Calendar cal1, Calendar cal2) {
        // Compares milliseconds since midnight built from the fields, ignoring the date, so 23:00
        // on one day is not before 01:00 on the next.
        long t1 = (((cal1.get(Calendar.HOUR_OF_DAY)*60
                +cal1.get(Calendar.MINUTE))*60+cal1.get(Calendar.SECOND))*1000L+cal1.get(Calendar.MILLISECOND));
        long t2 = (((cal2.get(Calendar.HOUR_OF_DAY)*60
                +cal2.get(Calendar.MINUTE))*60+cal2.get(Calendar.SECOND))*1000L+cal2.get(Calendar.MILLISECOND));
        return (t1<t2);
    }
}
