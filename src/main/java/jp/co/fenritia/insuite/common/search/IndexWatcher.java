/*
 * Runs a low-priority background thread that reads the indexing queue table, counted per index
 * type, and hands each type and its count to the Indexer. start() decides whether the thread runs
 * at all, checking the configured search service, this host's fail-over mode and whether the
 * indexer has workers. run() loops until terminated: it waits for failOver.startWork(), skips
 * indexing while an external file lock is held, and otherwise indexes each queued type and calls
 * endWork. It then sleeps 1 s after work or 30 s when idle. FailOverConfig caches one per-process
 * setting for this host, and the static helpers insert or delete queue rows.
 */
package jp.co.fenritia.insuite.common.search;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.lock.FailOver;
import jp.co.fenritia.insuite.system.lock.FailOver.FailOverMode;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ドキュメントの検索インデックスをバックグランドで作成するスレッド。
 * 
 */
public class IndexWatcher extends DaemonThread {
	// 設定キー
	private static final String CONFIG_WATCHER_LOCK_TIMEOUT = "system.lucene.index-watcher.lock-timeout";
	private static final String CONFIG_WATCHER_OPTIMIZE_LOCK_ERROR_AFTER_MINUTES = "system.lucene.index-watcher.optimize-lock.error-after-minutes";

	// ログオブジェクト
	private static Log log = LogFactory.getLog(IndexWatcher.class);

	/** Watcherロック取得失敗までの秒数(FO用) デフォルト=600 (10min) */
	private static final int DEFAULT_WATCHER_LOCK_TIMEOUT = 10 * 60;

	/** キュー監視間隔(m秒) */
	private final static long QUEUE_BREATH_INTERVAL = 1000; // 1 sec

	/** アイドル時の監視間隔(m秒) */
	private final static long QUEUE_POLLING_INTERVAL = 30 * 1000; // 30 sec

	/** インデクサへの参照 */
	private final Indexer myIndexer;

	/**
	 * Built in start(), or in run() when the thread was started without start() having set it;
	 * run() dereferences it throughout, so it must be non-null before the loop.
	 */
	private FailOver failOver;

	/** Watcherロック取得失敗までの秒数(FO用) デフォルト=600 (10min) */
	private int watcherLockTimeout = DEFAULT_WATCHER_LOCK_TIMEOUT;

	/** ロックエラーとするまでの分数 (0=無効) */
	private int optimizeLockErrorAfterMinutes;

	/**
	 * コンストラクタ。
	 *
	 * @param indexer
	 *            Indexオブジェクト。インデックスが指すインデックスは、今現在検索にかけられているインデックスオブジェクトでなければならない。
	 */
	public IndexWatcher(Indexer indexer) {
		this.myIndexer = indexer;
	}

	/**
	 * Watcherの開始処理。
	 */
	public void start() {
		// 設定で Luceneになっていない場合は待機しません
		try {
			// An empty service name, "lucene" in any letter case, or any exception while reading
			// the setting all let start-up continue; only a different non-empty service name stops
			// it.
			String usedServiceName = Application.getHibikiApplication().getSystemDefault()
					.getString("system.fullTextSearch.service");
			if (!StringUtils.isEmpty(usedServiceName) && !"lucene".equalsIgnoreCase(usedServiceName)) {
				return;
			}
		} catch (Exception e) {
			;
		}

		// フェイルオーバー設定
		FailOver.FailOverMode mode = FailOverConfig.getFailOverMode();
		// FailOverConfig yields OFF when this host cannot be resolved, is not listed, has an
		// invalid mode, or the setting cannot be read.
		if (mode == FailOverMode.OFF) {
			log.info("IndexWatcher failOverMode is OFF, IndexWatcher will not be started.");
			return;
		}

		// ロックタイムアウト
		Configuration config = Application.getHibikiApplication().getSystemDefault();
		try {
			// Both keys are read in one try block, so a bad value in either one resets only the
			// lock timeout to 600 s; optimizeLockErrorAfterMinutes keeps its earlier value, 0 on a
			// fresh instance.
			watcherLockTimeout = config.getInt(CONFIG_WATCHER_LOCK_TIMEOUT, DEFAULT_WATCHER_LOCK_TIMEOUT);
			optimizeLockErrorAfterMinutes = config.getInt(CONFIG_WATCHER_OPTIMIZE_LOCK_ERROR_AFTER_MINUTES, 0);
		} catch (Exception e) {
			String message = "Invalid settings on " + CONFIG_WATCHER_LOCK_TIMEOUT + ", use default 10 minutes";
			log.warn(message, e);
			watcherLockTimeout = DEFAULT_WATCHER_LOCK_TIMEOUT;
		}

		// フェイルオーバーの開始
		failOver = new FailOver(mode, IndexWatcher.class.getSimpleName(), Application.getHibikiApplication()
				.getLockManager(), watcherLockTimeout) {
			// Each time this node becomes active, the overridden hook delays work by 10 s; an
			// interrupt only logs, and the interrupt status is not restored.
			@Override
			protected void onActive() {
				// 有効になった直後なので 10 秒遅らせる
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					log.warn("sleep interrupted", e);
				}
			}
		};

