/*
 * Checks that the mobile page shows the login form before signing in and, after signing in, a page
 * that carries the mobile module's version as read from its module.properties.
 */
package jp.co.fenritia.insuite.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class MobileServletTest {

	@Test
	public void showsTheMobilePageWhenSignedInElseTheLoginPage() throws Exception {
		TestServer.Browser b = new TestServer.Browser().get("mobile/");
		assertTrue(b.body, b.body.contains("name=\"loginId\""));
		assertTrue(b.login("administrator", "changethispassword"));
		b.get("mobile/");
		assertEquals(200, b.status);
		String version = new ModuleProperties("jp/co/fenritia/hibiki/smartdb/mobile/module.properties").getVersion();
		// The version must contain no $, so a value that was never filled in fails, and the page
		// must show it after a colon.
		assertTrue(b.body, !version.contains("$") && b.body.contains(": " + version + "</p>"));
	}
}
