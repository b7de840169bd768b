package jp.co.fenritia.insuite.common.account.insuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer.Browser;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.schedule.Schedule;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.junit.Test;

/** The host groupware's members (isdb stand-in, stubs/isdb) beside the program's own accounts. */
public class HostAccountsTest {

	private static Browser member() throws Exception {
		Browser b = new Browser();
		assertTrue(b.login("yamada", "yamada"));
		return b;
	}

	private static Browser administrator() throws Exception {
		Browser b = new Browser();
		assertTrue(b.login("administrator", "changethispassword"));
		return b;
	}

	@Test
	public void memberSignsInAndSeesAnotherMembersDepartment() throws Exception {
		assertFalse(new Browser().login("yamada", "wrong"));
		Browser b = member();
		assertTrue(b.get("AccountInfo.do?func=info&accountId=1000012").body.contains("鈴木 花子"));
		assertTrue(b.body.contains("営業部"));
		assertTrue(b.get("AccountInfoTip.do?func=tip&accountId=1000013").body.contains("開発部"));
	}

	@Test
	public void accountManagerReadsTheHostOrganisation() throws Exception {
		AccountManager manager = Application.getHibikiApplication().getAccountManager();
		Account suzuki = manager.findByLoginId("suzuki");
		assertEquals(1000012, suzuki.getId());
		assertEquals(2000011, suzuki.getPrimaryAssignedAccount());
		assertEquals(2, manager.findByName(new String[] {"田中"}, 0, 1).size()
				+ manager.findByName(new String[] {"佐藤"}, 0, 1).size());
		Account development = manager.getAccountInstance(2000012);
		assertTrue(development.getSubordinateUserAccountList(1).contains(1000013));
		assertTrue(manager.getAccountInstance(2000000).getSubordinateGroupAccountList(1).contains(2000012));
		assertEquals(1, manager.getAccountInstance(1000015).getStatus());
	}

	@Test
	public void selectorsShowTheOrganisationAndPositions() throws Exception {
		Browser b = member();
		assertTrue(b.get("AccountSelector.do?view=tree").body.contains("サンプル株式会社"));
		assertTrue(b.get("AccountSelector.do?view=custom").body.contains("営業部"));
		assertTrue(b.get("AccountSelector.do?view=role").body.contains("部長"));
		assertTrue(b.get("SPAccountSelector.do").body.contains("鈴木 花子"));
		b.get("SPAccountSelector.do?func=search&context=doSearch&keyword=tanaka&searchTargets=user");
		assertTrue(b.body.contains("田中 一郎"));
		b.post("SPAccountSelector.do", "selectorName", "s", "func", "updateCandidate", "context", "add", "candidateId",
				"1000012");
		assertTrue(b.body, b.body.contains("\"id\":1000012"));
		assertEquals("{\"validationCheck\":true}", b.post("SPAccountSelector.do", "selectorName", "s", "func", "commitCandidate").body);
	}

	@Test
	public void zipCodeAndHolidaysComeFromTheHost() throws Exception {
		Browser b = member();
		assertTrue(b.get("ZipCode.do?zipCode=1000001").body, b.body.contains("千代田区千代田"));
		assertTrue(b.get("ZipCode.do?zipCode=9999999").body, b.body.contains("<zip-code-response/>"));
		// Constitution Day 2026 falls on a Sunday: the rest moves to Wednesday 6 May
		b.get("JapanHolidays.do?func=getJapanHolidays&year=2026&range=0");
		assertTrue(b.body, b.body.contains("'month':'5','day':'6'"));
	}

	@Test
	public void restAfterAYearEndingInHolidaysMovesToTheFirstWorkingDay() throws Exception {
		// 29-31 December 2024 (from a Sunday) and 1-3 January 2025 are holidays, 4-5 January a weekend
		int[][] days = { { 12, 29 }, { 12, 30 }, { 12, 31 }, { 1, 2 }, { 1, 3 } };
		Browser b = member();
		calendar(days, "INSERT INTO is_calendar (num, u_code, type, rule, dstart, dend, bymonth, bymonthday, memo)"
				+ " VALUES (?, 'jp', 2, 2, '2024/01/01', '2025/12/31', ?, ?, '年末年始')");
		try {
			b.get("JapanHolidays.do?func=getJapanHolidays&year=2025&range=0");
			assertTrue(b.body, b.body.contains("'month':'1','day':'6'"));
		} finally {
			calendar(days, "DELETE FROM is_calendar WHERE num = ? AND bymonth = ? AND bymonthday = ?");
		}
	}

	private static void calendar(int[][] days, String sql) throws Exception {
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession("isdb")) {
			db.beginTransaction();
			for (int i = 0; i < days.length; i++) {
				new DatabaseSessionQueryRunner(db).update(sql, 90 + i, days[i][0], days[i][1]);
			}
			db.commit();
		}
	}

	@Test
	public void schedulesOfTheSampleMonth() throws Exception {
		Schedule meeting = Application.getHibikiApplication().getScheduleFactory().loadSchedule(1, "202612");
		assertEquals("営業会議", meeting.getTitle());
		assertEquals(2, meeting.getTargetAccountList().size());
	}

	@Test
	public void accountCachesAreDumpedClearedAndExpired() throws Exception {
		Browser b = administrator();
		assertTrue(b.get("HBKClearAccountCache.do").body.startsWith("OK"));
		assertTrue(b.get("DumpAccountCache.do?method=account").body.startsWith("LIST_KEY,LIST_ID"));
		assertEquals(200, b.get("NotifyAccountCacheExpiration.do?expire=1000012").status);
		assertTrue(b.body, b.body.contains("<result>"));
	}

	@Test
	public void robotSignsInAndOutWithItsPassword() throws Exception {
		Browser b = new Browser();
		assertTrue(b.get("RobotSession.do?func=login&password=wrong").body.startsWith("ng"));
		assertEquals("ok", b.get("RobotSession.do?func=login&password=robot").body.trim());
		assertTrue(b.get("RobotSession.do?func=logout").body.startsWith("ok logout"));
	}
}
