/*
 * Inserts four event rows with their targets straight into the tables, maps type 7 to TestEvent in
 * the bucket's event map, and checks the finders by id, account, parameter and type. Rows of the
 * unmapped type 8 and rows with the delete flag set are left out. Event 1 is the only live type-7
 * event for account 11000001 and parameter 100, which is why several finders return [1].
 */
package jp.co.fenritia.insuite.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/** Rows of TBL_HBK_EVENT_BUCKET(_TARGET) as events of the classes that modules hand in. */
public class EventBucketImplTest {

	/**
	 * One fixed timestamp string is used for every date column.
	 */
	private static final String D = "2026-01-02 03:04:05";

	/** An event type as a module hands it in. */
	public static class TestEvent implements Event {
		/**
		 * Only id, type, param1 and targets are kept; the other setters drop their values and the
		 * getters return defaults.
		 */
		long id;
		int type;
		String param1;
		AccountList targets;
		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		public AccountList getTargetAccountList() { return targets; }
		public void setTargetAccountList(AccountList accountList) { targets = accountList; }
		public int getType() { return type; }
		public int getAutoDeleteFlag() { return 0; }
		public void setAutoDeleteFlag(int autoDeleteFlag) { }
		public void setType(int type) { this.type = type; }
		public void setParam1(String parameter) { param1 = parameter; }
		public void setParam2(String parameter) { }
		public String getMailResource() { return null; }
		public String getCaptionActionUrl() { return null; }
		public String getDescription() { return null; }
		public int getSender() { return 0; }
		public void setSender(int sender) { }
		public String getSenderActionUrl() { return null; }
		public Date getStartDate() { return null; }
		public void setStartDate(Date date) { }
		public Date getEndDate() { return null; }
		public void setEndDate(Date date) { }
		public Date getUpdateDate() { return null; }
		public void setUpdateDate(Date date) { }
		public boolean isConfirmable() { return false; }
		public int getIconType() { return 0; }
		public void fire(DatabaseSession dbsession, Account sender) { }
		public void delete(DatabaseSession dbsession, Account sender) { }
		public void execute(DatabaseSession dbsession, Account sender) { }
		public void cancel(DatabaseSession dbsession, Account sender) { }
		public int getWindowWidth() { return 0; }
		public int getWindowHeight() { return 0; }
		public Map getParameter(DatabaseSession dbSession) { return null; }
	}

	/**
	 * Fills a whole row by position with one ? per value, so the values must follow the table's
	 * column order; for example, three values give values (?,?,?).
	 */
	private static void insert(Connection c, String table, Object... values) throws Exception {
		String sql = "insert into " + table + " values (?" + StringUtils.repeat(",?", values.length - 1) + ")";
		try (PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				st.setObject(i + 1, values[i]);
			}
			st.executeUpdate();
		}
	}

	private static void event(Connection c, long id, int type, String param1, int delFlag, int... targets) throws Exception {
		// param1 goes in the sixth column and delFlag in the last, and the other columns get fixed
		// values.
		insert(c, "TBL_HBK_EVENT_BUCKET", id, type, D, D, 0, param1, null, 1, D, 1, D, delFlag);
		for (int aid : targets) {
			// Writes one target row per account id, keyed by the event id.
			insert(c, "TBL_HBK_EVENT_BUCKET_TARGET", id, aid, 0, 1, D, 1, D, 0);
		}
	}

	/**
	 * Reduces events to their ids in iteration order, so results can be compared as strings.
	 */
	private static List<Long> ids(Collection<Event> events) {
		List<Long> ids = new ArrayList<Long>();
		for (Event e : events) {
			ids.add(e.getId());
		}
		return ids;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void findsEventsByIdAccountParameterAndType() throws Exception {
		TestServer.start();
		try (Connection c = TestServer.connect()) {
			event(c, 1, 7, "100", 0, 11000001, 11000002);
			event(c, 2, 7, "200", 0, 11000002);
			event(c, 3, 8, "100", 0, 11000001);
			// Same type and parameter as event 1 but with the delete flag set, so it must not be
			// returned.
			event(c, 4, 7, "100", 1, 11000001);
		}
		HibikiApplication app = Application.getHibikiApplication();
		EventBucket bucket = app.eventBucketAPI();
		// After this mapping, rows of type 7 load as TestEvent, while type 8 stays unmapped.
		bucket.getEventMap().put(7, TestEvent.class);
		try (DatabaseSession db = app.getDatabaseSession()) {
			TestEvent first = (TestEvent) bucket.findById(db, 1);
			assertEquals("100", first.param1);
			// Both target rows of event 1 are loaded into its account list.
			assertEquals(2, first.targets.size());
			// Event 3 has type 8, which has no class in the map, so it yields null.
			assertNull(bucket.findById(db, 3));
			// Event 3 also targets this account but is left out as unmapped, and event 4 is left
			// out as deleted.
			assertEquals("[1]", ids(bucket.findByAccount(db, app.getAccountManager().getAccountInstance(11000001))).toString());
			assertEquals("[1]", ids(bucket.findEventSetByParam(db, "100", 7)).toString());
			// Event 2 is the only type-7 row with param1 200.
			assertEquals("[2]", ids(bucket.findEventsByTypeAndParam(db, 7, "200", "11000002")).toString());
			// The stored param1 200 comes back as a number.
			assertEquals(200, bucket.findParam1ByEventId(db, 2));
		}
	}
}
