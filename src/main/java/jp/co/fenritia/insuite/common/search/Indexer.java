/*
 * Maintains Lucene full-text indexes from the queue table TBL_HBK_INDEXER_QUEUE, whose rows name a
 * key, a type and a queue date. index(type, count) sends a type to its registered IndexWorker,
 * which handles one row per call through index1, or to its BatchedIndexWorker, which handles a
 * batch through batchIndex. Single items are written through ContentMap under a write lock keyed
 * by the index directory path and are then dequeued. Deletions lock the same directory and clear
 * the key from both normal_index and secure_index. The two worker maps are shared state, and a
 * type may appear in only one of them.
 */
package jp.co.fenritia.insuite.common.search;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

public class Indexer {
	static Log log = LogFactory.getLog(Indexer.class);

	/**
	 * Subdirectories under each index directory: additions go only to normal_index, while
	 * LockAndDelete clears both.
	 */
	static final String normal_index_dir_name = "normal_index";
	static final String secure_index_dir_name = "secure_index";

	/**
	 * 新しい情報を追加する。
	 * @param db
	 * @param indexable
	 */
	@Deprecated()
	public void addIndexSyncronize(DatabaseSession db, Indexable indexable) throws Exception {
		// The session argument is ignored, and the work runs on the calling thread.
		_addIndex(indexable, false);
	}

	public void addIndexSyncronize(Indexable indexable) throws Exception {
		_addIndex(indexable, false);
	}

	@SuppressWarnings("unused")
	private void _addIndex(Indexable indexable, boolean bAsync) throws Exception {
		// With bAsync false, run() is called directly, so the indexing happens on the caller's
		// thread and no thread is started; both shown callers pass false.
		AddIndexThread thread = new AddIndexThread();
		thread.myIndexable = indexable;
		if (bAsync) {
			thread.start();
		} else {
			thread.run();
		}
	}

	/**
	 * 実際に新しい情報を追加するスレッドクラス。
	 *
	 */
	private class AddIndexThread extends Thread {
		private final Log log = LogFactory.getLog(AddIndexThread.class);

		/**
		 * Must be set before run(), which reads it at once.
		 */
		private Indexable myIndexable;

		@Override
		public synchronized void run() {
			final String key = myIndexable.getIndexKey();
			if (log.isTraceEnabled()) {
				log.trace("Start Indexer begin for " + key + " type is " + myIndexable.getIndexableType());
			}

			ReadWriteLock lock = null;
			try {
				try {
					File index_dir = getIndexDirName(myIndexable);
					Indexable.IndexInfo info = myIndexable.getIndexInfo();

					// Keyed by the absolute path of the index directory, so an add and a
					// LockAndDeleteIndexable for the same Indexable exclude each other.
					lock = Application.getHibikiApplication().getLockManager().getLock(index_dir.getAbsolutePath());
					// writeLock() selects exclusive mode and lock() then acquires it.
					lock.writeLock();
					lock.lock();

					ContentMap normal = makeNormal(myIndexable);

					// Removing and then putting replaces any existing document for the key; a null
					// IndexInfo leaves the key removed, so the call also deletes.
					normal.remove(key);
					if (info != null) {
						normal.put(key, info);
					}

					try {
						// Runs only after the index update succeeded; if an earlier step throws,
						// the queue row stays. A failed DELETE is logged while the index change is
						// kept.
						delFromQueue(new DatabaseSessionQueryRunner(), myIndexable);
					} catch (SQLException e) {
						log.error("Failed to dequeue Indexable", e);
					}

					if (log.isTraceEnabled()) {
						log.trace("Indexer for " + key + " (type is "
								+ myIndexable.getIndexableType() + ") has finished successfully");
					}
				} catch (Exception e) {
					// Errors are logged and not rethrown, so addIndexSyncronize callers never see
					// an indexing failure.
					log.error(null, e);
				} finally {
					if (lock != null) {
						lock.unlock();
					}
				}
			} catch (InterruptedException e) {
				log.warn("Fulltext Search INSERT Interrupted.", e);
			}
		}
	}

