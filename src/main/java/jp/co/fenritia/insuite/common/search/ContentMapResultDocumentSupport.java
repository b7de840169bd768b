/*
 * Converts result documents into values of T, declaring which fields must be loaded.
 */
package jp.co.fenritia.insuite.common.search;

import java.util.Collection;

public interface ContentMapResultDocumentSupport<T> {
	/**
	 * 欲しい、必須フィールドを返す
	 * 
	 * @return 欲しいフィールド名
	 */
	String[] getRequiredCustomFields();

	boolean processInto(Collection<T> res, ContentMapResultDocument doc);
}
