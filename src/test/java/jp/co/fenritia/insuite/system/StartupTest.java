/*
 * Checks that startup on the test database created the core tables and the first administrator
 * account, and that the Ping action reports every check passing.
 */
package jp.co.fenritia.insuite.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import jp.co.fenritia.insuite.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The root dicon starts the application on the test database. */
public class StartupTest {

	/**
	 * The server is started once for the whole class.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void createsTablesAndFirstAdministrator() throws Exception {
		try (Connection c = TestServer.connect(); Statement st = c.createStatement()) {
			for (String table : new String[] { "TBL_HBK_LOCK", "TBL_HBK_SESSION", "TBL_HBK_SEQUENCE",
					"TBL_HBK_ROLE", "TBL_HBK_MQ_MESSAGE", "TBL_HBK_ACCOUNT", "TBL_HBK_ACCOUNT_HIERARCHY" }) {
				// Each expected table is looked up by its exact name; a missing one fails with the
				// table name as the message.
				try (ResultSet rs = st.executeQuery("show tables like '" + table + "'")) {
					assertTrue(table, rs.next());
				}
			}
			// Account 11000001 must hold the login administrator.
			try (ResultSet rs = st.executeQuery("select LOGIN_ID from TBL_HBK_ACCOUNT where ACCOUNT_ID=11000001")) {
				assertTrue(rs.next());
				assertEquals("administrator", rs.getString(1));
			}
		}
	}

	@Test
	public void pingAnswersEveryCheckFromThisMachine() throws Exception {
		TestServer.Browser b = new TestServer.Browser().get("Ping.do");
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("OK All Checks"));
		// No check may report NG.
		assertTrue(b.body, !b.body.contains("NG"));
	}
}
