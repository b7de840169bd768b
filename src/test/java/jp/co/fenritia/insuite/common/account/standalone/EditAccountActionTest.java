package jp.co.fenritia.insuite.common.account.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class EditAccountActionTest {

	private static int accountId(String loginId) throws Exception {
		try (Connection c = TestServer.connect();
				PreparedStatement ps = c.prepareStatement("select ACCOUNT_ID from TBL_HBK_ACCOUNT where LOGIN_ID=?")) {
			ps.setString(1, loginId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	@Test
	public void administratorAddsFindsAndDeletesAnAccountThatCanLogIn() throws Exception {
		TestServer.Browser admin = new TestServer.Browser();
		assertTrue(admin.login("administrator", "changethispassword"));
		admin.post("HBKEditAccount.do", "func", "add", "action", "commit", "loginId", "suzuki",
				"password", "pw1", "name", "Suzuki Ichiro", "phoneticName", "", "email", "", "description", "");
		assertEquals(302, admin.status);
		admin.get("HBKEditAccount.do?func=list&searchKey=Suzuki");
		assertTrue(admin.body, admin.body.contains("suzuki"));
		admin.post("HBKEditAccount.do", "func", "add", "action", "commit", "loginId", "abe", "password", "pw2",
				"name", "Abe");
		admin.get("HBKEditAccount.do?func=list&sort.key=loginId&sort.order=1");
		assertTrue(admin.body, admin.body.indexOf(">abe<") < admin.body.indexOf(">suzuki<"));
		admin.get("HBKEditAccount.do?func=list&sort.key=loginId&sort.order=0");
		assertTrue(admin.body, admin.body.indexOf(">abe<") > admin.body.indexOf(">suzuki<"));

		assertTrue(new TestServer.Browser().login("suzuki", "pw1"));

		admin.post("HBKEditAccount.do", "func", "edit", "action", "delete", "accountId",
				String.valueOf(accountId("suzuki")));
		assertEquals(302, admin.status);
		assertFalse(new TestServer.Browser().login("suzuki", "pw1"));
	}

	@Test
	public void addWithoutLoginIdShowsItsError() throws Exception {
		TestServer.Browser admin = new TestServer.Browser();
		admin.login("administrator", "changethispassword");
		admin.post("HBKEditAccount.do", "func", "add", "action", "commit", "loginId", "", "password", "x",
				"name", "Nobody");
		assertEquals(200, admin.status);
		assertEquals(0, accountId(""));
		assertTrue(admin.body, admin.body.contains("ログインIDを入力してください。"));
	}

	@Test
	public void addWithATakenLoginIdShowsItsError() throws Exception {
		TestServer.Browser admin = new TestServer.Browser();
		admin.login("administrator", "changethispassword");
		admin.post("HBKEditAccount.do", "func", "add", "action", "commit", "loginId", "administrator", "password", "x",
				"name", "Second");
		assertEquals(200, admin.status);
		assertTrue(admin.body, admin.body.contains("このログインIDはすでに使われています。"));
	}

	@Test
	public void ordinaryAccountMayNotEditAccounts() throws Exception {
		TestServer.Browser admin = new TestServer.Browser();
		admin.login("administrator", "changethispassword");
		admin.post("HBKEditAccount.do", "func", "add", "action", "commit", "loginId", "tanaka", "password", "pw",
				"name", "Tanaka");
		TestServer.Browser user = new TestServer.Browser();
		assertTrue(user.login("tanaka", "pw"));
		user.get("HBKEditAccount.do?func=list");
		assertFalse(user.body, user.body.contains("tanaka"));
	}
}
