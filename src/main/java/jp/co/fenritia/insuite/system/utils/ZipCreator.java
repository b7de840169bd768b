/*
 * Builds a ZIP archive, optionally with a password, through the jp.hishidama.zip stream, adding
 * files either directly or through Runnable wrappers that can be handed to other threads. Each
 * addFile call skips empty files, then reads the file twice under a lock on the stream. The first
 * read counts its bytes, computes the CRC and measures its deflated size; the second writes the
 * entry with those values preset. The shared CRC and buffer fields are touched only inside that
 * lock, so concurrent adds write whole entries one after another. close ends the archive.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

public class ZipCreator implements Closeable {

	/** ZipOutputStream */
	private final ZipOutputStream zout;

	/** CRC算出用 */
	private final CRC32 crc = new CRC32();

	/** バッファ */
	private final byte[] buffer = new byte[256000];

	/** 圧縮レベル */
	private int compressionLevel = Deflater.NO_COMPRESSION;

	@Deprecated
	public ZipCreator(final OutputStream outputStream, final int compressionLevel, final String password)
			throws IOException {
		this.compressionLevel = compressionLevel;
		this.zout = new ZipOutputStream(outputStream);
		this.zout.setLevel(compressionLevel);
		// The password is turned into UTF-8 bytes and set only when it is non-empty; for null or
		// empty no password is set.
		if (StringUtils.isNotEmpty(password)) {
			this.zout.setPassword(password.getBytes("UTF8"));
		}
	}

	public ZipCreator(final OutputStream outputStream, final String charset, final String password) throws IOException {
		this.compressionLevel = Deflater.DEFAULT_COMPRESSION;
		this.zout = new ZipOutputStream(outputStream, charset);
		this.zout.setLevel(compressionLevel);
		if (StringUtils.isNotEmpty(password)) {
			this.zout.setPassword(password.getBytes("UTF8"));
		}
	}

	/**
	 * クローズ処理
	 * 
	 * @throws IOException
	 *             IO例外
	 */
	@Override
	public void close() throws IOException {
		zout.close();
	}

	class AddFile implements Runnable {
		private final File file;
		private final String path;

		AddFile(File file) {
			this.file = file;
			this.path = null;
		}

		public AddFile(File file, String path) {
			this.file = file;
			this.path = path;
		}

		@Override
		public void run() {
			// run cannot throw a checked exception, so an IOException is rethrown wrapped in a
			// RuntimeException naming the file; a null path means the file's own name is used as
			// the entry path.
			try {
				if (path == null) {
					addFile(file);
				} else {
					addFile(file, path);
				}
				zout.flush();
			} catch (IOException e) {
				throw new RuntimeException("failed to add " + file, e);
			}
		}
	}

	public Runnable addFileRunnable(File target) {
		return new AddFile(target);
	}

	public Runnable addFileRunnable(File target, String path) {
		return new AddFile(target, path);
	}

	public void addFile(File target) throws IOException {
		addFile(target, target.getName());
	}

	/**
	 * ZIP作成
	 * 
	 * @param target
	 *            ZIP圧縮対象ファイル
	 * @param path
	 *            出力パス
	 * @throws IOException
	 *             例外
	 */
	public void addFile(File target, String path) throws IOException {
		if (target.length() == 0) {
			// 空のファイルは追加しない
			return;
		}

		synchronized (zout) {
			long size = 0;
			// Determine size
			final ZipCreator.OutputStreamCounter counter = new ZipCreator.OutputStreamCounter();
			// Raw deflate (nowrap) at the stream's level, so the counted compressed size matches
			// the entry's data; end frees the deflater's native memory even if reading fails.
			final Deflater deflater = new Deflater(compressionLevel, true);
			try (DeflaterOutputStream dout = new DeflaterOutputStream(counter, deflater);
					FileInputStream fis1 = new FileInputStream(target)) {
				int len;
				crc.reset();
				while ((len = fis1.read(buffer)) >= 0) {
					size += len;
					crc.update(buffer, 0, len);
					dout.write(buffer, 0, len);
				}
			} finally {
				deflater.end();
			}

			// Create and write entry
			final ZipEntry entry = new ZipEntry(path);
			entry.setSize(size);
			entry.setCompressedSize(counter.getSize());
			entry.setCrc(crc.getValue());
			try (FileInputStream fis2 = new FileInputStream(target)) {
				int len;
				zout.putNextEntry(entry);
				int size2 = 0;
				while ((len = fis2.read(buffer)) >= 0) {
					size2 += len;
					zout.write(buffer, 0, len);
				}
				zout.closeEntry();
				zout.flush();

				// Sanity check
				if (size != size2) {
					// A file that changes length between the two reads makes size and size2
					// differ, e.g. 100 bytes counted and 120 written; the entry is already closed
					// by then.
					throw new RuntimeException("Assertion failure; size: " + size + " size2: " + size2);
				}

			}
		}
	}

	static class OutputStreamCounter extends OutputStream {
		long count;

		@Override
		public void write(int b) {
			count++;
		}

		@Override
		public void write(byte buffer[]) {
			count += buffer.length;
		}

		@Override
		public void write(byte buffer[], int offset, int length) {
			count += length;
		}

		public long getSize() {
			return count;
		}
	}

}
