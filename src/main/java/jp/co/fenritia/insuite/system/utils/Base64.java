package jp.co.fenritia.insuite.system.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;

/**
 * Base64 codec on top of the JavaMail MIME transfer encodings.
 */
public class Base64 {

	private static final String ENCODING = "base64";

	private Base64() {
	}

	/**
	 * Encodes bytes to a Base64 string (with padding, without line breaks).
	 */
	public static String encodeBase64(byte[] data) throws MessagingException, IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = MimeUtility.encode(bout, ENCODING);
		out.write(data);
		out.close();
		String encoded = new String(bout.toByteArray(), StandardCharsets.US_ASCII);
		// the MIME encoder folds lines at 76 characters
		return encoded.replace("\r", "").replace("\n", "");
	}

	/**
	 * Decodes a Base64 string to bytes.
	 */
	public static byte[] decodeBase64(String data) throws MessagingException, IOException {
		InputStream in = MimeUtility.decode(new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII)), ENCODING);
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

}
