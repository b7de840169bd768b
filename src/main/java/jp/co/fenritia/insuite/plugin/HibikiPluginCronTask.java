package jp.co.fenritia.insuite.plugin;

import java.util.BitSet;
import java.util.Calendar;

import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.js.HibikiScript;
import jp.co.fenritia.insuite.system.js.ScriptCache;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs one plugin script function on the schedule of an hbx.xml
 * {@code <cron time="..." script="..." function="...">} entry.
 *
 * <p>
 * The time is a standard five-field cron spec: minute (0-59), hour (0-23), day of month (1-31),
 * month (1-12) and day of week (0-7, 0 and 7 are Sunday). Each field is {@code *}, a number, a
 * range {@code a-b}, a step {@code *}{@code /n}, {@code a-b/n} or {@code a/n}, or a comma list of
 * these. As in cron, when both day fields are restricted a day matches either of them.
 * Example: {@code "0 9 * * 1-5"} runs at 9:00 on weekdays. Times are the JVM's local time.
 * </p>
 *
 * <p>
 * The function is called without arguments on this thread; an error is logged and the next run
 * still happens. A task with an invalid spec is not started.
 * </p>
 */
public class HibikiPluginCronTask extends DaemonThread {

	private static Log log = LogFactory.getLog(HibikiPluginCronTask.class);

	private ScriptCache scriptCache = null;
	private String pkg = null;
	private String scriptName = null;
	private String function = null;
	private String cronTime = null;
	private Schedule schedule = null;

	public HibikiPluginCronTask() {
	}

