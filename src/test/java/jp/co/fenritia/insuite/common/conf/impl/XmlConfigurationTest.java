/*
 * Reads the defaults the running server loaded and checks the typed getters and their fallbacks.
 * It then rewrites default.xml on disk and polls until the configuration has read it again. The
 * finally block restores the file and waits until the added keys are gone, so later tests see the
 * original settings.
 */
package jp.co.fenritia.insuite.common.conf.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.junit.Test;

/** The system defaults read from conf/default.xml, and their reload when the file changes. */
public class XmlConfigurationTest {

	@Test
	public void valuesComeFromDefaultXmlAndMissingOrBadOnesFromTheDefault() throws Exception {
		TestServer.start();
		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		assertEquals("ja_JP", conf.getString("system.locale"));
		assertTrue(conf.getBoolean("system.insuite.enabled", false));
		assertEquals("x", conf.getString("test.missing", "x"));
		// system.locale holds text, so defaultInt returns the given 3.
		assertEquals(3, conf.defaultInt("system.locale", 3));
		assertEquals(42L, conf.defaultLong("test.missing", 42L));
	}

	@Test
	public void changedFileIsReadAgainDroppingChangesMadeInMemory() throws Exception {
		TestServer.start();
		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		// This change exists only in memory and must be lost when the file is read again.
		conf.setString("system.locale", "en_US");
		File file = new File(System.getProperty("hibiki.confDirectory"), "default.xml");
		byte[] original = Files.readAllBytes(file.toPath());
		String xml = new String(original, StandardCharsets.UTF_8).replace("</settings>",
				"<entry key=\"test.list.0\"> a </entry><entry key=\"test.list.1\">b</entry></settings>");
		try {
			Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			// Moves the modification time ahead so the rewritten file counts as newer.
			file.setLastModified(System.currentTimeMillis() + 2000);
			// Waits at most 150 x 100 ms = 15 s for the reload.
			for (int i = 0; i < 150 && conf.getStringArray("test.list") == null; i++) {
				Thread.sleep(100);
			}
			assertArrayEquals(new String[] { "a", "b" }, conf.getStringArray("test.list"));
			assertEquals("ja_JP", conf.getString("system.locale"));
		} finally {
			Files.write(file.toPath(), original);
			// 4000 ms is later than the 2000 set above, so the restored file is again seen as
			// newer.
			file.setLastModified(System.currentTimeMillis() + 4000);
			for (int i = 0; i < 150 && conf.getStringArray("test.list") != null; i++) {
				Thread.sleep(100);
			}
		}
	}
}
