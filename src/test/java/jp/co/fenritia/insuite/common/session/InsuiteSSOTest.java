/*
 * Signs in at the host's session-liaison address to get its cookie, then turns SSO on in the
 * shared config. Opening a session-only page must then show the signed-in user's data.
 */
package jp.co.fenritia.insuite.common.session;

import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaConfig;
import jp.co.fenritia.insuite.system.Application;

import org.junit.Test;

/** With useInsuiteSSO, the host's sign-in cookie alone gives a session. */
public class InsuiteSSOTest {

	@Test
	public void hostCookieGivesASessionWithoutSigningInAgain() throws Exception {
		TestServer.start();
		ItsukushimaConfig conf = Application.getHibikiApplication().getConfigurations().getItsukushimaConfig();
		TestServer.Browser b = new TestServer.Browser();
		b.post(conf.getBaseUrl() + conf.getSessionLiaisonCGI() + "?n=1&c=c&l=x", "uid", "tanaka", "pw", "tanaka");
		conf.setUseInsuiteSSO(true);
		try {
			b.get("AccountInfo.do?func=info&accountId=1000013");
			assertTrue(b.body, b.body.contains("tanaka@localhost"));
		} finally {
			// The config is the server's own, so SSO is turned off again for other tests.
			conf.setUseInsuiteSSO(false);
		}
	}
}
