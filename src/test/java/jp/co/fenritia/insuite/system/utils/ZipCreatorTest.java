package jp.co.fenritia.insuite.system.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zipOf(String password, File... files) throws Exception {
		File zip = tmp.newFile();
		try (ZipCreator creator = new ZipCreator(new FileOutputStream(zip), "UTF-8", password)) {
			for (File f : files) {
				creator.addFile(f, "dir/" + f.getName());
			}
		}
		return zip;
	}

	private File text(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String read(ZipFile zip, String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(zip.getInputStream(zip.getFileHeader(name)), out);
		return out.toString("UTF-8");
	}

	@Test
	public void writesEncryptedEntriesAndSkipsEmptyFiles() throws Exception {
		File zip = zipOf("secret", text("a.txt", "日本語 text"), text("empty.txt", ""));
		ZipFile opened = new ZipFile(zip, "secret".toCharArray());
		assertTrue(opened.isEncrypted());
		assertEquals(1, opened.getFileHeaders().size());
		assertEquals("日本語 text", read(opened, "dir/a.txt"));
	}

	@Test(expected = ZipException.class)
	public void encryptedEntryRefusesWrongPassword() throws Exception {
		File zip = zipOf("secret", text("a.txt", "hello"));
		ZipFile opened = new ZipFile(zip, "wrong".toCharArray());
		read(opened, "dir/a.txt");
	}

	@Test
	public void writesPlainEntriesWithoutPassword() throws Exception {
		File zip = zipOf("", text("b.txt", "plain"));
		ZipFile opened = new ZipFile(zip);
		assertTrue(!opened.isEncrypted());
		assertEquals("plain", read(opened, "dir/b.txt"));
	}
}
