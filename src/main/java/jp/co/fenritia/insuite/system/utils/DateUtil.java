package jp.co.fenritia.insuite.system.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.fenritia.insuite.common.calendar.CalendarUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Date/DateTime utilities.
 */
public class DateUtil {

	private static Log log = LogFactory.getLog(DateUtil.class);

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public static final String DATE_TIME_STRING = "yyyy-MM-dd HH:mm:ss";
	/**
	 * SimpleDateFormat keeps state and is not thread-safe. Every method that sets its time zone
	 * and then parses or formats with it is static synchronized, so they all share the class lock.
	 * Any new use must be synchronized in the same way.
	 */
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat(DATE_TIME_STRING);

	public static final String INFINITE_PAST = "0002-01-01 00:00:00";
	public static final String OLD_INFINITE_PAST = "1970-01-01 00:00:00";
	public static final String INFINITE_FUTURE = "9999-12-31 00:00:00";

	/**
	 * Static fields initialize in textual order, so GMT, DATE_TIME_FORMAT and log must stay
	 * declared above these two lines, because parseDateString uses them.
	 */
	public static final Date INFINITE_PAST_DATE = parseDateString(INFINITE_PAST);
	public static final Date INFINITE_FUTURE_DATE = parseDateString(INFINITE_FUTURE);

	public static final String NULL_DATE = "0000-00-00 00:00:00";

	public static boolean isNull(String dateString) {
		dateString = StringUtils.stripToNull(dateString);
		if (dateString == null) {
			return true;
		}
		// Any year-0000 value, such as NULL_DATE, counts as null.
		if (dateString.startsWith("0000")) {
			return true;
		}
		if ("__NULL".equalsIgnoreCase(dateString)) {
			return true;
		}
		if ("null".equalsIgnoreCase(dateString)) {
			return true;
		}
		return false;
	}

	/**
	 * parse "yyyy-MM-dd HH:mm:ss" string
	 */
	public static final Date parseDateString(String gmtDateString) {
		return parseDateString(gmtDateString, GMT);
	}

	/**
	 * parse "yyyy-MM-dd HH:mm:ss" string as specified timezone
	 */
	public static final synchronized Date parseDateString(String dateString, TimeZone tz) {
		try {
			return strictParseDateString(dateString, tz);
		} catch (ParseException e) {
			if (log.isWarnEnabled())
				log.warn("Illegal date string format: " + dateString);
			return null;
		}
	}

	public static final synchronized Date strictParseDateString(String dateString, TimeZone tz) throws ParseException {
		if (isNull(dateString)) {
			return null;
		}

		// The time zone stays set on the shared format after the call, so each user sets it before
		// parsing or formatting. A null tz means the system time zone.
		if (tz != null) {
			DATE_TIME_FORMAT.setTimeZone(tz);
		} else {
			DATE_TIME_FORMAT.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
		}
		// SimpleDateFormat is lenient by default, so a value such as month 13 rolls over into the
		// next year instead of failing.
		return DATE_TIME_FORMAT.parse(dateString);
	}

	/**
	 * parse "yyyy-MM-dd HH:mm:ss" string as specified timezone
	 */
	public static final Calendar parseDateStringAsCalendar(String dateString, TimeZone tz) {
		Date d = parseDateString(dateString, tz);
		if (d == null) {
			return null;
		}
		return CalendarUtil.getInstance(d, tz, null);
	}

	/**
	 * split "yyyy-MM-dd HH:mm:ss" string to int[6]
	 */
	public static final int[] splitDateStringAsInt(String date) {
		if (isNull(date)) {
			return null;
		}

		String[] sp;
		// Without '-', splitDateString leaves missing parts as null, and Integer.parseInt then
		// fails on them. So only full 14-digit compact strings give a result.
		if (StringUtils.contains(date, '-')) {
			sp = StringUtils.split(date, " :-");
		} else {
			sp = splitDateString(date);
		}

		if (sp == null) {
			return null;
		}
		if (sp.length != 6) // support only 'yyyy-MM-dd HH:mm:ss'
		{
			return null;
		}

		int[] result = new int[6];
		try {
			for (int i = 0; i < result.length; i++) {
				result[i] = Integer.parseInt(sp[i]);
			}
			return result;
		} catch (Exception e) {
			log.warn("invalid date format " + date);
			return null;
		}
	}

