package jp.co.fenritia.insuite.common.account.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class EditGroupActionTest {

	private static int count(String sql) throws Exception {
		try (Connection c = TestServer.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void administratorAddsAGroupWithAMemberChosenInTheSelectorAndDeletesIt() throws Exception {
		TestServer.Browser admin = new TestServer.Browser();
		admin.login("administrator", "changethispassword");
		admin.post("HBKEditAccount.do", "func", "add", "action", "commit", "loginId", "kobayashi", "password", "pw",
				"name", "Kobayashi");
		int member = count("select ACCOUNT_ID from TBL_HBK_ACCOUNT where LOGIN_ID='kobayashi'");

		admin.get("HBKEditGroup.do?func=add");
		admin.get("AccountSelector.do?selector=HBK_ACCOUNT_GROUP_MEMBERS&type=0");
		admin.post("AccountSelector.do", "selector", "HBK_ACCOUNT_GROUP_MEMBERS", "type", "0", "view", "result",
				"selectAction", "select", "candidateList", String.valueOf(member));
		assertTrue(admin.body, admin.body.contains("Kobayashi"));
		admin.post("AccountSelector.do", "selector", "HBK_ACCOUNT_GROUP_MEMBERS", "type", "0", "view", "result",
				"selectAction", "commit");
		admin.post("HBKEditGroup.do", "func", "add", "action", "commit", "name", "Accounting");
		assertEquals(302, admin.status);

		admin.get("HBKEditGroup.do?func=list&searchKey=Accounting");
		Matcher m = Pattern.compile("func=edit&amp;accountId=(\\d+)").matcher(admin.body);
		assertTrue(admin.body, m.find());
		String group = m.group(1);
		assertEquals(1, count("select count(*) from TBL_HBK_ACCOUNT_HIERARCHY where SUP_ACCOUNT_ID=" + group
				+ " and SUB_ACCOUNT_ID=" + member));
		admin.get("HBKEditGroup.do?func=edit&accountId=" + group);
		assertTrue(admin.body, admin.body.contains("Kobayashi"));

		admin.post("HBKEditGroup.do", "func", "edit", "action", "delete", "accountId", group);
		assertEquals(302, admin.status);
		admin.get("HBKEditGroup.do?func=list&searchKey=Accounting");
		assertTrue(admin.body, !admin.body.contains("accountId=" + group));
	}
}
