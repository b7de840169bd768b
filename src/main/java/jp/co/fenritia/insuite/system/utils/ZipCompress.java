/*
 * Writes files into a ZIP stream one entry at a time, setting each entry's uncompressed size,
 * compressed size and CRC before any of its data is written. The constructors wrap the caller's
 * stream and fix the compression level. add reads a file once to count it, checksum it and copy it
 * to a temporary file, then reads that copy back into the entry. close finishes the archive and
 * must come after the last add.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZIP圧縮クラス
 *
 */
public class ZipCompress {
	/** ZipOutputStream */
	private ZipOutputStream zipOut = null;
	/** CRC算出用 */
	private CRC32 crc = new CRC32();
	/** バッファ */
	private byte[] buf = new byte[128 * 1024];
	/** 圧縮レベル */
	private int compressionLevel = Deflater.DEFAULT_COMPRESSION;

	/**
	 * コンストラクタ
	 * 
	 * @param ostream
	 *            OutputStream
	 * @throws IOException
	 *             例外
	 */
	public ZipCompress(OutputStream ostream) throws IOException {
		init(ostream);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param ostream
	 *            OutputStream
	 * @param compressionLevel
	 *            圧縮レベル
	 * @throws IOException
	 *             例外
	 */
	public ZipCompress(OutputStream ostream, int compressionLevel) throws IOException {
		// Set before init so the ZipOutputStream gets this level; the per-entry Deflater in add
		// uses the same value, which keeps the precomputed compressed size in line with what the
		// stream itself produces.
		this.compressionLevel = compressionLevel;
		init(ostream);
	}

	/**
	 * 初期化
	 * 
	 * @param ostream
	 *            OutputStream
	 * @throws IOException
	 *             例外
	 */
	private void init(OutputStream ostream) throws IOException {
		zipOut = new ZipOutputStream(ostream);
		zipOut.setLevel(this.compressionLevel);
	}

	/**
	 * クローズ処理
	 * 
	 * @throws IOException
	 *             例外
	 */
	public void close() throws IOException {
		zipOut.close();
	}

	/**
	 * ファイルの追加
	 * 
	 * @param file
	 *            File
	 * @param path
	 *            出力パス
	 * @throws IOException
	 *             例外
	 */
	public synchronized void add(File file, String path) throws IOException {
		FileInputStream fin = new FileInputStream(file);
		long size = 0;
		int len = 0;
		OutputStreamCounter ostreamCounter = new OutputStreamCounter();
		// nowrap true gives raw deflate data with no zlib header, as ZIP entries hold; the output
		// goes only to the counter, which keeps a byte count and discards the bytes.
		Deflater deflater = new Deflater(compressionLevel, true);
		DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(ostreamCounter, deflater);
		File tmpFile = File.createTempFile(".ZipFolder", ".zip");
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(tmpFile);
			// crc and buf are fields shared by every call, which is why add is synchronized.
			crc.reset();
			while ((len = fin.read(buf)) >= 0) {
				size += len;
				crc.update(buf, 0, len);
				deflaterOutputStream.write(buf, 0, len);
				fout.write(buf, 0, len);
			}
			fin.close();
			deflaterOutputStream.close();
			fout.close();

			// Setting sizes and CRC before putNextEntry lets the entry header carry them; the
			// stream compares them with the data it then compresses.
			ZipEntry entry = new ZipEntry(path);
			entry.setSize(size);
			entry.setCompressedSize(ostreamCounter.getSize());
			entry.setCrc(crc.getValue());

			fin = new FileInputStream(tmpFile);
			zipOut.putNextEntry(entry);
			size = 0;
			while ((len = fin.read(buf)) >= 0) {
				size += len;
				zipOut.write(buf, 0, len);
			}
			fin.close();
			zipOut.closeEntry();

		} finally {
			try {
				fin.close();
				if (fout != null) {
					fout.close();
				}
				deflater.end();
			} finally {
				tmpFile.delete();
			}
		}
	}

	private static class OutputStreamCounter extends OutputStream {
		long count;

		public OutputStreamCounter() {
		}

		public void write(int b) {
			count++;
		}

		public void write(byte buffer[]) {
			count += buffer.length;
		}

		public void write(byte buffer[], int offset, int length) {
			count += length;
		}

		public long getSize() {
			return count;
		}
	}
}