	/**
	 * split "yyyy-MM-dd HH:mm:ss" or "yyyyMMddHHmmss" string to String[6]
	 */
	public static final String[] splitDateString(String date) {
		if (isNull(date)) {
			return null;
		}

		if (!StringUtils.contains(date, '-')) {
			// no delimiters. just 'aaaaMMddHHmmss'
			int l = date.length();
			// The length must be even and from 4 to 14. For example "200003" gives
			// {"2000","03",null,null,null,null}.
			if (l < 4 || l > 14 || (l % 2) != 0) {
				log.error("invalid date format " + date);
				return null;
			}

			String[] sp = new String[6];
			sp[0] = date.substring(0, 4);
			if (l < 6) {
				return sp;
			}

			sp[1] = date.substring(4, 6);
			if (l < 8) {
				return sp;
			}

			sp[2] = date.substring(6, 8);
			if (l < 10) {
				return sp;
			}

			sp[3] = date.substring(8, 10);
			if (l < 12) {
				return sp;
			}

			sp[4] = date.substring(10, 12);
			if (l < 14) {
				return sp;
			}

			sp[5] = date.substring(12, 14);
			return sp;
		} else {
			// assuming TIMESTAMP format. Just split/trim alignment.
			String[] sp = StringUtils.split(date, " :-");
			if (sp == null) {
				return null;
			}
			if (sp.length != 6) { // support only 'yyyy-MM-dd HH:mm:ss'
				return null;
			}

			for (int i = 0; i < sp.length; i++) {
				int targetLength = (i == 0) ? 4 : 2;

				if (sp[i].length() > targetLength) {
					log.error("invalid date format " + date);
					return null;
				}

				// aligning string format for each parts
				sp[i] = StringUtils.leftPad(sp[i], targetLength, '0');
			}
			return sp;
		}
	}

	public static final String join(int[] date) {
		if (date == null || date.length == 0) {
			return null;
		}

		if (date.length > 6) {
			return null;
		}

		if (date[0] == 0) { // has no year
			return null;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < date.length; i++) {
			int targetLength = (i == 0) ? 4 : 2;

			// -1 ends the parts early: {2000,3,-1} gives "200003". A -1 year leaves the builder
			// empty and yields null. The output has no delimiters.
			if (date[i] == -1) {
				break;
			}
			if (date[i] < 0 || date[i] > 9999) {
				return null;
			}
			if (targetLength == 2 && date[i] > 59) {
				return null;
			}

			// aligning part numbers
			sb.append(StringUtils.leftPad(String.valueOf(date[i]), targetLength, '0'));
		}

		if (sb.length() == 0) { // has no part
			return null;
		}

		return sb.toString();
	}

