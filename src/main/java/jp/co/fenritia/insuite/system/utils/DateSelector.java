/*
 * Holds a date picked through separate year, month, day, hour, minute and second inputs. It keeps
 * both the single parts and a Calendar and Date built from them, plus a flag saying whether the
 * parts formed a real date. parseHttpParameters reads the parts from request parameters and fills
 * in missing ones when padding is on. It then hands them to the int-based setSelectedDate, which
 * builds the calendar through getCalendar and judges validity by comparing each given part with
 * what the lenient calendar produced. Part getters return -1 for an unset part, and begin and end
 * dates bound the year list that getYearChoices offers.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

/**
 * 日付指定に必要な機能をコンパクトにまとめたJavaBeans
 */
public class DateSelector implements Cloneable, Serializable {

	private static final long serialVersionUID = 3202563780028196636L;

	private Date selectedDate = null;

	/**
	 * Calendar form of selectedDate; the year, month and day getters fall back to it when their
	 * own field is null.
	 */
	private Calendar selectedCalendar = null;

	private Date beginDate = null;

	private Calendar beginCalendar = null;

	private Date endDate = null;

	private Calendar endCalendar = null;

	/**
	 * Fixed when the instance is built, so getYearChoices centres its default span on construction
	 * time, and a clone gets its own construction time.
	 */
	private final Calendar nowCalendar = new GregorianCalendar();

	/**
	 * Parts as given or as normalised from the calendar; null means unset. selectedMonth is
	 * 1-based (1 = January), unlike Calendar.MONTH.
	 */
	private Integer selectedYear = null;

	private Integer selectedMonth = null;

	private Integer selectedDay = null;

	private Integer selectedHour = null;

	private Integer selectedMinute = null;

	private Integer selectedSecond = null;

	/**
	 * False when the last setSelectedDate call, or the checks in parseHttpParameters, found the
	 * parts incomplete or not forming a real date; in padding mode the calendar and date may still
	 * hold a value.
	 */
	private boolean valid = true;

	/**
	 * インスタンスをcloneします。
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a fresh instance instead of calling super.clone, so yearChoices is not carried
		// over and is recomputed on the copy; Date and Calendar fields are copied, Integer parts
		// are shared as they are immutable.
		DateSelector obj = new DateSelector();
		obj.selectedDate = (Date) (selectedDate != null ? selectedDate.clone() : null);
		obj.selectedCalendar = (Calendar) (selectedCalendar != null ? selectedCalendar.clone() : null);
		obj.beginDate = (Date) (beginDate != null ? beginDate.clone() : null);
		obj.beginCalendar = (Calendar) (beginCalendar != null ? beginCalendar.clone() : null);
		obj.endDate = (Date) (endDate != null ? endDate.clone() : null);
		obj.endCalendar = (Calendar) (endCalendar != null ? endCalendar.clone() : null);
		obj.selectedYear = this.selectedYear;
		obj.selectedMonth = this.selectedMonth;
		obj.selectedDay = this.selectedDay;
		obj.selectedHour = this.selectedHour;
		obj.selectedMinute = this.selectedMinute;
		obj.selectedSecond = this.selectedSecond;
		obj.valid = this.valid;
		return obj;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * スケジュール開始日時(不要なら省略可)。
	 */
	public Date getBeginDate() {
		return beginDate;
	}

	/**
	 * A null argument is ignored, so an earlier begin date stays. The calendar uses the JVM
	 * default time zone, not the session's.
	 */
	public void setBeginDate(java.util.Date beginDate) {
		if (beginDate != null) {
			this.beginDate = beginDate;
			this.beginCalendar = new GregorianCalendar();
			this.beginCalendar.setTime(beginDate);
		}
	}

	/**
	 * スケジュール終了日時(不要なら省略可)。
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * As with setBeginDate, null keeps the previous end date.
	 */
	public void setEndDate(java.util.Date endDate) {
		if (endDate != null) {
			this.endDate = endDate;
			this.endCalendar = new GregorianCalendar();
			this.endCalendar.setTime(endDate);
		}
	}

	/**
	 * Upper limit for a selected year to widen the span in getYearChoices.
	 */
	private static final int MAX_SELECTABLE_YEAR = 9999;

	private List<Integer> yearChoices = null;

	/**
	 * Once called, getYearChoices returns this list as is, ignoring begin, end and selected dates;
	 * an end below begin gives an empty list.
	 */
	public void setYearRange(int begin, int end) {
		yearChoices = new ArrayList<Integer>();
		for (int year = begin; year <= end; year++) {
			yearChoices.add(year);
		}
	}