	/**
	 *
	 * Indexファイル削除処理クラス。
	 *
	 */
	private abstract class LockAndDelete {

		protected File index_dir;

		public void run() {
			// getIndexDirName gives null for an Indexable without a directory name, for example
			// EmptyIndexable, and deletion then does nothing.
			if (index_dir == null) {
				return;
			}

			ReadWriteLock lock = null;
			try {
				try {
					lock = Application.getHibikiApplication().getLockManager().getLock(index_dir.getAbsolutePath());
					lock.writeLock();
					lock.lock();

					// Both subdirectories are cleared under one lock, normal first.
					doDelete(new File(index_dir, normal_index_dir_name));
					doDelete(new File(index_dir, secure_index_dir_name));
				} catch (Exception e) {
					log.error(null, e);
				} finally {
					if (lock != null) {
						lock.unlock();
					}
				}
			} catch (InterruptedException e) {
				log.warn("Fulltext Search DELETE Interrupted.", e);
			}
		}

		protected abstract void doDelete(File index_dir);
	}

	private class LockAndDeleteIndexable extends LockAndDelete {

		private final Indexable indexable;

		public LockAndDeleteIndexable(Indexable indexable) {
			this.indexable = indexable;
			this.index_dir = getIndexDirName(indexable);
		}

		@Override
		protected void doDelete(File index_dir) {
			ContentMap map = new ContentMap(index_dir);
			map.remove(indexable.getIndexKey());
		}
	}

	private class LockAndDeleteMarked extends LockAndDelete {

		private final MarkedForDelete markedForDelete;

		public LockAndDeleteMarked(MarkedForDelete markedForDelete) {
			this.markedForDelete = markedForDelete;
			// Builds the same dirname/index path as getIndexDirName, but without creating it.
			File index_dir = new File(markedForDelete.getIndexDirname(), "index");
			this.index_dir = FileUtil.getSafeFile(index_dir);
		}

		@Override
		protected void doDelete(File index_dir) {
			ContentMap map = new ContentMap(index_dir);
			map.remove(markedForDelete);
		}
	}

	/**
	 * 削除対象のIndexableデータをIndexから削除する。
	 * @param indexable
	 */
	public void deleteIndex(Indexable indexable) {
		new LockAndDeleteIndexable(indexable).run();
	}

	/**
	 * 削除対象のMarkedForDeleteデータをIndexから削除する。
	 * @param markedForDelete
	 */
	public void deleteIndex(MarkedForDelete markedForDelete) {
		new LockAndDeleteMarked(markedForDelete).run();
	}

	/**
	 * Returns null when there is no directory name; otherwise it returns dirname/index and creates
	 * that directory on disk.
	 */
	private File getIndexDirName(Indexable indexable) {
		if (indexable.getIndexDirname() == null) {
			return null;
		}
		File index_dir = FileUtil.getSafeFile(new File(indexable.getIndexDirname(), "index"));
		index_dir.mkdirs();
		return index_dir;
	}

	private ContentMap makeNormal(Indexable indexable) {
		File index_dir = getIndexDirName(indexable);
		File normal_index_dir = new File(index_dir, normal_index_dir_name);
		return new ContentMap(normal_index_dir);
	}

	/**
	 * True when a worker of either kind exists for the type, even if index1 found nothing queued;
	 * false for unknown types or when batchIndex threw. totalCount is passed through to
	 * nextIndexable.
	 */
	protected boolean index(String index_type, int totalCount) {
		if (workers.containsKey(index_type)) {
			index1(index_type, totalCount);
			return true;
		} else if (batchWorkers.containsKey(index_type)) {
			try {
				batchIndex(batchWorkers.get(index_type));
				return true;
			} catch (Exception e) {
				log.error("failed to batch-index " + index_type, e);
			}
		}
		return false;
	}

