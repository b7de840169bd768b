/*
 * Signs in and confirms a session-only page shows its form. After TerminateSession.do the same
 * page falls back to the login form.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class TerminateSessionActionTest {

	@Test
	public void logoutEndsTheSession() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		b.login("administrator", "changethispassword");
		b.get("ChangePassword.do");
		assertTrue(b.body, b.body.contains("newPassword"));
		b.get("TerminateSession.do");
		b.get("ChangePassword.do");
		assertTrue(b.body, !b.body.contains("newPassword"));
		assertTrue(b.body, b.body.contains("name=\"loginId\""));
	}
}
