/*
 * Covers the login page: a correct sign-in redirects back, a wrong password shows the form again
 * with an error, and a session-only page opened without a session shows the login form.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class LoginActionTest {

	@Test
	public void administratorLogsInAndIsRedirectedToTheOriginalUrl() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		b.get("Login.do");
		assertEquals(200, b.status);
		assertTrue(b.body.contains("name=\"loginId\""));
		// login returns true on success and leaves the redirect target in location.
		assertTrue(b.login("administrator", "changethispassword"));
		assertTrue(b.location, b.location.endsWith("/hibiki/About.do"));
		b.get("About.do");
		assertEquals(200, b.status);
	}

	@Test
	public void wrongPasswordShowsTheLoginPageWithItsError() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		assertTrue(!b.login("administrator", "wrong"));
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("The login ID or password is incorrect."));
	}

	@Test
	public void sessionPageWithoutSessionShowsTheLoginPage() throws Exception {
		// ChangePassword.do needs a session, so without one the login form with its password field
		// comes back with 200, not as a redirect.
		TestServer.Browser b = new TestServer.Browser().get("ChangePassword.do");
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("name=\"password\""));
	}
}