	/**
	 * Handles at most one queue row and returns 0 when nothing was found, or 1 when a row was
	 * handled or an error was logged. Synchronized on this Indexer, and the session it opens is
	 * always closed.
	 */
	private synchronized int index1(String index_type, int totalCount) {
		HibikiApplication hibikiApplication = Application.getHibikiApplication();
		DatabaseSession session = hibikiApplication.getDatabaseSession();
		try {
			QueryRunner q = new DatabaseSessionQueryRunner(session);

			Indexable indexable = null;
			indexable = nextIndexable(session, index_type, totalCount);

			// With an EmptyIndexable the directory name is null, so deleteIndex does nothing and
			// only the queue row is removed.
			if (indexable == null) {
				return 0;
			} else if (indexable.getIndexInfo() == null) {
				//インデックス作成対象データが存在しない場合はインデックスを削除
				deleteIndex(indexable);
				delFromQueue(q, indexable);
				if (log.isTraceEnabled()) {
					log.trace("Ignored (no index info): " + indexable.getIndexKey() + " type is "
							+ indexable.getIndexableType());
				}
			} else {
				// Goes through the deprecated overload, which ignores the session.
				addIndexSyncronize(session, indexable);
				if (log.isInfoEnabled()) {
					log.info("Indexed: " + indexable.getIndexKey() + " type is " + indexable.getIndexableType());
				}
			}
		} catch (Exception e) {
			log.error("Index Failed", e);
			return 1;
		} finally {
			if (session != null) {
				session.close();
			}
		}

		return 1;
	}

	private Indexable nextIndexable(DatabaseSession session, String index_type, int totalCount) throws Exception {
		Indexable indexable = null;

		String sql = "SELECT INDEX_KEY, INDEX_TYPE, QDATE FROM TBL_HBK_INDEXER_QUEUE"
				+ " WHERE INDEX_TYPE=?";
		String type = null;
		String key = null;
		long qdate = 0;

		// ArrayHandler maps only the first row returned, and the SQL has no ORDER BY, so which
		// queued entry is picked is left to the database.
		Object result[] = new DatabaseSessionQueryRunner(session).query(sql, new ArrayHandler(), index_type);
		// Covers both a null and an empty result when no row matches, leaving key and type null
		// and returning null.
		if (null != result && 3 == result.length) {
			key = (String) result[0];
			type = (String) result[1];
			qdate = ((Number) result[2]).longValue();
		}

		if (null == type || null == key) {
			return indexable;
		}

		try {

			if (workers.containsKey(type)) {

				// A null from the worker becomes an EmptyIndexable that carries key, type and
				// qdate, so index1 removes exactly that row.
				indexable = workers.get(type).getNextIndexable(session, key, qdate);
				if (null == indexable) {
					indexable = new EmptyIndexable(key, type, qdate);
				}

			} else {
				// Without an IndexWorker for the type, null is returned and index1 reports 0.
				indexable = null;
			}

		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("next Indexable object cannot be resolved.");
			}
			log.error("Exception in IndexWatcher for type/key " + type + "/" + key, e);
			// A worker failure also yields an EmptyIndexable, so index1 dequeues the row and the
			// item is not indexed.
			indexable = new EmptyIndexable(key, type, qdate);
		}

