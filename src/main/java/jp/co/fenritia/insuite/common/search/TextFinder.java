package jp.co.fenritia.insuite.common.search;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;

import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.FolderVisitorGatherSearchIndexFolder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;

/**
 * テキストファイルの全文検索を実行するクラス<br/>
 *
 *
 */
public abstract class TextFinder<T> {

	private static Log log = LogFactory.getLog(TextFinder.class);

	private static final String index_dir_name = "index";

	/**
	 * Lucene を使って 通常のコンテンツを検索します。
	 * @param keyword 検索キーワード
	 * @return 取得した情報リスト
	 */
	public LinkedHashSet<T> find(String keyword) {
		return _find(keyword, "normal_index", false);
	}

	/**
	 * Lucene を使って セキュアなコンテンツを検索します。
	 * @param keyword 検索キーワード
	 * @return 取得した情報リスト
	 */
	public LinkedHashSet<T> findSecure(String keyword) {
		// These literals match Indexer's normal_index and secure_index directory names.
		return _find(keyword, "secure_index", false);
	}

	/**
	 * Lucene を使って 通常のコンテンツを検索します。
	 * @param keyword 検索キーワード
	 * @param usingAND An OR query if false, or an AND query if true.
	 * @return 取得した情報リスト
	 */
	public LinkedHashSet<T> find(String keyword, boolean usingAND) {
		return _find(keyword, "normal_index", usingAND);
	}

	/**
	 * Lucene を使って セキュアなコンテンツを検索します。
	 * @param keyword 検索キーワード
	 * @param usingAND An OR query if false, or an AND query if true.
	 * @return 取得した情報リスト
	 */
	public LinkedHashSet<T> findSecure(String keyword, boolean usingAND) {
		return _find(keyword, "secure_index", usingAND);
	}

	/**
	 * A null or empty keyword returns an empty set without opening any index. Results from all
	 * index directories merge in visiting order, and duplicates collapse.
	 */
	private LinkedHashSet<T> _find(String keyword, String dirname, boolean usingAND) {
		LinkedHashSet<T> results = new LinkedHashSet<T>();
		if (StringUtils.isEmpty(keyword)) {
			return results;
		}

		File[] index_dirs = getAllIndexDir(index_dir_name);
		for (int i = 0; i < index_dirs.length; i++) {
			File index_dir = index_dirs[i];
			try {
				ContentMap map = new ContentMap(new File(index_dir, dirname));
				results.addAll(map.get(keyword, filter(), usingAND));

			} catch (ContentMapException e) {
				// Types 90 and 100 abort the whole search. Any other type only skips this
				// directory.
				if (e.getType() == 90) {
					throw e;
				} else if (e.getType() == 100) {
					throw e;
				}

				if (log.isInfoEnabled()) {
					log.info("ContentMapException: " + keyword);
				}
			} catch (Exception e) {
				// Other failures are logged and the search moves to the next directory.
				log.error(null, e);
			}
		}

		return results;
	}

	private File[] getAllIndexDir(String dir_name) {
		File index_dir = getSearchBaseDir();
		FolderVisitorGatherSearchIndexFolder visitor
				= new FolderVisitorGatherSearchIndexFolder(dir_name);
		FileUtil.iterateChildFolder(index_dir, visitor);
		return visitor.getIndex();
	}

	/**
	 * 全文検索ベースディレクトリファイルオブジェクトを取得します。
	 * @return 全文検索ベースディレクトリ
	 */
	abstract public File getSearchBaseDir();

	/**
	 * The default collects the id field as Long, so T must be Long unless a subclass overrides
	 * this.
	 */
	@SuppressWarnings("unchecked")
	protected AbstractFilter<T> filter() {
		return (AbstractFilter<T>) new DefaultFilter();
	}

	private class DefaultFilter extends AbstractFilter<Long> {

		@Override
		public boolean processInto(Collection<? super Long> collection, Document doc) {
			// Long.valueOf throws NumberFormatException when id is missing or not numeric.
			collection.add(Long.valueOf(doc.get("id")));
			return true;
		}

		@Override
		protected Require[] getRequires() {
			return null;
		}

		@Override
		protected Prohibit[] getProhibits() {
			return null;
		}

		@Override
		protected WhereIn[] getWhereIns() {
			return null;
		}
	}
}
