/*
 * Asks the host for its accounts' last-modified time once with the configured credentials and once
 * with a wrong password. The first must give a timestamp string and the second null.
 */
package jp.co.fenritia.insuite.common.client;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.Application;

import org.junit.Test;

/** The host's REST API tells when its accounts last changed. */
public class InsuiteApiUtilTest {

	@Test
	public void lastModifiedComesFromTheHostAndNotWithoutItsSignIn() throws Exception {
		TestServer.start();
		String lastModified = InsuiteApiUtil.getInsuiteAccountLastModified();
		assertTrue(lastModified, lastModified.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		InsuiteApiConfig api = Application.getHibikiApplication().getConfigurations().getInsuiteApiConfig();
		String password = api.getPassword();
		// The config object is the one the running server uses, so the password is put back in
		// finally for the other tests.
		api.setPassword("wrong");
		try {
			assertNull(InsuiteApiUtil.getInsuiteAccountLastModified(1));
		} finally {
			api.setPassword(password);
		}
	}
}
