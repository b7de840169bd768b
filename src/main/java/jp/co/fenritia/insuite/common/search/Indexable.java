package jp.co.fenritia.insuite.common.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.Field;

/**
 *インデクシング可能なドキュメントを表すインターフェイス。
 * 
 */
public interface Indexable {
	/**
	 * インデックス情報を取得する。
	 * 
	 * @return IndexInfo 情報。
	 * @throws Exception
	 *             Exception
	 */
	public IndexInfo getIndexInfo() throws Exception;

	/**
	 * インデックスファイルのディレクトリ名。
	 * 
	 * @return ディレクトリ名。
	 */
	public String getIndexDirname();

	/**
	 * インデックスキー。
	 * 
	 * @return インデックスキー
	 */
	public String getIndexKey();

	/**
	 * インデックスのロケール。
	 * <p>
	 * @return Locale
	 */
	public Locale getLocale();

	/**
	 * 検索対象種別。
	 * <p>
	 * @return 種別
	 */
	public String getIndexableType();

	/**
	 * インデックス情報を表す静的内部クラス。
	 * 
	 * 一つのファイルあるいはドキュメントが、どのように索引付けされるべきかを
	 * 表すための薄いコンテナクラス。
	 */
	public static class IndexInfo {

		/**
		 * ２つのIndexInfoをマージ。
		 * 
		 * @param infoToAdd
		 *            追加する IndexInfo。
		 */
		public void addIndexInfo(IndexInfo infoToAdd) {
			// A null argument is ignored. Only strings and repository file IDs are copied; custom
			// fields are not.
			if (infoToAdd != null) {
				this.stringIndex.addAll(infoToAdd.stringIndex);
				this.repositoryFileIdIndex.addAll(infoToAdd.repositoryFileIdIndex);
			}
		}

		/**
		 * ドキュメント索引用文字列。
		 */
		private ArrayList<String> stringIndex = new ArrayList<String>();

		/**
		 * ドキュメント索引用の文字列を追加する
		 * @param index
		 *            キーの文字列
		 */
		public void addString(String index) {
			// Kept in insertion order; duplicates are kept too.
			stringIndex.add(index);
		}

		/**
		 * 索引キーの配列を取得する。
		 * @return 索引キーの配列
		 */
		public String[] getStringIndexArray() {
			// Returns a new array, so changes to it do not reach this object.
			return stringIndex.toArray(new String[stringIndex.size()]);
		}

		/**
		 * リポジトリファイルのID。
		 */
		private final ArrayList<String> repositoryFileIdIndex = new ArrayList<String>();

		/**
		 * RepositoryFileId をすべて取得します。
		 * 
		 * @return RepositoryFileIdの配列
		 */
		public String[] getRepositoryFileIdIndexArray() {
			return repositoryFileIdIndex.toArray(new String[repositoryFileIdIndex.size()]);
		}

		/**
		 * リポジトリファイルのIDをインデックスに登録する。
		 * 
		 * @param repositoryFileId
		 *            リポジトリファイルのID
		 */
		public void addRepositoryFileId(String repositoryFileId) {
			repositoryFileIdIndex.add(repositoryFileId);
		}

		/**
		 * カスタムインデックス用
		 */
		private Set<Field> customFields = new HashSet<Field>();

		/**
		 * カスタムフィールドをセットする。<br>
		 * Fieldは 
		 * <ul>
		 * <li>Store.YES で決め打ち</li>
		 * <li>Index.UN_TOKENIZED で決め打ち</li>
		 * </ul>
		 * <p>
		 * @param key
		 *            カスタムフィールドのKEY
		 * @param value
		 *            カスタムフィールドのVALUE
		 */
		public void setCustomField(String key, String value) {
			// Every custom field is stored and indexed as one untokenized term.
			Field field = new Field(key, value, Field.Store.YES,
					Field.Index.UN_TOKENIZED);
			customFields.add(field);
		}

		/**
		 * カスタムインデックス項目を取得します。
		 * @return カスタムインデックス（無いときは null）
		 */
		public Field[] getCustomFields() {
			Field[] fields = null;
			// Sized to Field[], so the cast below succeeds.
			Object[] arr = customFields.toArray(new Field[customFields.size()]);
			// Empty yields null rather than a zero-length array, so callers must check for null.
			if (arr.length > 0) {
				fields = (Field[]) arr;
			}
			return fields;
		}
		
	}
}
