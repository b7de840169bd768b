package jp.co.fenritia.insuite.common.account.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class AccountInfoActionTest {

	@Test
	public void accountInfoDispatchesToTheStandaloneProfile() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		b.login("administrator", "changethispassword");
		b.get("AccountInfo.do?accountId=11000001");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.contains("HBKStandaloneAccountInfo.do"));
		b.get(b.location.substring(b.location.indexOf("HBKStandaloneAccountInfo.do")));
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("administrator"));
	}
}
