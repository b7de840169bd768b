/*
 * Checks the error page twice: an unknown path gives status 404 and an HTML page with that code,
 * and an unknown func of a dispatch action is named in the reply.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class ErrorActionTest {

	@Test
	public void unknownPageShowsTheErrorPageWithItsMessage() throws Exception {
		TestServer.Browser b = new TestServer.Browser().get("NoSuchPage.do");
		assertEquals(404, b.status);
		assertTrue(b.body, b.body.contains("404"));
		assertTrue(b.body, b.body.contains("<h1>"));
	}

	@Test
	public void unknownFunctionOfADispatchActionIsReported() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		// Signs in first, because ChangePassword.do without a session shows the login page
		// instead.
		b.login("administrator", "changethispassword");
		b.get("ChangePassword.do?func=noSuchFunction");
		assertTrue(b.body, b.body.contains("noSuchFunction"));
	}
}
