package jp.co.fenritia.insuite.system.utils;

import static org.junit.Assert.assertEquals;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.junit.Test;

/** The upload size limit read from system.file-upload.maxFileSize. */
public class FileUploadUtilTest {

	private static long limitFor(Configuration conf, String value) throws Exception {
		conf.setString("system.file-upload.maxFileSize", value);
		return FileUploadUtil.getSystemMaxFileSize();
	}

	@Test
	public void limitIsReadInBinaryUnitsAndBadValuesFallBackToOneGigabyte() throws Exception {
		TestServer.start();
		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		try {
			assertEquals(512L << 20, limitFor(conf, "512m"));
			assertEquals(10L << 20, limitFor(conf, "10MB"));
			assertEquals(2048, limitFor(conf, "2048"));
			assertEquals(1L << 30, limitFor(conf, "200G"));
			assertEquals(1L << 30, limitFor(conf, "ten"));
			assertEquals(1L << 30, limitFor(conf, "1.5G"));
		} finally {
			conf.delete("system.file-upload.maxFileSize");
		}
		assertEquals(1L << 30, FileUploadUtil.getSystemMaxFileSize());
	}
}
