/*
 * Saves text through FileDAO, points a TargetFile at the stored id and an original name, and
 * checks the content type it reports.
 */
package jp.co.fenritia.insuite.common.downloader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.file.FileDAO;

import org.junit.Test;

/** The type a download is sent with: conf/content_type.xml by extension, the charset sniffed for text. */
public class TargetFileTest {

	/**
	 * Stores the content as UTF-8 under a new repository id, so each call reads its own file.
	 */
	private static String typeOf(String name, String content) throws Exception {
		TargetFile file = new TargetFile();
		file.setRepositoryFileId(FileDAO.getInstance().saveSmartDBLocalFile(
				new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
		file.setOriginalFilename(name);
		return file.getContentType();
	}

	@Test
	public void typeFollowsTheExtensionAndTextGetsItsCharset() throws Exception {
		TestServer.start();
		String text = "日本語のテキストです。これは UTF-8 で書かれたファイルの中身です。";
		// Upper-case .PDF still maps to application/pdf, and this content gets no charset.
		assertEquals("application/pdf", typeOf("report.PDF", "%PDF-1.4"));
		assertEquals("text/csv; charset=UTF-8", typeOf("一覧.csv", text));
		assertEquals("application/octet-stream; charset=UTF-8", typeOf("data.unknownext", text));
	}
}
