/*
 * Checks the five-field cron parser that plug-in cron tasks use: next returns the first matching
 * minute after a given time, or -1 when no date can ever match, and a task given an unparsable
 * time never starts running.
 */
package jp.co.fenritia.insuite.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.GregorianCalendar;

import jp.co.fenritia.insuite.system.js.ScriptCache;

import org.junit.Test;

/** The cron times of hbx.xml as the timer's tasks read them. */
public class HibikiPluginCronTaskTest {

	/**
	 * month is 1-based here and converted to GregorianCalendar's 0-based month, in the local time
	 * zone.
	 */
	private static long at(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
	}

	private static long next(String spec, long after) throws Exception {
		return HibikiPluginCronTask.Schedule.parse(spec).next(after);
	}

	@Test
	public void nextRunFollowsEachField() throws Exception {
		// Friday 2024-03-08 10:00 -> Monday 09:00
		assertEquals(at(2024, 3, 11, 9, 0), next("0 9 * * 1-5", at(2024, 3, 8, 10, 0)));
		assertEquals(at(2024, 3, 8, 10, 15), next("*/15 * * * *", at(2024, 3, 8, 10, 7)));
		// 30 seconds past 10:07 moves on to the next whole minute, 10:08.
		assertEquals(at(2024, 3, 8, 10, 8), next("* * * * *", at(2024, 3, 8, 10, 7) + 30000));
		// both day fields restricted: the 13th or a Sunday (7 = 0)
		assertEquals(at(2024, 3, 10, 0, 0), next("0 0 13 * 7", at(2024, 3, 8, 10, 0)));
		assertEquals(at(2024, 12, 25, 6, 30), next("30 6 25 12 *", at(2024, 3, 8, 10, 0)));
		// February never has a 31st, so no run time exists and -1 comes back.
		assertEquals(-1, next("0 0 31 2 *", at(2024, 3, 8, 10, 0)));
	}

	@Test
	public void taskWithInvalidTimeIsNotStarted() {
		// In turn: minute 60 out of range, only three fields, a descending range, a non-number and
		// empty text.
		for (String spec : new String[] { "60 * * * *", "* * *", "5-1 * * * *", "x * * * *", "" }) {
			HibikiPluginCronTask task = new HibikiPluginCronTask();
			task.setScriptCache(new ScriptCache("target"));
			task.setScript("/cron.js");
			task.setFunction("tick");
			task.setCronTime(spec);
			task.start();
			assertFalse(spec, task.isAlive());
		}
	}
}
