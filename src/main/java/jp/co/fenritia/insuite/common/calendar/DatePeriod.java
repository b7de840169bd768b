package jp.co.fenritia.insuite.common.calendar;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.ObjectUtils;

/**
 * Setters copy into the existing Date in place. A Date returned earlier by a getter therefore
 * changes with the period.
 */
public class DatePeriod {
    private Date begin;
    private Date end;
    private TimeZone tz;
    private Locale locale;

    public DatePeriod(Date begin, Date end, TimeZone tz, Locale locale) {
        // A null date throws, because the setters call getTime.
        this.setBeginDate(begin);
        this.setEndDate(end);
        this.tz = tz;
        this.locale = locale;
    }

    public DatePeriod(TimeZone tz, Locale locale) {
        this.tz = tz;
        this.locale = locale;
    }

    public Date getBeginDate() {
        return begin;
    }

    public void setBeginDate(Date date) {
        if (this.begin==null) {
            this.begin=new Date(date.getTime());
        } else {
            this.begin.setTime(date.getTime());
        }
    }

    public Date getEndDate() {
        return this.end;
    }

    public void setEndDate(Date date) {
        if (this.end==null) {
            this.end=new Date(date.getTime());
        } else {
            this.end.setTime(date.getTime());
        }
    }

    /**
     * Both dates must be set. Returns -1 if reversed and 0 for equal instants; otherwise counts
     * calendar days inclusively, so 09:00 to 10:00 on one day gives 1.
     */
    public int getSpanOfDays(boolean excludeRestdays) {
        if (begin.after(end)) {
            return -1;
        } else if (begin.equals(end)) {
            return 0;
        }
        Calendar c1 = getBeginCalendar();
        Calendar c2 = getEndCalendar();

        int span = 0;
        if (excludeRestdays) {
            try {
                Holidays holidays = Application.getHibikiApplication().getHolidays();
                DayInfo[] info = holidays.getDayInfoArray(c1, c2);
                for (int i=0; i < info.length; i++) {
                    // Days with no DayInfo count as working days.
                    if (info[i] == null || !info[i].isRestday()) {
                        span++;
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        } else {
            span = CalendarUtil.getSpanOfDays(c1, c2);
        }
        return span;
    }

    /**
     * Move end date to the period to the given span of days.
     * For example, if the given span is 0, the end date is identical to the
     * begin date. If the given span is n (days), the end date falls on the
     * (n-1)th day after the begin date, so the period spans n days.
     * @param span span of days for new period.
     * @throws SQLException
     */
    public void setSpanOfDaysAtBegin(int span, boolean excludeRestDays) throws SQLException {
        // Span 0 makes end equal begin. A negative span changes nothing.
        if (span==0) {
            setEndDate(begin);
        } else if (span > 0) {
            Calendar beginCal = getBeginCalendar();
            Calendar endCal = getEndCalendar();

            // For one day with end's time of day earlier, end moves to 23:59:59.999 so it stays
            // after begin. For example, begin 15:00 and end 09:00 gives end 23:59:59.999.
            if (span==1 && CalendarUtil.isTimeOfDayBefore(endCal, beginCal)) {
                // In case of 1 day period, the end time-of-day must be after the begin's.
                // Otherwise the end date just becomes later date but same hour-minute-second-ms.
                CalendarUtil.setMaximumTimeOfDay(endCal);
                setEndDate(endCal.getTime());
            }

            if (excludeRestDays) {
                Holidays holidays = Application.getHibikiApplication().getHolidays();
                final Date endDate = holidays.shiftDateExcludingRestdays(beginCal, span-1);
                // To avoid over span days
                CalendarUtil.setYmdOnly(endCal, CalendarUtil.getInstance(endDate, this.tz, this.locale));
            } else {
                // Begin on 10 March with span 3 gives end on 12 March.
                beginCal.add(Calendar.DAY_OF_YEAR, span-1);
                // To avoid over span days
                CalendarUtil.setYmdOnly(endCal, beginCal);
            }
            setEndDate(endCal.getTime());
        }
    }

    /**
     * Move begin date to the period to the given span of days.
     * For example, if the given span is 0, the begin date is identical to
     * the end date. If the given span is n (days), the begin date falls on the
     * (n-1)th day before the end date, so the period spans n days.
     * @param span span of days for new period.
     * @throws SQLException
     */
    public void setSpanOfDaysAtEnd(int span, boolean excludeRestDays) throws SQLException {
        if (span==0) {
            setBeginDate(end);
        } else if (span > 0) {
            Calendar beginCal = getBeginCalendar();
            Calendar endCal = getEndCalendar();

            // For one day, begin drops to 00:00 so it is not after end.
            if (span==1 && CalendarUtil.isTimeOfDayBefore(endCal, beginCal)) {
                // In case of 1 day period, the end time-of-day must be after the begin's.
                // Otherwise the end date just becomes later date but same hour-minute-second-ms.
                CalendarUtil.setMinimumTimeOfDay(beginCal);
                setBeginDate(beginCal.getTime());
            }

            if (excludeRestDays) {
                Holidays holidays = Application.getHibikiApplication().getHolidays();
                // Span 3 asks for the day two working days before end.
                final Date beginDate = holidays.shiftDateExcludingRestdays(endCal, -span+1);
                // To avoid over span days
                CalendarUtil.setYmdOnly(beginCal, CalendarUtil.getInstance(beginDate, this.tz, this.locale));
            } else {
                endCal.add(Calendar.DAY_OF_YEAR, -span+1);
                // To avoid over span days
                CalendarUtil.setYmdOnly(beginCal, endCal);
            }
            setBeginDate(beginCal.getTime());
        }
     }

     /**
      * Returns a new Calendar each call; changing it does not affect the period.
      */
     public Calendar getBeginCalendar() {
        if (begin==null) {
            return null;
         } else {
            return CalendarUtil.getInstance(begin, this.tz, this.locale);
      }
     }

     public Calendar getEndCalendar() {
        if (end==null) {
            return null;
         } else {
            return CalendarUtil.getInstance(end, this.tz, this.locale);
      }
     }

     public void merge(DatePeriod period) {
         if (period != null) {
             merge(period.begin, period.end);
         }
     }

     /**
      * Only widens the period. Null dates are ignored.
      */
     public void merge(Date first, Date last) {
         if (first != null) {
             if (begin == null || begin.after(first)) {
                 this.setBeginDate(first);
             }
         }

         if (last != null) {
             if (end == null || end.before(last)) {
                 this.setEndDate(last);
             }
         }
     }

     public boolean isEmpty() {
         return (begin == null || end == null);
     }

     public static int getSpanOfDays(Date date1, Date date2,
             TimeZone tz, Locale locale, boolean excludeRestdays) {
         DatePeriod period = new DatePeriod(date1, date2, tz, locale);
         return period.getSpanOfDays(excludeRestdays);
     }

     /**
      * The span is measured before begin moves, then end is rebuilt from it. The tz and locale
      * arguments are used only for the shift; the period keeps its own zone.
      */
     public void moveAtBegin(Date date, TimeZone tz, Locale locale, boolean excludeRestdays) throws SQLException {
         int span = this.getSpanOfDays(excludeRestdays);
         if (excludeRestdays) {
             Holidays holidays = Application.getHibikiApplication().getHolidays();
             Date newBeginDate = holidays.shiftDateExcludingRestdays(date, 0, tz, locale);
             this.setBeginDate(newBeginDate);
         } else {
             this.setBeginDate(date);
         }
         this.setSpanOfDaysAtBegin(span, excludeRestdays);
     }

     public void moveAtEnd(Date date, TimeZone tz, Locale locale, boolean excludeRestdays) throws SQLException {
         int span = this.getSpanOfDays(excludeRestdays);
         if (excludeRestdays) {
             Holidays holidays = Application.getHibikiApplication().getHolidays();
             Date newEndDate = holidays.shiftDateExcludingRestdays(date, 0, tz, locale);
             this.setEndDate(newEndDate);
         } else {
             this.setEndDate(date);
         }
         this.setSpanOfDaysAtEnd(span, excludeRestdays);
     }

     public void moveAndResize(final int offset, final int delta,
             boolean excludeRestdays)
             throws SQLException {
         if (isEmpty()) {
             return;
         }
         // A zero-length period stays zero-length. For example, offset 0 and delta -1 would put
         // end before begin, so end is clamped to begin. Other periods are not clamped.
         boolean degenerated = ObjectUtils.equals(begin, end);
         if (excludeRestdays) {
             Holidays holidays = Application.getHibikiApplication().getHolidays();
             Date newBegin = holidays.shiftDateExcludingRestdays(begin, offset, tz, locale);
             Date newEnd = holidays.shiftDateExcludingRestdays(end, offset + delta, tz, locale);
             if (newEnd.before(newBegin) && degenerated) {
                 newEnd = newBegin;
             }
             this.setBeginDate(newBegin);
             this.setEndDate(newEnd);
         } else {
             Date newBegin = DateUtil.addDate(begin, offset);
             Date newEnd = DateUtil.addDate(end, offset + delta);
             if (newEnd.before(newBegin) && degenerated) {
                 newEnd = newBegin;
             }
             this.setBeginDate(newBegin);
             this.setEndDate(newEnd);
         }
     }

     /**
      * Both dates must be set, since the constructor copies them.
      */
     public DatePeriod getClone() {
         return new DatePeriod(this.begin, this.end, this.tz, this.locale);
     }
}
