// A small stand-in for jp.hishidama.zip.ZipOutputStream, written from this project's callers,
// because no registry serves that library. It hands on to zip4j (net.lingala.zip4j), which writes
// the ZIP; with a password every entry is encrypted with traditional PKWARE (ZipCrypto)
// encryption.
package jp.hishidama.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipOutputStream extends OutputStream {

	private final OutputStream out;

	/** Encoding of the entry names. */
	private final Charset charset;

	private int level = Deflater.DEFAULT_COMPRESSION;

	private char[] password;

	/** Opened on first use, so that setPassword can still come after the constructor. */
	private net.lingala.zip4j.io.outputstream.ZipOutputStream zip;

	private boolean closed;

	public ZipOutputStream(OutputStream out) {
		this(out, StandardCharsets.UTF_8.name());
	}

	public ZipOutputStream(OutputStream out, String charset) {
		this.out = out;
		this.charset = Charset.forName(charset);
	}

	/** A java.util.zip.Deflater level: 0 stores the entries, -1 is level 6. */
	public void setLevel(int level) {
		this.level = level;
	}

	/** The password's UTF-8 bytes. */
	public void setPassword(byte[] password) {
		this.password = new String(password, StandardCharsets.UTF_8).toCharArray();
	}

	public void putNextEntry(ZipEntry entry) throws IOException {
		ZipParameters params = new ZipParameters();
		params.setFileNameInZip(entry.getName());
		if (level == Deflater.NO_COMPRESSION) {
			params.setCompressionMethod(CompressionMethod.STORE);
		} else {
			params.setCompressionMethod(CompressionMethod.DEFLATE);
			int wanted = level == Deflater.DEFAULT_COMPRESSION ? 6 : level;
			for (CompressionLevel l : CompressionLevel.values()) {
				if (l.getLevel() == wanted) {
					params.setCompressionLevel(l);
				}
			}
		}
		if (entry.getSize() >= 0) {
			params.setEntrySize(entry.getSize());
		}
		if (entry.getCrc() >= 0) {
			params.setEntryCRC(entry.getCrc());
		}
		if (password != null) {
			params.setEncryptFiles(true);
			params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}
		zip().putNextEntry(params);
	}

	public void closeEntry() throws IOException {
		zip().closeEntry();
	}

	@Override
	public void write(int b) throws IOException {
		zip().write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		zip().write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/** Writes the central directory and closes the underlying stream. */
	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			zip().close();
		}
	}

	private net.lingala.zip4j.io.outputstream.ZipOutputStream zip() throws IOException {
		if (zip == null) {
			zip = new net.lingala.zip4j.io.outputstream.ZipOutputStream(out, password, charset);
		}
		return zip;
	}
}
