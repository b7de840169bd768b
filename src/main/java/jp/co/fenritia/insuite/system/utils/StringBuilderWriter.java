package jp.co.fenritia.insuite.system.utils;

/**
 * A Writer that collects into a StringBuilder; toString() returns the content.
 */
public class StringBuilderWriter extends org.apache.commons.io.output.StringBuilderWriter {

	private static final long serialVersionUID = 1L;

	public StringBuilderWriter() {
		super();
	}

	public StringBuilderWriter(int initialCapacity) {
		super(initialCapacity);
	}

}