	public List<Integer> getYearChoices() {
		if (yearChoices != null)
			return yearChoices;

		int beginYear = 0;
		int endYear = 0;
		if (beginCalendar != null) {
			beginYear = beginCalendar.get(Calendar.YEAR);
		} else {
			// Before October the default span runs from two years back to three ahead; from
			// October it shifts one year later, one back to four ahead, six years either way. With
			// current year N in March this gives N-2 to N+3.
			if (nowCalendar.get(Calendar.MONTH) < Calendar.OCTOBER) {
				beginYear = nowCalendar.get(Calendar.YEAR) - 2;
			} else {
				beginYear = nowCalendar.get(Calendar.YEAR) - 1;
			}
		}
		if (endCalendar != null) {
			endYear = endCalendar.get(Calendar.YEAR);
		} else {
			if (nowCalendar.get(Calendar.MONTH) < Calendar.OCTOBER) {
				endYear = nowCalendar.get(Calendar.YEAR) + 3;
			} else {
				endYear = nowCalendar.get(Calendar.YEAR) + 4;
			}
		}
		// 選択されている年が上の範囲にない場合は範囲を拡大する
		if ((selectedYear != null) && (selectedYear > 0) && (selectedYear <= MAX_SELECTABLE_YEAR)) {
			// With default span N-2 to N+3 and selected year N-10 the list becomes N-10 to N+3;
			// years outside 1 to 9999 never widen it.
			if (selectedYear < beginYear)
				beginYear = selectedYear;
			if (selectedYear > endYear)
				endYear = selectedYear;
		}
		ArrayList<Integer> years = new ArrayList<Integer>(endYear - beginYear + 1);
		for (int i = beginYear; i <= endYear; i++) {
			years.add(i);
		}
		return years;
	}

	/**
	 * 選択日付の年。
	 */
	public int getSelectedYear() {
		// A stored part wins over the calendar; -1 only when both are unset.
		if (selectedYear != null) {
			return selectedYear.intValue();
		} else {
			if (selectedCalendar != null) {
				return selectedCalendar.get(Calendar.YEAR);
			} else {
				return -1;
			}
		}
	}

