/*
 * Runs the upload page in a signed-in test browser. A multipart upload adds a file under a target,
 * the returned list links to it by a numeric param, that link downloads the bytes, and a remove
 * post drops the file; an empty upload is refused.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class FileUploadActionTest {

	@Test
	public void storesListsDownloadsAndRemovesAFile() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		b.login("administrator", "changethispassword");
		b.get("FileUpload.do?target=t1");
		b.upload("FileUpload.do", "uploadFile", "memo.txt", "hello upload".getBytes(StandardCharsets.UTF_8),
				"action", "add", "target", "t1", "clientFilename", "memo.txt");
		assertEquals(200, b.status);
		// The page HTML-escapes & as &amp; in the download link, and the digits after param=
		// identify the stored file.
		Matcher m = Pattern.compile("action=dl&amp;target=t1&amp;param=(\\d+)").matcher(b.body);
		assertTrue(b.body, m.find());
		String id = m.group(1);

		b.get("FileUpload.do?action=dl&target=t1&param=" + id);
		assertEquals("hello upload", b.body);
		// Even this .txt file is sent as application/octet-stream, not as text.
		assertEquals("application/octet-stream", b.contentType);

		b.post("FileUpload.do", "action", "remove", "target", "t1", "param", id);
		assertFalse(b.body, b.body.contains("memo.txt"));
	}

	@Test
	public void rejectsAnEmptyFile() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		b.login("administrator", "changethispassword");
		b.get("FileUpload.do?target=t2");
		b.upload("FileUpload.do", "uploadFile", "empty.txt", new byte[0], "action", "add", "target", "t2",
				"clientFilename", "empty.txt");
		assertTrue(b.body, b.body.contains("An empty file cannot be uploaded."));
		// No param= in the page means no download link was listed.
		assertFalse(b.body, b.body.contains("param="));
	}
}