		// インデクサがない場合や、そのワーカーがない場合は起動しない
		if (myIndexer == null) {
			// failOver has already been assigned here, so a later run() would reuse it rather than
			// build a PRIMARY one.
			log.error("IndexWatcher needs an indexer! Will not be started.");
			return;
		}
		// super.start() is reached only when the service check, the fail-over mode, the indexer
		// and its workers all allow it.
		if (myIndexer.hasWorkers()) {
			super.start();
		} else {
			log.info("IndexWatcher will not be started, because there are no IndexWorkers.");
		}
	}

	/**
	 * true のときこのIndexWatcherを開始する。
	 * 
	 * @param start
	 *            開始するかどうかを表すブール値。
	 */
	public void start(boolean start) {
		if (start) {
			start();
		}
	}

	/**
	 * メインルーチン。
	 */
	public void run() {

		// Reached when run() is entered without start() having created failOver; this fallback
		// always uses PRIMARY mode and has no 10 s onActive delay.
		if (failOver == null) {

			// タイムアウト秒数の設定を再読込する
			Configuration config = Application.getHibikiApplication().getSystemDefault();
			try {
				watcherLockTimeout = config.getInt(CONFIG_WATCHER_LOCK_TIMEOUT, DEFAULT_WATCHER_LOCK_TIMEOUT);
			} catch (Exception e) {
				String message = "Invalid settings on " + CONFIG_WATCHER_LOCK_TIMEOUT + ", use default 10 minutes";
				log.warn(message, e);
				watcherLockTimeout = DEFAULT_WATCHER_LOCK_TIMEOUT;
			}

			// 念の為もう一回FailOverを初期化する
			failOver = new FailOver(FailOver.FailOverMode.PRIMARY, IndexWatcher.class.getSimpleName(),
					Application.getHibikiApplication().getLockManager(), watcherLockTimeout);
		}

		// The thread name carries the mode, for example "IndexWatcher (SECONDARY)", so log lines
		// show which role this node has.
		setName(IndexWatcher.class.getSimpleName() + " (" + failOver.getMode() + ")");
		setPriority(Thread.MIN_PRIORITY);
		log.info(failOver.getMode() + " IndexWatcher thread started.");
		do {
			try {
				while (true) {
					// Polls every 30 s until startWork() returns true; an interrupt during this
					// sleep jumps to the empty catch and then to the termination check.
					if (failOver.startWork()) {
						break;
					} else {
						sleep(QUEUE_POLLING_INTERVAL);
					}
				}
				if (isTerminated()) {
					break;
				}

				// インデクシングを行ったか
				boolean didSomething = false;

				// 外部 lock の状況
				FileLock lock = FailOverConfig.getExternalLock();
				// While another party holds the external lock, this pass indexes nothing, so
				// didSomething stays false and the pass ends with the 30 s sleep.
				if (lock != null && lock.isLocked()) {
					// 外部ロックがかかっている
					boolean logged = false;
					if (optimizeLockErrorAfterMinutes > 0) {
						File lockFile = new File(lock.getName());
						// ロックファイルの更新日時からの経過分数を見る
						if (lockFile.exists()) {
							// Age is taken from the lock file's modification time and truncated to
							// whole minutes. For example, 125 s gives 2; with a threshold of 2
							// this logs at error level, and with 3 it logs at info.
							int durationInMinutes = (int) ((System.currentTimeMillis() - lockFile.lastModified()) / (1000 * 60));
							if (durationInMinutes >= optimizeLockErrorAfterMinutes) {
								log.error("External lock \"" + lock.getName() + "\" occupied, " + "indexing suspended for ["
										+ durationInMinutes + "] minutes.");
								logged = true;
							}
						}
					}
					if (!logged) {
						log.info("External lock \"" + lock.getName() + "\" occupied, indexing suspended.");
					}
				} else {
					// 外部ロックがかかってない
					// インデックスキューを問い合わせる
					Map<String, Number> counts = checkQueue();
					if (!counts.isEmpty()) {
						boolean isMyLock = false;
						try {
							// Without a configured external lock, indexing proceeds directly; with
							// one, lock() must return true, and a false result skips indexing
							// without logging.
							if (lock == null || lock.lock()) {
								if (lock != null) {
									isMyLock = true;
									log.info(String.format("Obtained external lock \"%s\"", lock.getName()));
								}
								// インデクシングの実行
								for (Iterator<Entry<String, Number>> it = counts.entrySet().iterator(); it.hasNext();) {
									Entry<String, Number> element = it.next();
									// didSomething becomes true if any type reports work, and
									// updateWork() runs after each type so failOver sees progress
									// during long passes.
									didSomething |= myIndexer.index(element.getKey(), element.getValue().intValue());
									failOver.updateWork();
								}
							}
						} catch (IOException ioe) {
							log.info("Cannot obtain external lock \"" + lock.getName() + "\", indexing suspended.");
						} finally {
							// isMyLock is set only after this pass obtained the lock, so a lock
							// held by someone else is never released here.
							if (lock != null && isMyLock) {
								try {
									lock.unlock();
									log.info(String.format("Released external lock \"%s\"", lock.getName()));
								} catch (IOException e) {
									log.info("Error on unlock OptimizeLock", e);
								}
							}
						}
					}
				}
				// Reached on both lock branches, but skipped when an exception jumps to the catch
				// blocks below.
				failOver.endWork();
				// 捗ったときはチョットだけ休み、無いときは長めに
				if (didSomething) {
					sleep(QUEUE_BREATH_INTERVAL);
				} else {
					sleep(QUEUE_POLLING_INTERVAL);
				}
			} catch (InterruptedException e) {
				//
			} catch (Exception ex) {
				// Any other failure is logged and the loop retries after 30 s rather than ending
				// the thread.
				log.error("IndexWatcher failed, retry after " + QUEUE_POLLING_INTERVAL + " ms.", ex);
				try {
					// エラー時に一旦休んでリトライ
					sleep(QUEUE_POLLING_INTERVAL);
				} catch (InterruptedException e) {
					//
				}
			}
		} while (!isTerminated());
		// Released once the loop ends on isTerminated(); an interrupt alone does not end the loop.
		failOver.release();
		log.info("IndexWatcher thread is now being terminated...");
	}

	/**
	 * IndexWatcherに設定された設定値を持つクラスです。
	 * 
	 */
	public static class FailOverConfig {
		/** フェイルオーバーモード */
		private static final String CONFIG_LUCENE_INDEX_WATCHER_FAIL_OVER = "system.lucene.index-watcher.fail-over";

		/** デフォルトの設定値 = {@link FailOverMode#OFF} */
		private static final FailOverMode DEFAULT_FAILOVER_MODE = FailOverMode.OFF;

		/** optimize 既定値= true */
		private static final boolean DEFAULT_OPTIMIZE_ENABLED = true;

		/** シングルトン */
		private static FailOverConfig conf;

		/** サーバ名 */
		private String server;

		/** フェイルオーバーモード */
		private FailOverMode mode;

		/** optimize */
		private boolean optimizeEnabled;

		/** 外部ロック、無ければ null */
		private FileLock lock;

		/**
		 * フェイルオーバーコンフィグを取得します。
		 * 
		 * @return フェイルオーバーコンフィグ
		 */
		synchronized private static FailOverConfig getFailOverConfig() {
			// Cached after the first call, so configuration changes take effect only after a
			// restart; the method is synchronized so concurrent first callers build the object
			// once.
			if (conf != null) {
				return conf;
			}

			InetAddress ia = null;
			try {
				ia = InetAddress.getLocalHost();
			} catch (UnknownHostException ex) {
				log.info("No IP address for this server could be found, use OFF mode.", ex);
				return conf = getDefaultFailOverConfig();
			}

			Configuration config = Application.getHibikiApplication().getSystemDefault();
			try {
				String servers = config.getString(CONFIG_LUCENE_INDEX_WATCHER_FAIL_OVER);
				// A missing key means PRIMARY for every host, whereas a present key that names no
				// matching host gives OFF.
				if (servers == null) {
					log.info("No FailOver settings, use PRIMARY mode.");
					return conf = getGlobalFailOverConfig();
				}

				// Each comma-separated entry has the form "host MODE [optimize|no-optimize]
				// [lockfile]", split on whitespace into at most four tokens. For example, "app1
				// PRIMARY no-optimize /tmp/idx.lock" gives PRIMARY, optimize off, and that lock
				// file.
				for (String server : servers.split(",")) {
					server = StringUtils.stripToNull(server);
					if (server == null)
						continue;
					String[] setting = server.split("\\s+", 4);
					// Entries with only a host token are ignored.
					if (setting.length < 2)
						continue;
					String host = setting[0];
					String value = setting[1];
					// The host token is compared exactly with this machine's host name or its
					// address text, and the first matching entry wins.
					if (ia.getHostName().equals(host) || ia.getHostAddress().equals(host)) {
						conf = new FailOverConfig();
						conf.server = host;

						conf.mode = DEFAULT_FAILOVER_MODE;

						try {
							// valueOf is case-sensitive, so "primary" fails and the mode stays OFF
							// for this host; the entry is still returned and later entries are not
							// checked.
							conf.mode = FailOverMode.valueOf(value);
						} catch (IllegalArgumentException e) {
							log.warn(String.format("Invalid fail-over mode \"%s\" for server %s, "
									+ "use one of %s/%s/%s. FailOver setting on server %s was ignored.", value, host,
									FailOverMode.PRIMARY, FailOverMode.SECONDARY, FailOverMode.OFF, host));
						}

						conf.optimizeEnabled = DEFAULT_OPTIMIZE_ENABLED;

						// 外部ロックファイルのパス
						String lockFile = null;
						if (setting.length > 2) {
							// Under matches() this pattern accepts exactly "optimize" or
							// "no-optimize". Any other third token is taken as the lock file path,
							// and a fourth token is then ignored.
							if (!setting[2].matches("^optimize|no-optimize$")) {
								lockFile = setting[2];
							} else {
								if (setting[2].equals("no-optimize")) {
									conf.optimizeEnabled = false;
								}
								if (setting.length > 3) {
									lockFile = setting[3];
								}
							}
						}

						// 外部 lock の作成
						if (lockFile != null) {
							try {
								File f = new File(lockFile);
								File dir = f.getParentFile();
								String name = f.getName();
								// The FileLock is built from the path's parent directory and file
								// name; if creation throws IOException, lock stays null and
								// indexing runs without an external lock.
								conf.lock = new FileLock(dir, name, null);
							} catch (IOException e) {
								log.info(String.format("I/O error when create external lock \"%s\", ignore lock.",
										lockFile), e);
							}
						}

						return conf;
					}
				}

				log.info(String.format(
						"FailOver settings not found for this server"
						+ " %s/%s, use OFF mode.",
						ia.getHostName(), ia.getHostAddress()));
				// Reached when no entry matched this host, so the watcher will not start.
				conf = getDefaultFailOverConfig();
			} catch (Exception e) {
				log.info("Cannot read default.xml for " + CONFIG_LUCENE_INDEX_WATCHER_FAIL_OVER + ", use OFF mode.", e);
				conf = getDefaultFailOverConfig();
			}
			return conf;
		}

		/**
		 * OFF指定のフェイルオーバーコンフィグを取得します。
		 * 
		 * @return デフォルトのフェイルオーバーコンフィグ
		 */
		private static FailOverConfig getDefaultFailOverConfig() {
			FailOverConfig config = new FailOverConfig();
			config.server = "localhost";
			config.mode = FailOverMode.OFF;
			// Unlike the PRIMARY default, the OFF configuration also disables optimize.
			config.optimizeEnabled = false;
			return config;
		}

		/**
		 * PRIMARY指定のフェイルオーバーコンフィグを取得します。
		 * 
		 * @return PRIMARY指定のフェイルオーバーコンフィグ
		 */
		private static FailOverConfig getGlobalFailOverConfig() {
			FailOverConfig config = new FailOverConfig();
			config.server = "localhost";
			config.mode = FailOverMode.PRIMARY;
			config.optimizeEnabled = DEFAULT_OPTIMIZE_ENABLED;
			return config;
		}

		/**
		 * このサーバーの設定を取得します。
		 * @return サーバー名
		 */
		public static String getServer() {
			return getFailOverConfig().server;
		}

		/**
		 * PRIMARY かつ optimizeEnabled のときだけ true
		 */
		public static boolean isOptimizeEnabled() {
			// True only for PRIMARY mode with optimize enabled, so SECONDARY and OFF hosts never
			// report optimize as enabled.
			return getFailOverConfig().mode == FailOver.FailOverMode.PRIMARY
					&& getFailOverConfig().optimizeEnabled;
		}

		/**
		 * フェイルオーバーモードを取得します。
		 * <p>ローカル環境の値を返しているので、他サーバノードのフェイルオーバーモードは取得できない。</p>
		 * 
		 * @return フェイルオーバーモード
		 */
		public static FailOverMode getFailOverMode() {
			return getFailOverConfig().mode;
		}

		/**
		 * 外部ロックを取得します。
		 * @return 外部ロック（存在しないときは null)
		 */
		public static FileLock getExternalLock() {
			return getFailOverConfig().lock;
		}
	}

	/**
	 * 検索インデックスキューに問い合わせ。
	 * 
	 * @return index_type ごとのキュー件数のマップ。
	 */
	private Map<String, Number> checkQueue() {
		// Maps index_type to its row count from one GROUP BY query; for example, rows of type
		// "doc", "doc" and "mail" give {doc=2, mail=1}.
		Map<String, Number> result = new HashMap<String, Number>();
		try {
			QueryRunner q = new DatabaseSessionQueryRunner();
			List<Object[]> lines = q.query(
					"select index_type, count(*) from tbl_hbk_indexer_queue group by index_type",
					new ArrayListHandler());
			for (Object[] el : lines) {
				result.put((String) el[0], (Number) el[1]);
			}
		} catch (Exception e) {
			// Errors are logged, not thrown, and the map holds only what was added before the
			// failure, normally nothing.
			log.error("failed to check the indexer queue", e);
		}

		return result;
	}

	/**
	 * インデックスキューへのバッチ登録。
	 */
	public static class BatchedQueuer {
		/**
		 * One prepared statement is reused for all rows: for each row call setIndexKey,
		 * setIndexType and addToBatch, then executeBatch once and finally close.
		 */
		private PreparedStatement sql;

		/**
		 * コンストラクタ
		 * @param conn
		 *            JDBC接続オブジェクト
		 * @throws SQLException
		 *             SQLException
		 */
		public BatchedQueuer(Connection conn) throws SQLException {
			try {
				sql = conn
						.prepareStatement("INSERT INTO TBL_HBK_INDEXER_QUEUE(INDEX_KEY,INDEX_TYPE,QDATE) VALUES(?, ?, ?)");
				// QDATE is fixed at construction, so every row added through this instance gets
				// the same timestamp.
				sql.setLong(3, System.currentTimeMillis());
			} catch (SQLException e) {
				// The statement is closed before rethrowing, because the caller never receives an
				// instance to close.
				DbUtils.closeQuietly(sql);
				throw e;
			} catch (RuntimeException e) {
				DbUtils.closeQuietly(sql);
				throw e;
			}
		}

		/**
		 * 
		 * @param key
		 *            key
		 * @throws SQLException
		 *             SQLException
		 */
		public void setIndexKey(String key) throws SQLException {
			sql.setString(1, key);
		}

		/**
		 * 
		 * @param type
		 *            type
		 * @throws SQLException
		 *             SQLException
		 */
		public void setIndexType(String type) throws SQLException {
			sql.setString(2, type);
		}

		/**
		 * @throws SQLException
		 *             SQLException
		 */
		public void addToBatch() throws SQLException {
			sql.addBatch();
		}

		public void cancel() {
			try {
				sql.cancel();
			} catch (Exception e) {
				;
			}
		}

		/**
		 * @throws SQLException
		 *             SQLException
		 */
		public void executeBatch() throws SQLException {
			sql.executeBatch();
		}

		public void close() {
			DbUtils.closeQuietly(sql);
			// Wakes threads waiting on the IndexWatcher class monitor, in the same way addToQueue
			// does after its insert.
			synchronized (IndexWatcher.class) {
				IndexWatcher.class.notifyAll();
			}
		}
	}

	/**
	 * インデックスキューからのバッチ削除。
	 */
	public static class BatchedDeQueuer {
		private PreparedStatement sql;

		/**
		 * コンストラクタ
		 * @param conn
		 *            JDBC接続オブジェクト
		 * @param checkPoint
		 *            checkPoint
		 * @throws SQLException
		 *             SQLException
		 */
		public BatchedDeQueuer(Connection conn, long checkPoint)
				throws SQLException {
			try {
				sql = conn
						.prepareStatement("DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_KEY = ? AND INDEX_TYPE = ? AND QDATE < ?");
				// Only rows queued strictly before checkPoint are deleted; with checkPoint 1000, a
				// row with QDATE 999 is removed, while a row queued again at 1000 is kept for the
				// next pass.
				sql.setLong(3, checkPoint);
			} catch (SQLException e) {
				DbUtils.closeQuietly(sql);
				throw e;
			} catch (RuntimeException e) {
				DbUtils.closeQuietly(sql);
				throw e;
			}
		}

		/**
		 * 
		 * @param key
		 *            key
		 * @throws SQLException
		 *             SQLException
		 */
		public void setIndexKey(String key) throws SQLException {
			sql.setString(1, key);
		}

		/**
		 * 
		 * @param type
		 *            type
		 * @throws SQLException
		 *             SQLException
		 */
		public void setIndexType(String type) throws SQLException {
			sql.setString(2, type);
		}

		/**
		 * @throws SQLException
		 *             SQLException
		 */
		public void addToBatch() throws SQLException {
			sql.addBatch();
		}

		public void cancel() {
			try {
				sql.cancel();
			} catch (Exception e) {
				log.error("failed to cancel batched deletion from indexer queue", e);
			}
		}

		/**
		 * @throws SQLException
		 *             SQLException
		 */
		public void executeBatch() throws SQLException {
			sql.executeBatch();
		}

		public void close() {
			DbUtils.closeQuietly(sql);
		}
	}

	/**
	 * インデックスキューに追加する。
	 * 
	 * @param q
	 *            QueryRunner
	 * @param indexable
	 *            indexable
	 * @throws SQLException
	 *             SQLException
	 */
	public static void addToQueue(QueryRunner q, Indexable indexable)
			throws SQLException {
		// QDATE is the current time in milliseconds, the value that BatchedDeQueuer compares
		// against its checkPoint.
		addToQueue(q, indexable.getIndexableType(), indexable.getIndexKey(),
				Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * @deprecated use addToQueue(QueryRunner q, Indexable indexable)
	 * @param db
	 *            DatabaseSession
	 * @param indexable
	 *            indexable
	 * @throws SQLException
	 *             SQLException
	 */
	@Deprecated
	public static void addToQueue(DatabaseSession db, Indexable indexable)
			throws SQLException {
		addToQueue(new DatabaseSessionQueryRunner(db), indexable);
	}

	/**
	 * 
	 * @param q
	 *            QueryRunner
	 * @param indexType
	 *            indexType
	 * @param indexKey
	 *            indexKey
	 * @param qDate
	 *            qDate
	 * @throws SQLException
	 *             SQLException
	 */
	public static synchronized void addToQueue(QueryRunner q, String indexType,
			String indexKey, Long qDate) throws SQLException {
		// The method is static synchronized, so it holds the IndexWatcher class monitor that
		// notifyAll below requires; without it, notifyAll would throw
		// IllegalMonitorStateException.
		q.update(
				"INSERT INTO TBL_HBK_INDEXER_QUEUE(INDEX_KEY,INDEX_TYPE,QDATE) VALUES(?, ?, ?)",
				indexKey, indexType, qDate);
		IndexWatcher.class.notifyAll();
	}

	/**
	 * インデックスキューを全件削除する。
	 * 
	 * @throws SQLException
	 *             SQLException
	 */
	public void clearIndexQueue() throws SQLException {
		// Deletes every queued row of every type without indexing any of them.
		new DatabaseSessionQueryRunner().update("DELETE FROM TBL_HBK_INDEXER_QUEUE");
	}

	/**
	 * Waits for a completion of the QUEUE flushing. The caller synchronously
	 * wait for a complete with this method.
	 */
	public void flushIndexQueue() {
		Map<String, Number> counts;
		// Indexes every queued type on the calling thread and repeats until a query returns no
		// rows. It does not check the external lock or failOver, and it stops early if the queue
		// query fails, because checkQueue() then returns an empty map.
		while (!(counts = checkQueue()).isEmpty()) {
			// インデクシングの実行
			for (Iterator<Entry<String, Number>> it = counts.entrySet().iterator(); it.hasNext();) {
				Entry<String, Number> element = it.next();
				myIndexer.index(element.getKey(), element.getValue().intValue());
			}
		}
	}
}
