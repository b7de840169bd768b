/*
 * Puts a zip into the media_zips directory of the test run, writes a trigger time seven seconds
 * ahead, and polls the web server until the zip's entry is served. The unpacked directory is
 * deleted from the web root afterwards, even when the test fails.
 */
package jp.co.fenritia.insuite.system;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.fenritia.insuite.TestServer;

import org.apache.commons.io.FileUtils;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.Test;

/** Zips in media_zips (beside the data directory) are unpacked into the web root at the trigger time. */
public class MediaZipsWatcherTest {

	@Test
	public void unpacksAZipIntoTheWebRootAtTheTriggerTime() throws Exception {
		TestServer.start();
		File dir = new File("target/test-run/media_zips");
		// The polled URL and the cleanup path show that entries are served under the zip's base
		// name, mediazipstest.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "mediazipstest.zip")))) {
			zip.putNextEntry(new ZipEntry("a.txt"));
			zip.write("media".getBytes(StandardCharsets.UTF_8));
		}
		try {
			// ISO 8601 time without milliseconds, seven seconds from now, so the unpacking waits
			// for it.
			String at = ISODateTimeFormat.dateTimeNoMillis().print(System.currentTimeMillis() + 7000);
			Files.write(new File(dir, ".trigger-iso8601.dat").toPath(), at.getBytes(StandardCharsets.UTF_8));
			TestServer.Browser b = new TestServer.Browser();
			// Up to 30 polls at 500 ms, about 15 s, which covers the 7 s delay.
			for (int i = 0; i < 30 && b.get("mediazipstest/a.txt").status != 200; i++) {
				Thread.sleep(500);
			}
			assertEquals("media", b.body);
		} finally {
			FileUtils.deleteDirectory(new File("src/main/webapp/mediazipstest"));
		}
	}
}
