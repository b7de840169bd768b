/*
 * Answers holiday and working-day questions for the company calendar from rule rows in the
 * is_calendar table. The inner Cache builds an array for each year on first request. The array is
 * indexed by day of year minus one: a null slot is an ordinary working day, and a DayInfo marks a
 * holiday, moved holiday or weekend. Lookups, range queries and both date-shift walks read these
 * arrays through cache.get, which also carries a Sunday substitute that ran off the end of the
 * previous year into the first working day of the requested year. Rules are read from the database
 * once and reused until reload clears the rules and both maps.
 */
package jp.co.fenritia.insuite.common.calendar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InsuiteHolidays implements Holidays {
    
    private static Log log = LogFactory.getLog(InsuiteHolidays.class);

    /**
     * Date pattern of the dstart and dend columns, read by yyyymmddToDate.
     */
    public static final String YYYYMMDD = "yyyy/MM/dd";

    /**
     * Value of the type column for a rule that marks weekdays as weekend for every week of its
     * years; applied by the last pass of load.
     */
    private static final int TYPE_WEEKEND = 1;

    /**
     * Value of the type column for a rule that yields one holiday date per year, parsed by
     * parseHolidayRule.
     */
    private static final int TYPE_HOLIDAY = 2;

    /**
     * Year arrays and rules belong to this instance, so every new InsuiteHolidays starts empty and
     * loads again.
     */
    private final Cache cache = new Cache();

    /**
     * Returns null for null or empty text and for text that does not parse, so unreadable rule
     * dates become null. SimpleDateFormat is lenient by default, so an out-of-range day such as
     * 2023/02/30 parses as 2023/03/02 instead of failing. A new formatter per call keeps the
     * non-thread-safe SimpleDateFormat out of shared state.
     */
    private Date yyyymmddToDate(String dateString) {
        if (dateString == null || dateString.length() == 0) {
            return null;
        }
        Date retDate = null;
        try {
            DateFormat df = new SimpleDateFormat(YYYYMMDD);
            retDate = df.parse(dateString);
        } catch (Exception e) {
            // 正常にパースされなかった場合はNULLを返します。
        }
        return retDate;
    }

    /**
     * Looks up the label given to every substitute and bridging holiday, using the system locale
     * rather than any caller's locale; the lookup is repeated on each call.
     */
    private static String getMovedHolidayName() {
        HibikiMessageTool resources = new HibikiMessageTool();
        Locale locale = Application.getHibikiApplication().getSystemLocale();
        return resources.get(locale, "calendar.movedHoliday");
    }

    @Override
    public boolean isRestDay(Date date, TimeZone tz, Locale locale) throws SQLException {
        return isRestDay(getDayInfo(date, tz, locale));
    }

    @Override
    public boolean isRestDay(Calendar cal) throws SQLException {
        return isRestDay(getDayInfo(cal));
    }

    /**
     * A null DayInfo is a slot with no entry in the year array, an ordinary working day, so it
     * counts as not a rest day.
     */
    public boolean isRestDay(DayInfo dayInfo) throws SQLException {
        if (dayInfo != null) {
            return dayInfo.isRestday();
        }
        return false;
    }

    @Override
    public DayInfo[] getDayInfoArray(Date start, Date end, TimeZone tz, Locale locale)
            throws SQLException {
        Calendar startCal = CalendarUtil.getInstance(start, tz, locale);
        Calendar endCal = CalendarUtil.getInstance(end, tz, locale);
        return getDayInfoArray(startCal, endCal);
    }

    @Override
    public DayInfo[] getDayInfoArray(Calendar startCal, Calendar endCal) throws SQLException {
        // Stays null until the first slice is appended; ArrayUtils.addAll with a null first array
        // returns a copy of the second, so the result is a DayInfo[], and it is still null when
        // the start year is after the end year.
        DayInfo[] dayInfoArray = null;
        int startYear = startCal.get(Calendar.YEAR);
        int endYear = endCal.get(Calendar.YEAR);
        for (int year = startYear; year <= endYear; year++) {
            DayInfo[] infoOfYear = cache.get(year);
            // Slices are half-open: the first year starts at the start day's index and the last
            // year ends one past the end day's index, so both end days are included. For
            // 2023-12-30 to 2024-01-02 this takes indexes 363 and 364 of 2023 and 0 and 1 of 2024,
            // four entries.
            int startDayIndex = (year == startYear) ? startCal.get(Calendar.DAY_OF_YEAR) - 1 : 0;
            // Other years end at the year's day count, which leaves out the spare slots that load
            // appends after December 31.
            int endDayIndex = (year == endYear) ? endCal.get(Calendar.DAY_OF_YEAR)
                    : cache.getNumOfDayInYear(year);
            DayInfo[] dayInfoSegment = (DayInfo[]) ArrayUtils.subarray(infoOfYear, startDayIndex,
                    endDayIndex);
            // Working days stay null inside the result, so callers must check each element.
            dayInfoArray = (DayInfo[]) ArrayUtils.addAll(dayInfoArray, dayInfoSegment);
        }
        return dayInfoArray;
    }

    @Override
    public DayInfo getDayInfo(Date date, TimeZone tz, Locale locale) throws SQLException {
        return getDayInfo(CalendarUtil.getInstance(date, tz, locale));
    }

    @Override
    public DayInfo getDayInfo(Calendar cal) throws SQLException {
        // February 1 is day 32 and reads index 31; a null result means a working day.
        int year = cal.get(Calendar.YEAR);
        int dayNumOfYear = cal.get(Calendar.DAY_OF_YEAR);
        DayInfo[] dayInfoOfYear = cache.get(year);
        if (dayInfoOfYear != null) {
            return dayInfoOfYear[dayNumOfYear - 1];
        }
        return null;
    }
    
    @Override
    public Date shiftDateExcludingRestdays(Date date, int numOfNetDays, TimeZone tz, Locale locale)
    throws SQLException {
        Calendar cal = CalendarUtil.getInstance(date, tz, locale);
        return shiftDate(cal, numOfNetDays);
    }

    @Override
    public Date shiftDateExcludingRestdays(Calendar cal, int numOfNetDays) throws SQLException {
        // shiftDate moves the Calendar it is given, so the caller's instance goes through
        // CalendarUtil.clone first.
        return shiftDate(CalendarUtil.clone(cal), numOfNetDays);
    }

    /**
     * Counts real calendar days until numOfNetDays non-rest days have been passed, then hands the
     * original date and that count to DateUtil.addDate. Positive values walk forward from the day
     * after, negative values walk backward from the day before, and zero yields the first non-rest
     * day on or after the date. Example: from a Friday with Saturday and Sunday as weekend and
     * Monday a working day, 1 counts Saturday, Sunday and Monday, numOfRealDays 3, giving Monday.
     */
    private Date shiftDate(Calendar cal, int numOfNetDays) throws SQLException {
        // The start instant is kept because cal is moved during the walk; only the day count is
        // applied to it at the end.
        Date date = cal.getTime();
        // calender年Filed指定
        int firstYear = cal.get(java.util.Calendar.YEAR);
        // 実日数
        int numOfRealDays = 0;
        // 稼働日数インデックス値
        int indexOfNetDays = 0;
        // Walks one day at a time through isRestDay, and Calendar itself crosses year ends; a date
        // already on a working day gives a count of 0.
        if (numOfNetDays == 0) {
            while (isRestDay(cal)) {
                numOfRealDays++;
                cal.add(java.util.Calendar.DAY_OF_YEAR, 1);
            }
        } else if (numOfNetDays > 0) {
            while (indexOfNetDays < numOfNetDays) {
                int year = cal.get(java.util.Calendar.YEAR);
                DayInfo[] infoOfYear = cache.get(year);
                int index;
                // Only the starting year begins mid-year, and DAY_OF_YEAR is the index of the next
                // day, so the start date is never counted. From December 31 the index equals the
                // day count, the loop does nothing and the walk resumes at index 0 of the next
                // year.
                if (year == firstYear) {
                    // 初回ループ時のday of year値
                    index = cal.get(java.util.Calendar.DAY_OF_YEAR);
                } else {
                    // 2回目以降のday of year値
                    index = 0;
                }
                // Every visited day adds one real day, but only non-rest days advance the net
                // count; the loop stops right after the net count reaches the target, so the last
                // day counted is a working day.
                for (; (index < cache.getNumOfDayInYear(year)) && (indexOfNetDays < numOfNetDays); index++) {
                    // 休日じゃなければ、稼働日数としてカウントする
                    if (!isRestDay(infoOfYear[index])) {
                        indexOfNetDays++;
                    }
                    numOfRealDays++;
                }
                // 1年間ループ終わったら、次の年度の1月1日から処理を実施する
                cal.add(java.util.Calendar.YEAR, 1);
                cal.set(java.util.Calendar.DAY_OF_YEAR, 1);
            }
        } else {
            // Backward walk: indexOfNetDays and numOfRealDays both go down from zero toward
            // numOfNetDays.
            while (indexOfNetDays > numOfNetDays) {
                int year = cal.get(java.util.Calendar.YEAR);
                DayInfo[] infoOfYear = cache.get(year);
                int index;
                // DAY_OF_YEAR minus 2 is the previous day's index, so the start date is skipped;
                // on January 1 it is -1 and the walk goes straight to December 31 of the year
                // before.
                if (year == firstYear) {
                    // 初回ループ時のday of year値
                    index = cal.get(java.util.Calendar.DAY_OF_YEAR) - 2;
                } else {
                    // 2回目以降のday of year値
                    index = cache.getNumOfDayInYear(year) - 1;
                }
                for (; (index >= 0) && (indexOfNetDays > numOfNetDays); index--) {
                    // 休日じゃなければ、稼働日数としてカウントする
                    if (!isRestDay(infoOfYear[index])) {
                        indexOfNetDays--;
                    }
                    numOfRealDays--;
                }
                // Only the year of cal is read by the next pass, which starts from that year's
                // last index.
                cal.add(java.util.Calendar.YEAR, -1);
                // 12月31日のdate of year値を求める
                cal.set(java.util.Calendar.DAY_OF_YEAR, cal
                            .getActualMaximum(java.util.Calendar.DAY_OF_YEAR));

            }
        }
        return DateUtil.addDate(date, numOfRealDays);
    }

    @Override
    public Date shiftDeltaDaysExcludingRestdays(Date date, int deltaDays, TimeZone tz, Locale locale)
            throws SQLException {
        Calendar cal = CalendarUtil.getInstance(date, tz, locale);
        return shiftDeltaDaysExcludingRestdays(cal, deltaDays);
    }

    @Override
    public Date shiftDeltaDaysExcludingRestdays(Calendar cal, int deltaDays) throws SQLException {
        cal = CalendarUtil.clone(cal);
        Date date = cal.getTime();
        // calender年Filed指定
        int firstYear = cal.get(java.util.Calendar.YEAR);
        // 実日数
        int numOfRealDays = 0;
        // 稼働日数インデックス値
        int indexOfDeltaDays = 0;
        if (deltaDays == 0) {
            while (isRestDay(cal)) {
                numOfRealDays++;
                cal.add(java.util.Calendar.DAY_OF_YEAR, 1);
            }
        } else if (deltaDays > 0) {
            while (indexOfDeltaDays < deltaDays) {
                int year = cal.get(java.util.Calendar.YEAR);
                DayInfo[] infoOfYear = cache.get(year);
                int index;
                if (year == firstYear) {
                    // 初回ループ時のday of year値
                    index = cal.get(java.util.Calendar.DAY_OF_YEAR) - 1;
                } else {
                    // 2回目以降のday of year値
                    index = -1;
                }
                for (; (index < cache.getNumOfDayInYear(year) - 1) && (indexOfDeltaDays < deltaDays); index++) {
                    // 休日じゃなければ、稼働日数としてカウントする
                    if (!isRestDay(infoOfYear[index + 1])) {
                        indexOfDeltaDays++;
                    }
                    numOfRealDays++;
                }
                // 1年間ループ終わったら、次の年度の1月1日から処理を実施する
                cal.add(java.util.Calendar.YEAR, 1);
                cal.set(java.util.Calendar.DAY_OF_YEAR, 1);
            }
        } else {
            while (indexOfDeltaDays > deltaDays) {
                int year = cal.get(java.util.Calendar.YEAR);
                DayInfo[] infoOfYear = cache.get(year);
                int index;
                if (year == firstYear) {
                    // 初回ループ時のday of year値
                    index = cal.get(java.util.Calendar.DAY_OF_YEAR) - 1;
                } else {
                    // 2回目以降のday of year値
                    index = cache.getNumOfDayInYear(year);
                }
                for (; (index > 0) && (indexOfDeltaDays > deltaDays); index--) {
                    // 休日じゃなければ、稼働日数としてカウントする
                    if (!isRestDay(infoOfYear[index - 1])) {
                        indexOfDeltaDays--;
                    }
                    numOfRealDays--;
                }
                cal.add(java.util.Calendar.YEAR, -1);
                // January 1 rather than December 31 does no harm: the next pass takes only the
                // year and starts from getNumOfDayInYear.
                cal.set(java.util.Calendar.DAY_OF_YEAR, 1);

            }
        }
        return DateUtil.addDate(date, numOfRealDays);
    }

    /**
     * 会社休日情報を保持するキャッシュです。<br>
     */
    class Cache extends HashMap<Integer, DayInfo[]> {
        private static final long serialVersionUID = 1L;

        /**
         * Rule rows in the query's num order, loaded lazily by initRules; null means not loaded
         * yet.
         */
        private ArrayList<HolidayRule> rules;

        /** 前年度分の判定のために先に読み込んだ休日情報 */
        private final Map<Integer, DayInfo[]> preCache =
                new HashMap<Integer, DayInfo[]>();

        /**
         * Drops the rules and both maps, so the next get reads the rule rows again and rebuilds
         * each year.
         */
        public synchronized void reload() {
            rules = null;
            clear();
            preCache.clear();
        }

        /**
         * 指定年の休日情報を取得します。<br>
         * 
         * @param year 年 例) 2003
         * @return 休日情報
         */
        public synchronized DayInfo[] get(int year) throws SQLException {
            // キャッシュから休日情報配列を取得し返す
            DayInfo[] infos = (DayInfo[]) super.get(year);

            // 休日情報配列がnullの場合は処理を行う
            if (infos == null) {
                // Arrays in preCache were loaded only so that their December could be inspected,
                // and they have not had their own previous-year carry applied. They are taken out
                // of preCache and completed here before going into the main map.
                synchronized (this) {
                    // 事前キャッシュより生成する
                    infos = preCache.get(year);
                    if (infos != null) {
                        preCache.remove(year);
                    } else {
                        infos = load(year);
                    }

                    // 前年度の休日を適用する
                    complementHolidaysFromLastYear(year, infos);

                    // 前年度の休日を適用した状態の配列をキャッシュに保存する
                    put(year, infos);
                }
            }
            // Only this method puts into the main map, so each array found there has already been
            // through complementHolidaysFromLastYear.
            return infos;
        }

        /**
         * @param year 年
         * @param infos 当年の休日情報
         */
        private void complementHolidaysFromLastYear(int year, DayInfo[] infos)
                throws SQLException {

            // 前年度の休日情報を取得する
            int lastYear = year - 1;
            // The previous year is read without completing it; a freshly loaded array goes into
            // preCache so that a later get for that year reuses it instead of loading again.
            DayInfo[] lastYearInfos = (DayInfo[]) super.get(lastYear);
            if (lastYearInfos == null) {
                lastYearInfos = preCache.get(lastYear);
                if (lastYearInfos == null) {
                    lastYearInfos = load(lastYear);
                    preCache.put(lastYear, lastYearInfos);
                }
            }

            // 前年度の最終日より遡って日曜日を迎えるまで休日が連続しているかチェックする。
            boolean needComplement = false;
            // Walks back from December 31 while each day is a holiday; reaching a Sunday means a
            // holiday run that began on a Sunday fills the end of the year, so its substitute
            // belongs in this year. A null or non-holiday day ends the check with nothing to
            // carry. Example: a Sunday December 30 and a holiday December 31 set needComplement
            // true.
            for (int index = getNumOfDayInYear(lastYear) - 1; index >= 0; index--) {
                DayInfo inf = lastYearInfos[index];
                if (inf == null || !inf.isHoliday()) {
                    needComplement = false;
                    break;
                } else {
                    Calendar cal = inf.getCalendar();
                    if (cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) {
                        needComplement = true;
                        break;
                    }
                }
            }

            // 前年度の遡りが連続しない場合は処理を終了する。
            if (!needComplement) {
                return;
            }

            // 当年度を調査し、最初の営業日をもう一度休日にする
            for (int index = 0; index < getNumOfDayInYear(year); index++) {
                DayInfo inf = infos[index];
                if (inf == null) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.DAY_OF_YEAR, index + 1);
                    infos[index] = new DayInfo(cal.getTime(), getMovedHolidayName());
                    infos[index].setHoliday(true);
                    break;
                } else if (!inf.isRestday()) {
                    inf.setName(getMovedHolidayName());
                    inf.setHoliday(true);
                    break;
                }
            }
        }

        /**
         * Gives 365 or 366 from the actual maximum of DAY_OF_YEAR, e.g. 366 for 2024.
         */
        private int getNumOfDayInYear(int year) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, Calendar.JANUARY, 1);
            return cal.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        /**
         * 指定年の休日情報をルールから生成する。<br>
         * 
         * @param year 年
         * @return dayInfoOfYear 当年の全日分配列
         * @throws SQLException
         */
        private DayInfo[] load(int year) throws SQLException {
            // Builds the year in passes whose order matters: dated holidays first, then Sunday and
            // Saturday substitutes, the year-end rule and the 2009+ bridging days, then every
            // entry marked holiday, and weekends last. Because of this order, weekend entries fill
            // only slots that no holiday pass has taken, and they never block a substitute.
            initRules();

            // 当年の最終日のdayOfYear値を求める
            int numOfDays = getNumOfDayInYear(year);

            // (日の数+十)の配が取得される dayInfoはすべて配と結びつける
            DayInfo[] dayInfoOfYear = new DayInfo[numOfDays + 10];

            // 各規劃が対応して配のindex値
            Map<Integer, HolidayRule> ruleMap = new HashMap<Integer, HolidayRule>();

            // ruleMap records which rule produced each slot so the substitute passes can read that
            // rule's flags; a later rule with the same date replaces both the entry and the map
            // value.
            for (HolidayRule rule : rules) {
                // 休日の処理
                if (rule.getType() == TYPE_HOLIDAY) {
                    DayInfo holiday = parseHolidayRule(rule, year);
                    if (holiday != null) {
                        // 休日のindexを求める
                        int index = holiday.getDayOfYear() - 1;
                        dayInfoOfYear[index] = holiday;
                        // ルールインデックスとの結び付け
                        ruleMap.put(new Integer(index), rule);
                    }
                }
            }
            // Sunday substitute pass, only for slots made by a rule whose substitute is 1. Slots
            // filled by this pass have no rule, so one substitute never spawns another.
            for (int i = 0; i < dayInfoOfYear.length; i++) {
                // 配の各indexに休日が格納されている場合、各の対応するルールが求められる
                HolidayRule rule = ruleMap.get(new Integer(i));
                // 現在のルールにより、振替休日を追加する。（対象となる日曜日に対して）
                if ((dayInfoOfYear[i] != null) && dayInfoOfYear[i].isHoliday() && (rule != null)
                        && (rule.getSubstitute() == 1)
                        && (CalendarUtil.getInstance(dayInfoOfYear[i].getTime(), null, null)
                                .get(Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY)) {

                    // 2007年以降：重なる場合連続して振替休日が必要とする
                    int dayOffset;
                    // From 2007 the substitute goes to the first slot after the run of consecutive
                    // holidays: with a Sunday holiday at i, holidays at i+1 and i+2 and nothing at
                    // i+3, dayOffset ends at 3.
                    if (year >= 2007) {
                        for (dayOffset = 1; dayOffset < dayInfoOfYear.length - i - 1; dayOffset++) {
                            DayInfo day = dayInfoOfYear[i + dayOffset];
                            if (day == null || !day.isHoliday()) {
                                break;
                            }
                        }
                    }
                    // 2006年以前：翌日が空いている場合のみ振替休日
                    else {
                        // Before 2007 a substitute is made only when the very next slot is empty;
                        // offset 0 means none is made.
                        if (i + 1 < dayInfoOfYear.length && dayInfoOfYear[i + 1] == null) {
                            dayOffset = 1;
                        } else {
                            dayOffset = 0;
                        }
                    }
                    Calendar cal = CalendarUtil.getInstance(dayInfoOfYear[i].getTime(), null, null);
                    cal.add(Calendar.DATE, dayOffset);
                    if (dayOffset != 0) {
                        dayInfoOfYear[i + dayOffset] = new DayInfo(cal.getTime(),
                                getMovedHolidayName());
                        // Jumps to the new substitute's slot so the loop's i++ resumes after it.
                        i += dayOffset;
                    }
                }
            }
            // 土曜日の休日に対して、前日を振替休日とする
            for (int i = 0; i < dayInfoOfYear.length; i++) {
                // 対象日が休日の場合、各の対応するルールが求められる
                HolidayRule rule = ruleMap.get(new Integer(i));

                // For a Saturday holiday whose rule has substitute2 set to 1, the day before
                // becomes a moved holiday if nothing occupies it; index 0 is skipped because its
                // previous day lies in the year before.
                if ((dayInfoOfYear[i] != null) && dayInfoOfYear[i].isHoliday() && (rule != null)
                        && (rule.getSubstitute2() == 1)
                        && (CalendarUtil.getInstance(dayInfoOfYear[i].getTime(), null, null)
                                .get(Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY)) {

                    // 土曜日の場合、向前的振替休日（金曜）を追加する
                    if ((i > 0) && (dayInfoOfYear[i - 1] == null)) {
                        Calendar cal = CalendarUtil.getInstance(dayInfoOfYear[i].getTime(), null,
                                null);
                        cal.add(Calendar.DATE, -1);
                        dayInfoOfYear[i - 1] = new DayInfo(cal.getTime(), getMovedHolidayName());
                    }
                }
            }
            // 元日のルールで前日振替が有効な場合、土曜日の最終日を振替休日とする
            for (HolidayRule rule : rules) {
                // If a January 1 rule with substitute2 produced a holiday at index 0 this year,
                // and this year's December 31 is a Saturday with no entry, that last day gets a
                // moved holiday.
                if (rule.getType() == TYPE_HOLIDAY && rule.getBymonth() == 1
                        && rule.getBymonthday() == 1 
                        && rule.getSubstitute2() == 1 && dayInfoOfYear[0] != null
                        && dayInfoOfYear[0].isHoliday()) {
                    Calendar lastDayCal = Calendar.getInstance();
                    lastDayCal.set(Calendar.YEAR, year);
                    lastDayCal.set(Calendar.DAY_OF_YEAR, numOfDays);
                    if ((lastDayCal.get(Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY)
                            && (dayInfoOfYear[numOfDays - 1] == null)) {
                        dayInfoOfYear[numOfDays - 1] = new DayInfo(lastDayCal.getTime(),
                                getMovedHolidayName());
                    }
                }
            }
            // 前日及び翌日が休日である日を休日とする（2009年以降）
            if (year >= 2009) {
                // From 2009 a single empty slot between two holidays becomes a holiday; e.g.
                // holidays at i and i+2 fill i+1.
                for (int i = 0; i < dayInfoOfYear.length - 2; i++) {
                    if ((dayInfoOfYear[i] != null) && (dayInfoOfYear[i + 1] == null)
                            && (dayInfoOfYear[i + 2] != null) && dayInfoOfYear[i].isHoliday()
                            && dayInfoOfYear[i + 2].isHoliday()) {
                        Calendar cal = CalendarUtil.getInstance(dayInfoOfYear[i].getTime(), null,
                                null);
                        cal.add(Calendar.DATE, 1);
                        DayInfo holiday = new DayInfo(cal.getTime(), getMovedHolidayName());
                        dayInfoOfYear[i + 1] = holiday;
                    }
                }
            }

            // 登録済みの日をすべて休日扱いにする
            for (int i = 0; i < dayInfoOfYear.length; i++) {
                // Marks every entry placed so far as a holiday, including substitute and bridging
                // entries, which were created without a setHoliday call.
                if (dayInfoOfYear[i] != null && !dayInfoOfYear[i].isHoliday()) {
                    dayInfoOfYear[i].setHoliday(true);
                }
            }
            // 週末ルールにより、未登録の日を週末として登録する
            for (int i = 0; i < rules.size(); i++) {
                HolidayRule rule = rules.get(i);
                // Weekend rules only fill empty slots, so a holiday falling on a weekend day keeps
                // its holiday entry; with several weekend rules, the rule earlier in num order
                // wins.
                if (rule.getType() == TYPE_WEEKEND) {
                    ArrayList<DayInfo> infoList = parseWeekendRule(rule, year);
                    if (infoList != null) {
                        for (DayInfo info : infoList) {
                            // 対応の位置がまだ未登録の場合
                            if (info != null && dayInfoOfYear[info.getDayOfYear() - 1] == null) {
                                dayInfoOfYear[info.getDayOfYear() - 1] = info;
                            }
                        }
                    }
                }
            }

            return dayInfoOfYear;
        }

        /**
         * The null test skips the lock once rules exist, and initSynchronizedRules tests again
         * under the lock so that the rows are queried only once.
         */
        private void initRules() throws SQLException {
            if (rules == null) {
                initSynchronizedRules();
            }
        }

        private synchronized void initSynchronizedRules() throws SQLException {
            if (rules == null) {
                try {
                    // A failed query is logged and rethrown, leaving rules null so the next call
                    // tries again.
                    rules = loadHolidayRules();
                } catch (SQLException e) {
                    log.error("Failed to get InsuiteHoliday rules", e);
                    throw e;
                }
            }
        }

        /**
         * Reads the rule rows whose u_code is a d_value of an is_data row with d_mode custom,
         * d_func calendar and d_key def, in num order, through the isdb session.
         */
        private ArrayList<HolidayRule> loadHolidayRules() throws SQLException {
            String sql = "SELECT type, rule, dstart, dend, wday, bymonth, bymonthday, byday, bysetpos, memo, substitute, substitute2, holiday" +
                    " FROM is_calendar" +
                    " WHERE u_code in (SELECT d_value FROM is_data WHERE d_mode='custom' AND d_func='calendar' AND d_key='def')" +
                    " ORDER BY num";
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession(
                        "isdb");
                DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
                return q.query(sql, new ResultSetHandler<ArrayList<HolidayRule>>() {
                    // The list belongs to the handler instance, which is created once per query.
                    ArrayList<HolidayRule> rules = new ArrayList<HolidayRule>();

                    @Override
                    public ArrayList<HolidayRule> handle(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            HolidayRule rule = new HolidayRule();
                            rule.setType(rs.getInt("type"));
                            rule.setRule(rs.getInt("rule"));
                            // dstart and dend arrive as yyyy/MM/dd text; unreadable values become
                            // null.
                            rule.setDstart(yyyymmddToDate(rs.getString("dstart")));
                            rule.setDend(yyyymmddToDate(rs.getString("dend")));
                            rule.setWday(rs.getString("wday"));
                            rule.setBymonth(rs.getInt("bymonth"));
                            rule.setBymonthday(rs.getInt("bymonthday"));
                            rule.setByday(rs.getInt("byday"));
                            rule.setBysetpos(rs.getInt("bysetpos"));
                            rule.setMemo(rs.getString("memo"));
                            rule.setSubstitute(rs.getInt("substitute"));
                            rule.setSubstitute2(rs.getInt("substitute2"));

                            rules.add(rule);
                        }
                        return rules;
                    }
                });
            } finally {
                // Closed in finally, after the handler has consumed the whole result set, on
                // success or failure.
                if (db != null) {
                    db.close();
                }
            }
        }

        /**
         * Turns one holiday rule into its date for the year. Returns null when the rule kind is
         * neither 2 nor 3, the year lies outside the years of dstart and dend, the weekday or
         * position is invalid, or the exact date falls outside dstart..dend.
         */
        private DayInfo parseHolidayRule(HolidayRule rule, int year) {
            // 2:月日指定 3:月・週・曜日指定
            if (rule.getRule() != 2 && rule.getRule() != 3) {
                return null;
            }

            Calendar cal = CalendarUtil.getInstance(rule.dstart, null, null);
            if (year < cal.get(Calendar.YEAR)) {
                return null;
            }
            cal.setTime(rule.dend);
            if (year > cal.get(Calendar.YEAR)) {
                return null;
            }

            // bymonth is 1-based in the row and 0-based in Calendar.
            int month = rule.getBymonth() - 1;
            if (rule.getRule() == 2) {
                int day = rule.getBymonthday();
                cal.set(year, month, day);
            } else if (rule.getRule() == 3) {
                // 1-7 Sunday-Saturday
                cal.set(year, month, 1);
                int day = rule.getByday(); // 0:Sunday
                int pos = rule.getBysetpos(); // 9:最終週
                // byday 0..6 maps to DAY_OF_WEEK 1..7, Sunday to Saturday, through day + 1;
                // bysetpos 9 selects the last such weekday of the month, and other positive values
                // select the nth.
                if (day > 6 || pos < 1) {
                    return null;
                }
                if (pos == 9) {
                    int last = cal.getActualMaximum(Calendar.DATE);
                    cal.set(Calendar.DATE, last);
                    while (cal.get(Calendar.DAY_OF_WEEK) != day + 1) {
                        cal.add(Calendar.DATE, -1);
                    }
                } else {
                    // The nth weekday is the first match on or after day 1 + 7*(pos-1): for the
                    // 2nd Monday of January 2024 this lands on January 8, already a Monday.
                    if (pos > 1) {
                        cal.add(Calendar.DATE, 7 * (pos - 1));
                    }
                    while (cal.get(Calendar.DAY_OF_WEEK) != day + 1) {
                        cal.add(Calendar.DATE, 1);
                    }
                }
            }

            // The year checks above are coarse; this compares the exact date with the validity
            // range.
            if (cal.getTime().before(rule.dstart) || cal.getTime().after(rule.dend)) {
                return null;
            }

            DayInfo dayInfo = new DayInfo(cal.getTime(), rule.getMemo());
            // 判定結果は必ず休日扱いとする
            dayInfo.setHoliday(true);
            return dayInfo;
        }

        /**
         * wday is a comma-separated list read at DAY_OF_WEEK - 1, Sunday first, where "1" marks a
         * weekend day, e.g. "1,0,0,0,0,0,1" for Sunday and Saturday; it needs seven fields for
         * each weekday to be found. Validity is checked by year only, so each matching day of an
         * in-range year is returned.
         */
        private ArrayList<DayInfo> parseWeekendRule(HolidayRule rule, int year) {
            Calendar cal = CalendarUtil.getInstance(rule.dstart, null, null);
            if (year < cal.get(Calendar.YEAR)) {
                return null;
            }
            cal.setTime(rule.dend);
            if (year > cal.get(Calendar.YEAR)) {
                return null;
            }
            String[] week = rule.getWday().split(",");
            ArrayList<DayInfo> dayInfoList = new ArrayList<DayInfo>();
            // Month 0 is January; the loop visits each day until the year changes.
            cal.set(year, 0, 1);
            while (cal.get(Calendar.YEAR) == year) {
                int wday = cal.get(Calendar.DAY_OF_WEEK);
                if ("1".equals(week[(wday - 1)])) {
                    DayInfo jour = new DayInfo(cal.getTime());
                    // 週末として扱う
                    jour.setWeekend(true);
                    dayInfoList.add(jour);
                }
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
            return dayInfoList;
        }
    }
}