	public void setScriptCache(ScriptCache scriptCache) {
		this.scriptCache = scriptCache;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public String getScriptName() {
		return scriptName;
	}

	/**
	 * The script file name relative to the plugin directory, as in hbx.xml (e.g. "/cron.js").
	 */
	public void setScript(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getCronTime() {
		return cronTime;
	}

	/**
	 * Parses the spec at once; an invalid spec is logged and the task will not start.
	 */
	public void setCronTime(String cronTime) {
		this.cronTime = cronTime;
		try {
			this.schedule = Schedule.parse(cronTime);
		} catch (CronTimeException e) {
			this.schedule = null;
			log.error("Invalid cron time '" + cronTime + "' for " + scriptName + "#" + function + ": " + e.getMessage());
		}
	}

	/**
	 * Starts the thread only when the spec is valid and a script and function are given.
	 */
	@Override
	public void start() {
		if (schedule == null || scriptCache == null || StringUtils.isEmpty(scriptName) || StringUtils.isEmpty(function)) {
			log.error("Cron task " + scriptName + "#" + function + " (" + cronTime + ") is not started: invalid setting.");
			return;
		}
		super.start();
	}

	@Override
	public void run() {
		setName("HibikiPluginCronTask-" + scriptName + "#" + function);

		log.info("Cron task " + scriptName + "#" + function + " (" + cronTime + ") is started");

		long last = System.currentTimeMillis();
		for (;;) {
			final long next = schedule.next(last);
			if (next < 0) {
				log.error("Cron time '" + cronTime + "' never matches; " + scriptName + "#" + function + " is finished");
				break;
			}
			// Sleeps in slices of at most a minute, so a changed clock is noticed. Termination is
			// checked after each slice (terminate() interrupts the sleep).
			long wait;
			while ((wait = next - System.currentTimeMillis()) > 0) {
				try {
					Thread.sleep(Math.min(wait, 60000L));
				} catch (InterruptedException e) {
					// checked below
				}
				if (isTerminated()) {
					break;
				}
			}
			if (isTerminated()) {
				break;
			}
			execute();
			// A run that takes longer than a minute skips the minutes it overlapped.
			last = Math.max(next, System.currentTimeMillis());
		}

		log.info("Cron task " + scriptName + "#" + function + " is finished");
	}

	private void execute() {
		long beginTime = System.currentTimeMillis();
		try {
			HibikiScript script = scriptCache.getScript(scriptName);
			script.callFunction(function, new Object[0]);
			if (log.isDebugEnabled()) {
				log.debug("Cron task " + scriptName + "#" + function + " took " + (System.currentTimeMillis() - beginTime) + "[ms]");
			}
		} catch (Throwable e) {
			log.error("Cron task " + scriptName + "#" + function + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * A parsed five-field cron spec.
	 */
	static final class Schedule {

		private final BitSet minutes;
		private final BitSet hours;
		private final BitSet days;
		private final BitSet months;
		private final BitSet weekdays;
		private final boolean dayRestricted;
		private final boolean weekdayRestricted;

		private Schedule(String[] fields) throws CronTimeException {
			minutes = parseField(fields[0], 0, 59, "minute");
			hours = parseField(fields[1], 0, 23, "hour");
			days = parseField(fields[2], 1, 31, "day of month");
			months = parseField(fields[3], 1, 12, "month");
			weekdays = parseField(fields[4], 0, 7, "day of week");
			if (weekdays.get(7)) {
				weekdays.set(0);
			}
			dayRestricted = !fields[2].startsWith("*");
			weekdayRestricted = !fields[4].startsWith("*");
		}

		static Schedule parse(String spec) throws CronTimeException {
			if (spec == null || spec.trim().length() == 0) {
				throw new CronTimeException("empty cron time");
			}
			String[] fields = spec.trim().split("\\s+");
			if (fields.length != 5) {
				throw new CronTimeException("5 fields expected, found " + fields.length);
			}
			return new Schedule(fields);
		}

		private static BitSet parseField(String field, int min, int max, String name) throws CronTimeException {
			BitSet bits = new BitSet(max + 1);
			for (String item : field.split(",", -1)) {
				int step = 1;
				int slash = item.indexOf('/');
				String range = item;
				if (slash >= 0) {
					step = parseNumber(item.substring(slash + 1), 1, max, name);
					range = item.substring(0, slash);
				}
				int from;
				int to;
				if (range.equals("*")) {
					from = min;
					to = max;
				} else {
					int dash = range.indexOf('-');
					if (dash >= 0) {
						from = parseNumber(range.substring(0, dash), min, max, name);
						to = parseNumber(range.substring(dash + 1), min, max, name);
						if (from > to) {
							throw new CronTimeException("invalid " + name + " range '" + item + "'");
						}
					} else {
						from = parseNumber(range, min, max, name);
						// "a/n" runs from a to the end of the field
						to = slash >= 0 ? max : from;
					}
				}
				for (int i = from; i <= to; i += step) {
					bits.set(i);
				}
			}
			return bits;
		}

		private static int parseNumber(String s, int min, int max, String name) throws CronTimeException {
			int n;
			try {
				n = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new CronTimeException("invalid " + name + " value '" + s + "'");
			}
			if (n < min || n > max) {
				throw new CronTimeException(name + " value " + n + " is out of range " + min + "-" + max);
			}
			return n;
		}

		private boolean dayMatches(Calendar c) {
			boolean day = days.get(c.get(Calendar.DAY_OF_MONTH));
			boolean weekday = weekdays.get(c.get(Calendar.DAY_OF_WEEK) - 1);
			if (dayRestricted && weekdayRestricted) {
				return day || weekday;
			}
			return day && weekday;
		}

		/**
		 * The first matching minute strictly after the given time, or -1 if none within 5 years.
		 */
		long next(long after) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(after);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.MINUTE, 1);
			final int lastYear = c.get(Calendar.YEAR) + 5;
			while (c.get(Calendar.YEAR) <= lastYear) {
				if (!months.get(c.get(Calendar.MONTH) + 1)) {
					c.set(Calendar.DAY_OF_MONTH, 1);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.add(Calendar.MONTH, 1);
				} else if (!dayMatches(c)) {
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.add(Calendar.DAY_OF_MONTH, 1);
				} else if (!hours.get(c.get(Calendar.HOUR_OF_DAY))) {
					c.set(Calendar.MINUTE, 0);
					c.add(Calendar.HOUR_OF_DAY, 1);
				} else if (!minutes.get(c.get(Calendar.MINUTE))) {
					c.add(Calendar.MINUTE, 1);
				} else {
					return c.getTimeInMillis();
				}
			}
			return -1;
		}
	}
}
