/*
 * Requests the About and CacheStatus pages through a test browser and checks their raw bodies for
 * live memory figures, cache sizes, the version and the module list.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class AboutActionTest {

	@Test
	public void aboutAndCacheStatusShowLiveValues() throws Exception {
		TestServer.Browser b = new TestServer.Browser().get("About.do?datatype=json");
		// (?s) lets . cross line breaks in the JSON, and [1-9] rules out a zero figure.
		assertTrue(b.body, b.body.matches("(?s).*\"totalMemory\": [1-9].*"));
		b.get("CacheStatus.do");
		assertTrue(b.body, b.body.contains("accountCacheSize"));
	}

	@Test
	public void showsTheProgramsOwnModulesAndVersion() throws Exception {
		TestServer.Browser b = new TestServer.Browser().get("About.do?version=smartdb");
		assertTrue(b.body, b.body.matches("[0-9][^$]*"));
		b.get("About.do?datatype=json");
		assertTrue(b.body, b.body.matches("(?s).*\"modules\": +\\[.*\"hibiki-mobile\".*"));
	}
}
