/*
 * Uploads through a signed-in browser to both FileUpload.do and ImageUpload.do. A clean file must
 * be listed, and the test virus bytes must be refused with REFUSED and never listed.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

/** TestServer enables the sample VirusBlockerImpl with the scanner's stand-in stubs/vcheck.sh. */
public class UploadVirusCheckTest {

	/**
	 * These bytes are expected to be flagged by the scanner; they are sent as-is under both a .txt
	 * and a .png name.
	 */
	private static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
			.getBytes(StandardCharsets.US_ASCII);
	/**
	 * The upload pages show this message when the scan rejects a file.
	 */
	private static final String REFUSED = "A virus was detected. The file was not uploaded.";

	@Test
	public void acceptsACleanFileAndRefusesTheTestVirus() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		b.login("administrator", "changethispassword");
		b.get("FileUpload.do?target=v1");
		b.upload("FileUpload.do", "uploadFile", "clean.txt", "clean".getBytes(StandardCharsets.UTF_8), "action", "add",
				"target", "v1", "clientFilename", "clean.txt");
		assertTrue(b.body, b.body.contains("clean.txt"));
		assertFalse(b.body, b.body.contains(REFUSED));

		b.upload("FileUpload.do", "uploadFile", "eicar.txt", EICAR, "action", "add", "target", "v1",
				"clientFilename", "eicar.txt");
		assertTrue(b.body, b.body.contains(REFUSED));
		assertFalse(b.body, b.body.contains("eicar.txt"));

		// The image page is checked on its own, so the refusal has to hold for both upload actions
		// and the .png name does not get past the scan.
		b.get("ImageUpload.do?target=v2");
		b.upload("ImageUpload.do", "uploadFile", "eicar.png", EICAR, "action", "add", "target", "v2", "clientFilename",
				"eicar.png");
		assertTrue(b.body, b.body.contains(REFUSED));
	}
}
