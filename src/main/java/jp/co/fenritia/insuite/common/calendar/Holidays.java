/*
 * Declares day lookups, rest-day checks and rest-day-aware date shifting, each offered for a Date
 * with zone and locale or for a Calendar, with every method able to throw SQLException.
 */
package jp.co.fenritia.insuite.common.calendar;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface Holidays {
    public DayInfo[] getDayInfoArray(Date beginDate, Date endDate,
            TimeZone tz, Locale locale) throws SQLException;
    /**
     * DatePeriod counts an entry as a working day when it is null or not a rest day, so a null
     * entry is accepted.
     */
    public DayInfo[] getDayInfoArray(Calendar beginCal, Calendar endCal) throws SQLException;
    public DayInfo getDayInfo(Date date, TimeZone tz, Locale locale) throws SQLException;
    public DayInfo getDayInfo(Calendar cal) throws SQLException;
    public boolean isRestDay(Date date, TimeZone tz, Locale locale) throws SQLException;
    public boolean isRestDay(Calendar cal) throws SQLException;
    public Date shiftDateExcludingRestdays(Date date, int offset, TimeZone tz, Locale locale) throws SQLException;
    /**
     * DatePeriod passes span-1 or -span+1 here to place one end of a period a given count of
     * working days from the other.
     */
    public Date shiftDateExcludingRestdays(Calendar cal, int offset) throws SQLException;
    public Date shiftDeltaDaysExcludingRestdays(Date date, int deltaDays, TimeZone tz, Locale locale) throws SQLException;
    public Date shiftDeltaDaysExcludingRestdays(Calendar cal, int deltaDays) throws SQLException;
}