		return indexable;
	}

	private void delFromQueue(QueryRunner q, Indexable indexable) throws SQLException {
		// An EmptyIndexable with a qdate deletes only the row with that QDATE, so an entry queued
		// again for the same key and type after it was read survives; otherwise every row for that
		// key and type is deleted.
		if (indexable instanceof EmptyIndexable && ((EmptyIndexable) indexable).getQdate() != null) {
			q.update("DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_KEY = ? AND INDEX_TYPE = ? AND QDATE = ?",
					indexable.getIndexKey(), indexable.getIndexableType(), ((EmptyIndexable) indexable).getQdate());

		} else {
			q.update("DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_KEY = ? AND INDEX_TYPE = ?",
					indexable.getIndexKey(), indexable.getIndexableType());
		}
	}

	/**
	 * Has no content and no directory, so index1 treats it as a queue row to drop.
	 */
	public static final class EmptyIndexable implements Indexable {
		private final String key;
		private final String type;
		/**
		 * Stays null with the two-argument constructor, which makes delFromQueue delete every row
		 * for key and type.
		 */
		private Long qdate;

		public EmptyIndexable(String key, String type) {
			this.key = key;
			this.type = type;
		}

		public EmptyIndexable(String key, String type, Long qdate) {
			this(key, type);
			this.qdate = qdate;
		}

		public Long getQdate() {
			return qdate;
		}

		@Override
		public String getIndexableType() {
			return type;
		}

		@Override
		public String getIndexKey() {
			return key;
		}

		@Override
		public IndexInfo getIndexInfo() throws Exception {
			return null;
		}

		@Override
		public String getIndexDirname() {
			return null;
		}

		@Override
		public Locale getLocale() {
			return null;
		}
	}

	///	queueワーカーがセットされているかどうか
	boolean hasWorkers() {
		// A bitwise OR of the sizes is nonzero exactly when either map has an entry, e.g. 0|3 = 3.
		return 0 != (workers.size() | batchWorkers.size());
	}

	private final Map<String, IndexWorker> workers = new HashMap<String, IndexWorker>();

	/**
	 * A type registered in either map already is refused with UnsupportedOperationException, so
	 * index() never finds it in both.
	 */
	public void registerIndexWorker(IndexWorker worker) {
		String type = worker.getIndexType();
		if (workers.containsKey(type) || batchWorkers.containsKey(type)) {
			throw new UnsupportedOperationException(
					"An IndexWorker of type " + type + " is already installed");
		}
		workers.put(type, worker);
	}

	private final Map<String, BatchedIndexWorker> batchWorkers
	= new HashMap<String, BatchedIndexWorker>();

	public void registerBatchedIndexWorker(BatchedIndexWorker worker) {
		String type = worker.getIndexType();
		if (workers.containsKey(type) || batchWorkers.containsKey(type)) {
			throw new UnsupportedOperationException(
					"An IndexWorker of type " + type + " is already installed");
		}
		batchWorkers.put(type, worker);
	}

	@SuppressWarnings("unused")
	private int batchIndex(BatchedIndexWorker worker) throws Exception {
		HibikiApplication hibikiApplication = Application.getHibikiApplication();
		// Locked by the worker's own lock name rather than by the index directory path.
		ReadWriteLock lock = hibikiApplication.getLockManager().getLock(worker.getIndexLockFileName());
		File index_dir = worker.getIndexDir();
		DatabaseSession session = hibikiApplication.getDatabaseSession();
		IndexWatcher.BatchedDeQueuer deq = null;

		try {
			lock.writeLock();
			lock.lock();

			// Only rows queued strictly before this instant are read, and the same value is passed
			// to BatchedDeQueuer, so rows queued during the run wait for a later pass.
			long checkPoint = System.currentTimeMillis();
			List<String> keys = getBatch(session, checkPoint, worker);
			// Returns 0, and the finally block still releases the lock and closes the session.
			if (keys.isEmpty()) {
				return 0;
			}

			if (log.isTraceEnabled()) {
				log.trace("indexing batch " + keys);
			}

			index_dir.mkdirs();
			List<Indexable> indexables = worker.getIndexables(session, keys);

			ContentMap luceneIndex = new ContentMap(index_dir);
			//	keysに含まれる項目をインデックスから全削除
			luceneIndex.remove(keys);
			List<String> done = index(index_dir, luceneIndex.getAnalyzer(), indexables);
			//	インデックス出来た項目をdequeue
			deq = new IndexWatcher.BatchedDeQueuer(session.getConnection(), checkPoint);
			deq.setIndexType(worker.getIndexType());
			// Only keys in done are dequeued, so a key whose document failed stays queued for
			// another try.
			for (String key : done) {
				deq.setIndexKey(key);
				deq.addToBatch();
			}
			deq.executeBatch();

			// Counts the keys read, not the documents written.
			return keys.size();
		} finally {
			if (lock != null) {
				lock.unlock();
			}
			if (session != null) {
				session.close();
			}
			if (deq != null) {
				deq.close();
			}
		}
	}

	private List<String> getBatch(DatabaseSession session, long checkPoint, BatchedIndexWorker worker) throws Exception {
		// At most batchSize keys are read: the counter drops after each add and the loop stops at
		// zero. With batchSize 3 and 5 rows, 3 keys are returned. A value of 0 or less never
		// reaches zero, so every matching row is read.
		int batchSize = worker.getBatchSize();
		List<String> result = new ArrayList<String>();
		Connection conn = session.getConnection();

		String sql = "SELECT INDEX_KEY from TBL_HBK_INDEXER_QUEUE"
			+ " WHERE INDEX_TYPE = ? AND QDATE < ?";
		ResultSet rset = null;
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(sql);
			st.setString(1, worker.getIndexType());
			st.setLong(2, checkPoint);

			rset = st.executeQuery();
			while (rset.next()) {
				result.add(rset.getString("index_key"));
				if (--batchSize == 0) {
					break;
				}
			}
			return result;
		} finally {
			DbUtils.closeQuietly(rset);
			DbUtils.closeQuietly(st);
		}
	}

	private List<String> index(File index_dir, Analyzer analyzer, Collection<Indexable> formItemDataIndexables) throws Exception {
		IndexWriter writer = null;
		List<String> done = new ArrayList<String>();
		if (formItemDataIndexables.isEmpty()) {
			return done;
		}

		try {
			// A new index is created only when none exists, so existing documents are kept.
			boolean create = !IndexReader.indexExists(index_dir);
			// Up to 20 tries one second apart; an IOException, for example from a held write lock,
			// triggers a retry, and a writer still null after 20 tries raises ContentMapException.
			for (int r = 0; r < 20; r++) {
				try {
					writer = new IndexWriter(index_dir, analyzer, create);
				} catch (IOException e) {
					log.error("Lucene trouble!", e);
					Thread.sleep(1000);
					log.debug("wait write.lock : FormItemData");
					continue;
				}
				break;
			}
			if (null == writer) {
				throw new ContentMapException("Too many lucene troubles, abort after"
						+ 20 + " attempts");
			}
			writer.setUseCompoundFile(ContentMap.useCompoundFile());

			// 書き込む
			for (Indexable element : formItemDataIndexables) {
				try {
					final String key = element.getIndexKey();
					final Indexable.IndexInfo info = element.getIndexInfo();

					// A null IndexInfo counts as done, so the key is dequeued with no document
					// left in the index.
					if (null == info) {
						done.add(key);
						log.trace("skipping empty indexable " + key);
						continue;
					}
					Document doc = ContentMap.getDocumentForIndexable(key, info);

					writer.addDocument(doc);
					done.add(key);
					log.trace("indexed " + key);
				} catch (Exception e) {
					// The key is not added to done, so its queue row remains.
					log.error("failed to index FormItemData", e);
				}
			}

			// nextInt(1000) is uniform over 0 to 999 and is compared with one fixed value, so
			// about one call in a thousand tries optimize; an optimize failure is only logged.
			if (237 == RandomUtils.nextInt(1000)) {
				//	大体千回に一回の割り合い
				if (IndexWatcher.FailOverConfig.isOptimizeEnabled()) {
					try {
						writer.optimize();
						log.info("optimized Lucene index");
					} catch (Exception e) {
						log.error("failed to optimize Lucene index", e);
					}
				} else {
					log.info("optimize disabled.");
				}
			}

			return done;
		} finally {
			// The writer is closed even when writing threw.
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Supplies the batch path: the type, the batch size, the index directory and a separate lock
	 * name, and it turns a list of queue keys into Indexables.
	 */
	public interface BatchedIndexWorker {

		List<Indexable> getIndexables(DatabaseSession session, List<String> keys) throws Exception;

		String getIndexType();

		int getBatchSize();

		File getIndexDir();

		String getIndexLockFileName();
	}

	/**
	 * Supplies the single-item path: it resolves one queue entry, and a null return means the
	 * entry is dropped.
	 */
	public interface IndexWorker {

		Indexable getNextIndexable(DatabaseSession session, String key, long qdate) throws Exception;

		String getIndexType();
	}
}