	/**
	 * <pre>
	 * normalize date string to "aaaa-MM-dd HH:mm:ss" format.
	 * allowed input formats are:
	 *     aaaa
	 *     aaaa-MM
	 *     aaaa/MM
	 *     aaaaMM
	 *     aaaa-MM-dd
	 *     aaaa/MM/dd
	 *     aaaaMMdd
	 *     aaaaMMddHH
	 *     aaaaMMddHHmm
	 *     aaaaMMddHHmmss
	 *     aaaa-MM-dd HH
	 *     aaaa/MM/dd HH
	 *     aaaa-MM-dd HH:mm
	 *     aaaa/MM/dd HH:mm
	 *     aaaa-MM-dd HH:mm:ss
	 *     aaaa/MM/dd HH:mm:ss
	 *     HH
	 *     HH:mm
	 * </pre>
	 */
	public static final String normalizeDateString(String dateString) {
		dateString = StringUtils.stripToNull(dateString);
		if (isNull(dateString)) {
			return null;
		}
		// Slashes become hyphens first, so the lastIndexOf('-') below covers both separators.
		dateString = dateString.replace('/', '-');

		int dateColon = dateString.indexOf(':');
		int dateSlash = dateString.lastIndexOf('-');
		int dateSpace = dateString.indexOf(' ');
		int length = dateString.length();

		for (int i = 0; i < dateString.length(); i++) {
			char c = dateString.charAt(i);
			if (c < '0' || c > '9') {
				if (c != ' ' && c != ':' && c != '-') {
					return null;
				}
			}
		}

		// no time delimiter
		if (dateColon == -1) {
			if (dateSlash == -1) {
				// Up to two digits with no delimiter is an hour placed on 1970-01-02, unpadded:
				// "9" gives "1970-01-02 9:00:00". Odd lengths from 3 to 13 fall through to null.
				if (length < 3) {
					// not a year. assuming HH
					return "1970-01-02 " + dateString + ":00:00";
				}
				if (length == 4) {
					return dateString + "-01-01 00:00:00";
				}
				if (length == 6) {
					return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-01 00:00:00";
				}
				if (length == 8) {
					return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8)
							+ " 00:00:00";
				}
				if (length == 10) {
					return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8) + " "
							+ dateString.substring(8, 10) + ":00:00";
				}
				if (length == 12) {
					return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8) + " "
							+ dateString.substring(8, 10) + ":" + dateString.substring(10, 12) + ":00";
				}
				if (length == 14) {
					return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8) + " "
							+ dateString.substring(8, 10) + ":" + dateString.substring(10, 12) + ":" + dateString.substring(12, 14);
				}
			} else {
				if (length < 5) {
					return null;
				}
				if (dateString.charAt(4) != '-') {
					return null;
				}
				for (int i = 0; i < 4; i++) {
					char c = dateString.charAt(i);
					if (c < '0' || c > '9') {
						return null;
					}
				}
				if (length < 8) {
					return dateString + "-01 00:00:00";
				}
				if (dateSpace == -1) {
					return dateString + " 00:00:00";
				}
				// A space after position 8 means "yyyy-MM-dd HH", for example "2000-03-05 10"
				// gives "2000-03-05 10:00:00".
				if (dateSpace > 8) {
					return dateString + ":00:00";
				}
			}
		} else {
			// with time part
			if (length < 6) {
				// not a year. assuming HH:mm
				return "1970-01-02 " + dateString + ":00";
			}
			if (dateString.lastIndexOf(':') == dateColon) {
				dateString = dateString + ":00";
			}
			if (length < 5) {
				return null;
			}
			if (dateString.charAt(4) != '-') {
				return null;
			}
			for (int i = 0; i < 4; i++) {
				char c = dateString.charAt(i);
				if (c < '0' || c > '9') {
					return null;
				}
			}

			return dateString;
		}
		return null;
	}

	/**
	 * <pre>
	 * normalize date string to "aaaa-MM-dd HH:mm:ss" format (for start of period).
	 * allowed input formats are:
	 *     same as normalizeDateString(),     or
	 *     aaaaMMddHHmm, where "--" stands for "00"
	 *     aaaa--, aaaaMM--, where "--" stands for "01"
	 * </pre>
	 */

	public static final String normalizeStartDateString(String dateString) {
		if (isNull(dateString)) {
			return null;
		}

		// Any 12-char value is read as yyyyMMddHHmm and every "--" becomes "00": "20000305----"
		// gives "2000-03-05 00:00:00".
		if (dateString.length() == 12) {
			// aaaaMMddHHmm
			dateString = StringUtils.replace(dateString, "--", "00");
			return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8) + " "
					+ dateString.substring(8, 10) + ":" + dateString.substring(10, 12) + ":00";
		}
		if (dateString.indexOf("--") == -1) {
			return normalizeDateString(dateString);
		}

		// "--" parts stand for the first month/day
		if (dateString.indexOf("----") == 0) {
			return null;
		}

		// "2000--" becomes "200001", then "2000-01-01 00:00:00". A value starting with "----" has
		// no year and yields null.
		return normalizeDateString(StringUtils.replace(dateString, "--", "01"));
	}

	/**
	 * <pre>
	 * normalize date string to "aaaa-MM-dd HH:mm:ss" format (for end of period).
	 * allowed input formats are:
	 *     aaaa, aaaa--,
	 *     aaaaMM, aaaa-MM, aaaaMM--,
	 *     aaaaMMdd, aaaaMMdd--,
	 *     aaaaMMddHH, aaaaMMddHH--,
	 *     aaaaMMddHHmm, aaaaMMddHHmm--,
	 *     aaaaMMddHHmmss
	 * </pre>
	 */
	public static final String normalizeEndDateString(String dateString) {
		if (isNull(dateString)) {
			return null;
		}

		// The end is mostly exclusive, the start of the next period: "2000" gives "2001-01-01
		// 00:00:00", "200003" gives "2000-04-01 00:00:00", "20000305" gives "2000-03-06 00:00:00".
		// The "yyyyMMdd--" form instead gives "2000-03-05 23:59:59".
		int idx = dateString.indexOf("--");
		if (idx == 8) { // yyyyMMdd--
			return normalizeEndDateString(dateString.substring(0, 8) + "235959");
		} else if (idx == 10) { // yyyyMMddHH--
			return addToDate(dateString.substring(0, 10), Calendar.HOUR, 1);
		} else if (idx == 12) { // yyyyMMddHHmm--
			return addToDate(dateString.substring(0, 12), Calendar.MINUTE, 1);
		}

		// normalize time part.
		int len = dateString.length();
		if (len == 10) {
			// yyyyMMddHH → yyyyMMddHH0000
			len += 4;
			dateString += "0000";
		}
		if (len == 12) {
			// yyyyMMddHHmm → yyyyMMddHHmm00
			len += 2;
			dateString += "00";
		}

		if (len == 14) {
			return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8) + " "
					+ dateString.substring(8, 10) + ":" + dateString.substring(10, 12) + ":" + dateString.substring(12);
		}

		// yyyy-MM → yyyyMM
		if (len == 7) {
			dateString = dateString.substring(0, 4) + dateString.substring(5);
		}

		// yyyy → yyyy--
		if (len == 4) {
			dateString += "--";
		}

		// yyyyMM → yyyyMM--
		if (dateString.length() == 6) {
			dateString += "--";
		}

		// for all day: yyyyMMdd
		if (dateString.indexOf("--") == -1) {
			return addToDate(dateString, Calendar.DATE, 1);
		}

		// "--" parts stand for the whole year/month
		if (dateString.indexOf("----") == 0) {
			return null;
		} else if (dateString.indexOf("--") == 4) {
			// yyyy--
			return normalizeDateString((Integer.parseInt(dateString.substring(0, 4)) + 1) + "0101");
		} else if (dateString.indexOf("--") == 6) {
			// yyyyMM--
			return addToDate(dateString.substring(0, 6) + "01", Calendar.MONTH, 1);
		}

		// unexpected format
		log.warn("strange end date string format" + dateString);
		return normalizeDateString(dateString);
	}

	private static Calendar __working_calendar = Calendar.getInstance(GMT);

	/**
	 * Parses in GMT, shifts on the shared GMT calendar and formats back in GMT. The lock also
	 * guards __working_calendar. Returns null when the input cannot be normalized or parsed.
	 */
	private static synchronized String addToDate(String date, int unit, int amount) {
		Date _date = parseDateString(normalizeDateString(date));
		if (_date == null) {
			return null;
		}

		__working_calendar.setTime(_date);
		__working_calendar.add(unit, amount);

		DATE_TIME_FORMAT.setTimeZone(GMT);
		return DATE_TIME_FORMAT.format(__working_calendar.getTime());
	}

	public static final String serializeDate() {
		return serializeDate(new Date());
	}

	/**
	 * serialize Date object (GMT).
	 */
	public static final String serializeDate(Date date) {
		return serializeDate(date, GMT);
	}

	/**
	 * serialize Date object (specified timezone).
	 */
	public static final synchronized String serializeDate(Date date, TimeZone tz) {
		if (date == null) {
			return null;
		}

		DATE_TIME_FORMAT.setTimeZone(tz);
		return DATE_TIME_FORMAT.format(date);
	}

	/**
	 * serialize Date object (specified timezone, format).
	 */
	public static final String serializeDate(Date date, TimeZone tz, String format) {
		if (date == null) {
			return null;
		}
		DateFormat formater = new SimpleDateFormat(format);
		formater.setTimeZone(tz);
		return formater.format(date);
	}

	/**
	 * return current year in the specified time zone.
	 */
	public static final int getThisYear(TimeZone tz) {
		return Calendar.getInstance(tz).get(Calendar.YEAR);
	}

	/**
	 * return current month in the specified time zone.
	 */
	public static final int getThisMonth(TimeZone tz) {
		// Calendar months count from 0.
		return Calendar.getInstance(tz).get(Calendar.MONTH) + 1; // start from 0
	}

	/**
	 * return current day of month in the specified time zone.
	 */
	public static final int getThisDay(TimeZone tz) {
		return Calendar.getInstance(tz).get(Calendar.DATE);
	}

	/**
	 * return current hour in the specified time zone.
	 */
	public static final int getThisHour(TimeZone tz) {
		return Calendar.getInstance(tz).get(Calendar.HOUR_OF_DAY); // 0-23
	}

	/**
	 * return current minute in the specified time zone.
	 */
	public static final int getThisMinute(TimeZone tz) {
		return Calendar.getInstance(tz).get(Calendar.MINUTE);
	}

	@Deprecated
	public static boolean sameDate(Date date1, Date date2) {
		return ObjectUtils.equals(date1, date2);
	}

	/**
	 * return subperiods of given period.
	 * <p>
	 * <h4>rule</h4>
	 * <ul>
	 * <li>"2000" --> [2000-01, 2000-02, ..., 2000-12]
	 * <li>"200003" --> [2000-03-01, 2000-03-02, ..., 2000-03-31]
	 * </ul>
	 */
	public static List<String> getSubPeriodStartDateStrings(String period) {
		List<String> r = new ArrayList<>();
		if (period == null) {
			return r;
		}
		if (period.length() == 0) {
			return r;
		}

		String now = normalizeStartDateString(period);
		Calendar nowDate = Calendar.getInstance(DateUtil.GMT);
		Date d = DateUtil.parseDateString(now);
		if (d == null) {
			return r;
		}
		nowDate.setTime(d);

		// A period "2000" (4 chars) yields a prefix length of 7 ("yyyy-MM"). A period "200003"
		// yields 9, bumped to 10 ("yyyy-MM-dd"). Fixed-width prefixes make the string compareTo in
		// the loop follow date order.
		int length = period.length() + 3;
		if (length == 9) {
			length = 10;
		}
		// length 7 (=yyyy-MM, period yyyy) steps by MONTH, others by DATE
		int increment = (length == 7) ? Calendar.MONTH : Calendar.DATE;
		now = now.substring(0, length);
		// The end is exclusive, so "2000" stops before "2001-01" and yields the 12 entries
		// "2000-01" to "2000-12".
		String end = normalizeEndDateString(period).substring(0, length);
		while (now.compareTo(end) < 0) {
			r.add(now);
			nowDate.add(increment, 1);
			now = serializeDate(nowDate.getTime()).substring(0, length);
		}
		return r;
	}

	/**
	 * return subperiods of given period.
	 * 
	 * @see #getSubPeriodStartDateStrings(String)
	 */
	public static List<Date> getSubPeriodStartDates(String period) {
		List<String> r = getSubPeriodStartDateStrings(period);
		List<Date> result = new ArrayList<>(r.size());
		for (String element : r) {
			// Prefixes such as "2000-03" are completed to "2000-03-01 00:00:00" before being
			// parsed in GMT.
			result.add(parseDateString(normalizeDateString(element)));
		}
		return result;
	}

	// functions for older Hibiki compatibility

	/**
	 * return integer of current date (yyyyMMdd).
	 * <p>
	 * Always treat in request timezone (use SessionValidator.getRequestTimezone()).
	 */
	public static Integer getTodayInteger() {
		return toInteger(new java.util.Date(), SessionValidator.getRequestTimeZone());
	}

	/**
	 * convert to integer from date object.
	 * <p>
	 * Always treat in request timezone (use SessionValidator.getRequestTimezone()).
	 */
	public static Integer toInteger(java.util.Date date) {
		return toInteger(date, SessionValidator.getRequestTimeZone());
	}

	public static Integer toInteger(java.util.Date date, TimeZone timezone) {
		if (date == null) {
			return null;
		}
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		df.setTimeZone(timezone);
		// The value is formatted in the given zone, so 2000-03-05 gives 20000305.
		return new Integer(df.format(date));
	}

	/**
	 * Operates date objects.
	 * 
	 * @param date original date
	 * @param days days to be added
	 * @return new Date object after operation
	 */
	public static java.util.Date addDate(java.util.Date date, int days) {
		if (date == null) {
			return null;
		}
		long millsecs = date.getTime();
		// The long literal keeps the product from overflowing int, since 30 days is 2,592,000,000
		// ms. A fixed 86,400,000 ms per day ignores DST shifts in wall-clock time.
		return new java.util.Date(millsecs + (days * 86400000L));
	}

	/**
	 * Determines, if two date strings have the same date and time parts.
	 * 
	 * @param dateStr1
	 * @param dateStr2
	 * @return true if all year, month, day, hour, minute and second parts are equal
	 */
	public static boolean isSameDateString(String dateStr1, String dateStr2) {
		String[] dateTimeArray1 = parseDateStringAsArray(dateStr1);
		String[] dateTimeArray2 = parseDateStringAsArray(dateStr2);

		return ArrayUtils.isEquals(dateTimeArray1, dateTimeArray2);
	}

	/**
	 * Parses and formats date string.
	 * 
	 * @param dateStr date string to format
	 * @return array with year, month, day, hour, minute, second parts
	 */
	private static String[] parseDateStringAsArray(String dateStr) {
		String[] array = new String[6];
		String[] strArr = StringUtils.split(StringUtils.stripToNull(dateStr), ' ');
		if (strArr != null) {
			if (strArr.length == 1) {
				// check, if it is date or time only part
				boolean hasDateField;
				// A lone token is a date if it has '-' or '/', a time if it has ':'. Otherwise it
				// is a year when longer than 2 chars and an hour when not.
				if (strArr[0].indexOf('-') >= 0 || strArr[0].indexOf('/') >= 0)
					hasDateField = true;
				else if (strArr[0].indexOf(':') >= 0)
					hasDateField = false;
				else if (strArr[0].length() > 2)
					hasDateField = true;
				else
					hasDateField = false;

				if (hasDateField)
					parseDateStringIntoArray(strArr[0], array);
				else
					parseTimeStringIntoArray(strArr[0], array);
			}
			if (strArr.length > 1) {
				parseDateStringIntoArray(strArr[0], array);
				parseTimeStringIntoArray(strArr[1], array);
			}
		}
		return array;
	}

	private static void parseDateStringIntoArray(String string, String[] array) {
		// A limit of 3 keeps any extra separators inside the last part.
		String[] strArr = StringUtils.split(string, "/-", 3);
		if (strArr != null) {
			array[0] = StringUtil.trimPaddingZero(strArr[0]);
			if (strArr.length > 1)
				array[1] = StringUtil.trimPaddingZero(strArr[1]);
			if (strArr.length > 2)
				array[2] = StringUtil.trimPaddingZero(strArr[2]);
		}
	}

	private static void parseTimeStringIntoArray(String string, String[] array) {
		String[] strArr = StringUtils.split(string, ":", 3);
		if (strArr != null) {
			array[3] = StringUtil.trimPaddingZero(strArr[0]);
			if (strArr.length > 1)
				array[4] = StringUtil.trimPaddingZero(strArr[1]);
			if (strArr.length > 2)
				array[5] = StringUtil.trimPaddingZero(strArr[2]);
		}
	}

	/**
	 * Set default values for start date: first month, if month wasn't provided. First day, if day wasn't provided.
	 * 
	 * @param startDate
	 */
	public static void complementStartDate(String[] startDate) {
		int fromYear = parseAsPositiveInt(startDate[0]);
		int fromMonth = parseAsPositiveInt(startDate[1]);
		int fromDayOfMonth = parseAsPositiveInt(startDate[2]);

		// Only applies when the year parses above 1. Zero, negative or non-numeric parts count as
		// missing: {"2000",null,null} gives {"2000","01","01"}.
		if (fromYear > 1) {
			if (fromMonth < 1)
				startDate[1] = "01";
			if (fromDayOfMonth < 1)
				startDate[2] = "01";
		}
	}

	/**
	 * Set default values for end date: last month, if month wasn't provided. Last day of month, if day wasn't provided.
	 * 
	 * @param endDate
	 */
	public static void complementEndDate(String[] endDate) {
		int toYear = parseAsPositiveInt(endDate[0]);
		int toMonth = parseAsPositiveInt(endDate[1]);
		int toDayOfMonth = parseAsPositiveInt(endDate[2]);

		if (toYear > 1) {
			if (toMonth < 1)
				endDate[1] = "12";
			if (toDayOfMonth < 1) {
				toMonth = parseAsPositiveInt(endDate[1]); // adjust value, if month was complemented
				// set last day of month
				Calendar cal = new GregorianCalendar();
				cal.setTimeZone(SessionValidator.getRequestTimeZone());
				cal.set(Calendar.YEAR, toYear);
				cal.set(Calendar.MONTH, toMonth - 1);
				// Starting from day 1 means the month step moves exactly one month, and minus one
				// day then lands on the last day. For example 2000-02 gives "29". The day is taken
				// in the request time zone.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.add(Calendar.MONTH, +1);
				cal.add(Calendar.DAY_OF_MONTH, -1);
				endDate[2] = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			}
		}
	}

	private static int parseAsPositiveInt(String s) {
		if (s != null) {
			try {
				int result = Integer.parseInt(s);
				if (result > 0)
					return result;
			} catch (NumberFormatException e) {
				// not a number; treated as missing
			}
		}
		// -1 stands for null, non-numeric, zero or negative input.
		return -1;
	}

	public static String getCustomTimeZoneId(TimeZone timeZone) {

		if (timeZone == null) {
			timeZone = Application.getHibikiApplication().getSystemTimeZone();
		}

		// The raw offset ignores DST. +9h is 32,400,000 ms = 540 min, giving "GMT+0900". -210 min
		// gives "GMT-0330".
		int rawOffset = timeZone.getRawOffset();
		// milisecond to minute
		rawOffset = rawOffset / 1000 / 60;
		return String.format("GMT%s%02d%02d", rawOffset >= 0 ? "+" : "-", Math.abs(rawOffset) / 60, Math.abs(rawOffset) % 60);
	}

	/**
	 * parse "yyyy-MM-dd" string
	 */
	public static LocalDate parseLocalDate(String date) {
		// Only ISO "yyyy-MM-dd" is accepted. Other text throws DateTimeParseException.
		return StringUtils.isEmpty(date) ? null : LocalDate.parse(date);
	}

	/**
	 * serialize LocalDate object
	 */
	public static final String serializeLocalDate(LocalDate date) {
		return date == null ? null : date.toString();
	}
}
