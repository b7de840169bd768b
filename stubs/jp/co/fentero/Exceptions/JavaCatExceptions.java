// A small stand-in for the exception type of the jp.co.fentero javacat text extractor, written
// from this project's callers, because no registry serves that commercial library.
package jp.co.fentero.Exceptions;

public class JavaCatExceptions extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
