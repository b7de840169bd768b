// A small stand-in for the licence reader of the jp.co.fentero javacat text extractor, written
// from this project's callers, because no registry serves that commercial library. There is no
// licence to read here: read_license always reports failure.
package jp.co.fentero.javacat.Lbase;

public class Dhkinfo {

	/** Always -1: the licence file could not be read. */
	public int read_license(String propertiesPath) {
		return -1;
	}

	public String get_expiration() {
		return "";
	}

	public String get_system_name() {
		return "";
	}

	public String get_program_name() {
		return "";
	}

	public String get_version() {
		return "";
	}

	public void close() {
	}
}
