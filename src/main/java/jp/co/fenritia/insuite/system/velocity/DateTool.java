package jp.co.fenritia.insuite.system.velocity;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * DateTool.
 * 
 * 
 */
public class DateTool extends org.apache.velocity.tools.generic.DateTool {

	/**
	 * 日付をフォーマットします.
	 * 
	 * 無限過去、無限未来の日付の場合はnullを返します.
	 * 
	 * @param format
	 *            フォーマット文字列
	 * @param obj
	 *            日付(Date)オブジェクト
	 * @param locale
	 *            ロケール
	 * @param timezone
	 *            タイムゾーン
	 * @return フォーマット済み日付文字列
	 */
	@Override
	public String format(String format, Object obj, Locale locale, TimeZone timezone) {
		// A Date or Calendar obj is checked against the range. Dates outside the
		// INFINITE_PAST_DATE..INFINITE_FUTURE_DATE range format as null.
		if (obj instanceof Date || obj instanceof Calendar) {
			Date date = (obj instanceof Calendar) ? ((Calendar) obj).getTime() : (Date) obj;
			if (date.before(DateUtil.INFINITE_PAST_DATE) || date.after(DateUtil.INFINITE_FUTURE_DATE)) {
				return null;
			}
		}

		try {
			return super.format(format, obj, locale, timezone);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String serializeDate(Date date) {
		return DateUtil.serializeDate(date);
	}

	/**
	 * Returns -1 for null. Otherwise Calendar values 1 (Sunday) to 7 (Saturday) in the given zone.
	 */
	public int getDayOfWeek(Date date, TimeZone timezone) {
		if (date == null) {
			return -1;
		}
		Calendar cal = Calendar.getInstance(timezone);
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

}
