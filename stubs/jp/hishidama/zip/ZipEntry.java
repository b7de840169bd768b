// A small stand-in for jp.hishidama.zip.ZipEntry, written from this project's callers, because no
// registry serves that library. Carries the entry name, size and CRC to ZipOutputStream.
package jp.hishidama.zip;

public class ZipEntry {

	private final String name;

	private long size = -1;

	private long crc = -1;

	public ZipEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/** Not needed: the ZIP writer counts the compressed size itself. */
	public void setCompressedSize(long compressedSize) {
	}

	public long getCrc() {
		return crc;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}
}