	/**
	 * 選択日付の月。
	 */
	public int getSelectedMonth() {
		if (selectedMonth != null) {
			return selectedMonth.intValue();
		} else {
			if (selectedCalendar != null) {
				// Calendar.MONTH is 0-based, so 1 is added to match the 1-based selectedMonth.
				return selectedCalendar.get(Calendar.MONTH) + 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * 選択日付の日。
	 */
	public int getSelectedDayOfMonth() {
		if (selectedDay != null) {
			return selectedDay.intValue();
		} else {
			if (selectedCalendar != null) {
				return selectedCalendar.get(Calendar.DAY_OF_MONTH);
			} else {
				return -1;
			}
		}
	}

	/**
	 * 選択日付の時。
	 */
	public int getSelectedHour() {
		// Time parts have no calendar fallback; -1 whenever the field is null.
		if (selectedHour != null) {
			return selectedHour.intValue();
		}
		return -1;
	}

	/**
	 * 選択日付の分。
	 */
	public int getSelectedMinute() {
		if (selectedMinute != null) {
			return selectedMinute.intValue();
		}
		return -1;
	}

	/**
	 * 選択日付の秒。
	 */
	public int getSelectedSeconds() {
		if (selectedSecond != null) {
			return selectedSecond.intValue();
		}
		return -1;
	}

	/**
	 * 初期選択日付(AppointmentやSchedule表示の基点となる日付)。setSelectedDateを使うと自動的にCalendarも設定されます。
	 */
	public Date getSelectedDate() {
		return selectedDate;
	}

	/**
	 * 選択日付を設定。引数がnullなら年月日時分が-1が設定されます。
	 */
	public void setSelectedDate(java.util.Date selected) {
		// 選択日設定
		this.selectedDate = null;
		this.selectedCalendar = null;
		if (selected != null) {
			// A date that serializes to one of the three listed values leaves the calendar null,
			// so every part below becomes null and the selection reads as unset while valid stays
			// true.
			String strDate = DateUtil.serializeDate(selected);
			if (!strDate.equals("9999-12-31 00:00:00") && !strDate.equals("0002-01-01 00:00:00")
					&& !strDate.equals("1970-01-01 00:00:00")) {
				this.selectedDate = selected;
				this.selectedCalendar = new GregorianCalendar();
				// The calendar uses the request's time zone, so the parts read below are in that
				// zone rather than the JVM default.
				this.selectedCalendar.setTimeZone(SessionValidator.getRequestTimeZone());
				this.selectedCalendar.setTime(selected);
			}
			this.selectedYear = (this.selectedCalendar != null) ? this.selectedCalendar.get(Calendar.YEAR) : null;
			this.selectedMonth = (this.selectedCalendar != null) ? this.selectedCalendar.get(Calendar.MONTH) + 1 : null;
			this.selectedDay = (this.selectedCalendar != null) ? this.selectedCalendar.get(Calendar.DAY_OF_MONTH)
					: null;
			this.selectedHour = (this.selectedCalendar != null) ? this.selectedCalendar.get(Calendar.HOUR_OF_DAY) : null;
			this.selectedMinute = (this.selectedCalendar != null) ? this.selectedCalendar.get(Calendar.MINUTE) : null;
			this.selectedSecond = (this.selectedCalendar != null) ? this.selectedCalendar.get(Calendar.SECOND) : null;
			this.valid = true;
		} else {
			this.selectedDate = null;
			this.selectedCalendar = null;
			this.selectedYear = null;
			this.selectedMonth = null;
			this.selectedDay = null;
			this.selectedHour = null;
			this.selectedMinute = null;
			this.selectedSecond = null;
			this.valid = true;
		}
	}

	/**
	 * Shorthand with padding on.
	 */
	public void setSelectedDate(TimeZone tz, int year, int month, int day, int hour, int minute, int second) {
		setSelectedDate(tz, year, month, day, hour, minute, second, true);
	}

	/**
	 * 選択日付を設定。引数が-1なら年月日時分に未設定を意味します。
	 */
	public void setSelectedDate(TimeZone tz, int year, int month, int day, int hour, int minute, int second,
			boolean padding) {
		// Negative arguments become null parts; in padding mode a valid result overwrites them
		// below.
		this.selectedYear = (year >= 0) ? new Integer(year) : null;
		this.selectedMonth = (month >= 0) ? new Integer(month) : null;
		this.selectedDay = (day >= 0) ? new Integer(day) : null;
		this.selectedHour = (hour >= 0) ? new Integer(hour) : null;
		this.selectedMinute = (minute >= 0) ? new Integer(minute) : null;
		this.selectedSecond = (second >= 0) ? new Integer(second) : null;

		if (padding) {
			// getCalendar fills missing or out-of-range parts with year 1, January, day 1 and zero
			// time. The lenient Calendar rolls over an overflowing day, so month 2 with day 30
			// lands in March.
			final Calendar cal = getCalendar(year, month, day, hour, minute, second, tz);
			this.selectedCalendar = cal;
			this.selectedDate = cal.getTime();

			// Seconds do not count here: with the other five parts at -1 the selection is invalid
			// even though calendar and date hold the filled-in defaults.
			if ((year == -1) && (month == -1) && (day == -1) && (hour == -1) && (minute == -1)) {
				this.valid = false;
			} else if (((year > 0) && (cal.get(Calendar.YEAR) != year)) || ((month >= 0) && (cal.get(Calendar.MONTH) + 1 != month))
					|| ((day > 0) && (cal.get(Calendar.DAY_OF_MONTH) != day))
					|| ((hour >= 0) && (cal.get(Calendar.HOUR_OF_DAY) != hour))
					|| ((minute >= 0) && (cal.get(Calendar.MINUTE) != minute))
					|| ((second >= 0) && (cal.get(Calendar.SECOND) != second))) {
				// A given part that reads back differently means rollover or an out-of-range
				// value: month 2 day 30 reads back as month 3, and month 0 reads back as 1. The
				// raw parts stay as given.
				this.valid = false;
			} else {
				this.valid = true;
				// Year, month and day are always taken from the calendar, so a time-only input
				// ends with year 1, January, day 1; time parts stay null if not given.
				this.selectedYear = new Integer(cal.get(Calendar.YEAR));
				this.selectedMonth = new Integer(cal.get(Calendar.MONTH) + 1);
				this.selectedDay = new Integer(cal.get(Calendar.DATE));
				this.selectedHour = (hour >= 0) ? new Integer(cal.get(Calendar.HOUR_OF_DAY)) : null;
				this.selectedMinute = (minute >= 0) ? new Integer(cal.get(Calendar.MINUTE)) : null;
				this.selectedSecond = (second >= 0) ? new Integer(cal.get(Calendar.SECOND)) : null;
			}
		} else {
			// Without padding the calendar is built only to test the parts and is stored only when
			// they pass.
			final Calendar cal = getCalendar(year, month, day, hour, minute, second, tz);

			if ((year == -1) && (month == -1) && (day == -1) && (hour == -1) && (minute == -1)) {
				this.valid = true;
				this.selectedCalendar = null;
				this.selectedDate = null;
			} else {
				// A time with a partial date is rejected; a time on its own, or with a full date,
				// passes this step.
				if ((hour != -1) || (minute != -1)) {
					// 時分が設定されている
					if ((year == -1) && (month == -1) && (day == -1)) {
						// 年月日は未設定→OK
						this.valid = true;
					} else if ((year != -1) && (month != -1) && (day != -1)) {
						// 3つとも設定→OK
						this.valid = true;
					} else {
						// その他→Error
						this.valid = false;
					}
				} else {
					// 時分が設定されていない
					if ((year != -1) && (month != -1) && (day != -1)) {
						// 年月日だけが設定
						if (((year > 0) && (cal.get(Calendar.YEAR) != year))
								|| ((month >= 0) && (cal.get(Calendar.MONTH) + 1 != month))
								|| ((day > 0) && (cal.get(Calendar.DAY_OF_MONTH) != day))) {
							this.valid = false;
						} else {
							this.valid = true;
							// Only in the date-only case are the parts normalised from the
							// calendar; with a time given they stay as passed.
							this.selectedYear = cal.get(Calendar.YEAR);
							this.selectedMonth = cal.get(Calendar.MONTH) + 1;
							this.selectedDay = cal.get(Calendar.DAY_OF_MONTH);
						}
					} else {
						// 年月日が未設定→Error
						this.valid = false;
					}
				}
				if (valid) {
					this.selectedCalendar = cal;
					this.selectedDate = cal.getTime();
					// This repeats the date check so that rollover is also caught when a time was
					// given alongside year, month and day, and checks the hour and minute as well.
					if (((year > 0) && (cal.get(Calendar.YEAR) != year))
							|| ((month >= 0) && (cal.get(Calendar.MONTH) + 1 != month))
							|| ((day > 0) && (cal.get(Calendar.DAY_OF_MONTH) != day))
							|| ((hour >= 0) && (cal.get(Calendar.HOUR_OF_DAY) != hour))
							|| ((minute >= 0) && (cal.get(Calendar.MINUTE) != minute))) {
						this.valid = false;
					}
				} else {
					// An invalid result clears calendar and date but keeps the raw parts, so the
					// getters still return what was entered.
					this.selectedCalendar = null;
					this.selectedDate = null;
				}
			}
		}
	}

	/**
	 * Returns a calendar in tz, or the default zone when tz is null, with every field set and
	 * milliseconds zeroed so nothing of the current time survives. Day 31 is accepted for any
	 * month, leaving rollover for callers to detect.
	 */
	private static Calendar getCalendar(int year, int month, int day, int hour, int minute, int second, TimeZone tz) {
		final Calendar cal = Calendar.getInstance();

		if (tz != null) {
			cal.setTimeZone(tz);
		}

		if (year > 0) {
			cal.set(Calendar.YEAR, year);
		} else {
			cal.set(Calendar.YEAR, 1);
		}

		if ((month >= 1) && (month <= 12)) {
			cal.set(Calendar.MONTH, month - 1);
		} else {
			cal.set(Calendar.MONTH, 0);
		}

		if ((day >= 1) && (day <= 31)) {
			cal.set(Calendar.DAY_OF_MONTH, day);
		} else {
			cal.set(Calendar.DAY_OF_MONTH, 1);
		}

		if ((hour >= 0) && (hour <= 23)) {
			cal.set(Calendar.HOUR_OF_DAY, hour);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 0);
		}

		if ((minute >= 0) && (minute <= 59)) {
			cal.set(Calendar.MINUTE, minute);
		} else {
			cal.set(Calendar.MINUTE, 0);
		}

		if ((second >= 0) && (second <= 59)) {
			cal.set(Calendar.SECOND, second);
		} else {
			cal.set(Calendar.SECOND, 0);
		}
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public DateSelector() {
		// Starts with every part unset and valid true.
		setSelectedDate((Date) null);
	}

	public DateSelector(Date selectedDate) {
		setSelectedDate(selectedDate);
	}

	public static DateSelector parseHttpParameters(HttpServletRequest request, String selectorName, int beginOrEnd) {
		return parseHttpParameters(request, selectorName, beginOrEnd, true);
	}

	public static DateSelector parseHttpParameters(HttpServletRequest request, String selectorName, int beginOrEnd,
			boolean padding) {
		Session session = SessionValidator.getRequestSession();
		TimeZone tz = session != null ? session.getTimeZone() : Application.getHibikiApplication().getSystemTimeZone();

		DateSelector dateSelector = null;
		// Parameter names are the selector name plus _Y, _M, _D, _h, _m and _s; with a null
		// request all parts are absent.
		String strYear = request != null ? request.getParameter(selectorName + "_Y") : null;
		String strMonth = request != null ? request.getParameter(selectorName + "_M") : null;
		String strDay = request != null ? request.getParameter(selectorName + "_D") : null;
		String strHour = request != null ? request.getParameter(selectorName + "_h") : null;
		String strMin = request != null ? request.getParameter(selectorName + "_m") : null;
		String strSec = request != null ? request.getParameter(selectorName + "_s") : null;

		// Absent parameters become -1; a present but empty or non-numeric value makes
		// Integer.parseInt throw NumberFormatException to the caller.
		int year = (strYear != null) ? Integer.parseInt(strYear) : -1;
		int month = (strMonth != null) ? Integer.parseInt(strMonth) : -1;
		int day = (strDay != null) ? Integer.parseInt(strDay) : -1;

		int hour = (strHour != null) ? Integer.parseInt(strHour) : -1;
		int min = (strMin != null) ? Integer.parseInt(strMin) : -1;
		int sec = (strSec != null) ? Integer.parseInt(strSec) : -1;

		if (year >= 0) {
			if (padding) {
				if (month == -1) {
					day = -1;
					// beginOrEnd 0 pads toward the start of the year, any other value toward its
					// end; a given day is dropped when month is missing.
					if (beginOrEnd == 0) {
						month = 1;
					} else {
						month = 12;
					}
				}
			}
			if (padding) {
				if (day == -1) {
					if (beginOrEnd == 0) {
						day = 1;
					} else {
						// For an end bound the missing day becomes the first day of the following
						// month at midnight: year Y with no month pads to month 12, which yields
						// year Y+1, month 1, day 1.
						Calendar cal = getCalendar(year, month, 1, 0, 0, 0, tz);
						cal.add(Calendar.MONTH, 1);
						year = cal.get(Calendar.YEAR);
						month = cal.get(Calendar.MONTH) + 1;
						day = cal.get(Calendar.DATE);
					}
				}
			}
		}

		// Applies with or without padding, so an hour alone reads as that hour with zero minutes
		// and seconds.
		if (hour >= 0) {
			if (min == -1) {
				min = 0;
			}
			if (sec == -1) {
				sec = 0;
			}
		}

		dateSelector = new DateSelector();
		if (!padding) {
			// A date without time needs all of year, month and day, and a time without date needs
			// hour and minute. Since a given hour has already filled minute, the second rule
			// mainly rejects a minute without an hour.
			if ((year != -1) || (month != -1) || (day != -1) || (hour != -1) || (min != -1) || (sec != -1)) {
				if ((hour == -1) && (min == -1) && (sec == -1)) {
					if ((year == -1) || (month == -1) || (day == -1)) {
						dateSelector.valid = false;
					}
				} else {
					if ((year == -1) && (month == -1) && (day == -1)) {
						if ((hour == -1) || (min == -1)) {
							dateSelector.valid = false;
						}
					}
				}
			}
			// setSelectedDate recomputes valid, so the pre-check result is saved and reapplied,
			// letting either failure mark the selector invalid.
			boolean parsedValid = dateSelector.valid;
			dateSelector.setSelectedDate(tz, year, month, day, hour, min, sec, padding);
			if (!parsedValid) {
				dateSelector.valid = false;
			}
		} else {
			// With padding, input lacking both year and hour leaves the default unset, valid
			// selector, so a month or day without a year is ignored.
			if ((year >= 0) || (hour >= 0)) {
				dateSelector.setSelectedDate(tz, year, month, day, hour, min, sec);
			}
		}
		return dateSelector;
	}

}
