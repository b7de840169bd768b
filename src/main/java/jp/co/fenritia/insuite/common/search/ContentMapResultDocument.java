/*
 * Holds one result's field values in an array parallel to the schema: the index accessors serve
 * the spill code, and name lookup returns null for names not in the schema.
 */
package jp.co.fenritia.insuite.common.search;

import org.apache.commons.lang.ArrayUtils;

public class ContentMapResultDocument {
	private final String[] schema;
	private final String[] data;

	ContentMapResultDocument(String[] schema) {
		this.schema = schema;
		this.data = new String[schema.length];
	}

	void setCustomField(int idx, String value) {
		this.data[idx] = value;
	}

	String getCustomField(int idx) {
		return this.data[idx];
	}

	public String getCustomField(String fieldName) {
		int idx = ArrayUtils.indexOf(schema, fieldName);
		if (-1 == idx) {
			return null;
		}
		return data[idx];
	}
}
