/*
 * Requests the connection-pool status page, checks that it lists the pools hibikidb, hibikiseq and
 * isdb in table cells, and checks that it links to the cache status page of the settings layout.
 */
package jp.co.fenritia.insuite.system.debug;

import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class DBCPStatusActionTest {

	@Test
	public void showsEveryPoolInTheSettingsLayout() throws Exception {
		TestServer.Browser b = new TestServer.Browser().get("DBCPStatus.do?func=dbcpStatus");
		for (String pool : new String[] { "hibikidb", "hibikiseq", "isdb" }) {
			assertTrue(b.body, b.body.contains("<td>" + pool + "</td>"));
		}
		assertTrue(b.body, b.body.contains("href=\"/hibiki/CacheStatus.do\""));
	}
}
