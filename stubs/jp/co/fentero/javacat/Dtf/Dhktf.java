// A small stand-in for the jp.co.fentero javacat text extractor, written from this project's
// callers, because no registry serves that commercial library. It holds no extractor: its
// licence check (init) always refuses and every other step reports an error.
package jp.co.fentero.javacat.Dtf;

public class Dhktf {

	/** -1: system error (nothing was extracted). */
	private static final int ERROR = -1;

	public Dhktf(byte[] data, int length) {
	}

	public void setMaxFileSize(int maxFileSize) {
	}

	public void setMaxBufSize(int maxBufSize) {
	}

	public void setDirectory(String directory) {
	}

	/** Always -1: the licence file cannot be read. */
	public int init() {
		return ERROR;
	}

	public int open() {
		return ERROR;
	}

	public int detect_type(int openflag, int mccFlag, int zenkanaFlag) {
		return ERROR;
	}

	public int read_text(int type) {
		return ERROR;
	}

	public char[] getData() {
		return null;
	}

	public void close() {
	}
}
