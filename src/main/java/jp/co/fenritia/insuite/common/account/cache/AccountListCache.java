/*
 * Caches account lists in memory as arrays of account IDs under caller-chosen string keys, and
 * builds a fresh AccountList from those IDs on every hit. Each entry is timestamped on put and
 * dropped lazily by get once it is older than the cache age, which init reads from configuration;
 * a non-positive age turns get and put into no-ops. After init and after every clear, preload acts
 * on the LoadMode: it either walks the root accounts and their subordinates synchronously, or
 * starts a low-priority daemon thread that repeatedly queues subordinates of the preload target
 * and refreshes them in random order. The map is guarded by the cache's own monitor, while the
 * thread's queue and target are guarded by the thread's monitor.
 */
package jp.co.fenritia.insuite.common.account.cache;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.CacheableAccount;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountListCache implements AccountCache {

	private static Log log = LogFactory.getLog(AccountListCache.class);

	/**
	 * キャッシュペア1組分
	 */
	static class CacheEntry {

		/**
		 * キャッシュ格納日時
		 */
		long lud;

		/**
		 * 格納された AccountList に含まれるアカウントIDの配列
		 */
		int[] accountIdList;
	}

	/**
	 * メモリキャッシュ
	 */
	private final HashMap<String, CacheEntry> ludMap = new HashMap<String, CacheEntry>();

	/**
	 * Set by init and used both to build every returned AccountList and to load accounts, so init
	 * must run before any get hit or preload.
	 */
	private AccountManager accountManager = null;

	public enum LoadMode {
		/**
		 * 必要となったときにのみロードする
		 */
		PASSIVE,
		/**
		 * 起動時に同期的にルートアカウントのプリロードを行う
		 */
		PRELOAD_SYNC,
		/**
		 * 非同期にプリロードを行う
		 */
		PRELOAD_ASYNC
	}

	/**
	 * プリロードモード
	 */
	private LoadMode mode = LoadMode.PASSIVE;

	/**
	 * キャッシュの先読み込み用スレッド
	 */
	private AccountListPreloadThread preloadThread = null;

	/**
	 * This overload can only pick PRELOAD_ASYNC or PASSIVE; PRELOAD_SYNC is reached only through
	 * setLoadMode before the two-argument init.
	 */
	public void init(AccountManager accountManager, ServletContext app, boolean enablePreloadThread)
			throws Exception {
		if (enablePreloadThread) {
			mode = LoadMode.PRELOAD_ASYNC;
		} else {
			mode = LoadMode.PASSIVE;
		}
		init(accountManager, app);
	}

	public void init(AccountManager accountManager, ServletContext app) throws Exception {

		this.accountManager = accountManager;

		// If configuration is missing or the read fails, cacheAge keeps its current value, which
		// is 0 unless setCacheAge was called, and caching stays disabled.
		final Configuration conf = Application.getHibikiApplication().getSystemDefault();
		if (conf != null) {
			try {
				cacheAge = conf.getLong(CONF_CACHE_AGE,
						new Long(DEFAULT_CACHE_AGE));
			} catch (Exception e) {
				log.error("Failed to fetch list-cache-age configuration. " + e.getMessage(), e);
			}
		}

		// Preloading at init happens only inside a servlet context and only when caching is
		// enabled, because preloaded data would otherwise never be read from here.
		if (app != null && getCacheAge() > 0) {
			preload();
		}
	}

	/**
	 * プリロードを実行します
	 */
	private void preload() {
		switch (mode) {
			case PRELOAD_SYNC:
				loadPreloadTargetSynchronously(0);
				break;
			case PRELOAD_ASYNC:
				// clear() calls this holding the monitor the running thread needs, so that thread
				// is not joined here; it refills its queue on its next pass instead.
				if (preloadThread != null && preloadThread.isAlive()) {
					// With lastCheck at 0, now - lastCheck exceeds checkSpan on the thread's next
					// pass, so the target is re-queued as soon as its queue is empty instead of
					// after a full cache age.
					preloadThread.setLastCheckTime(0);
					break;
				}
				preloadThread = new AccountListPreloadThread(this.accountManager);
				preloadThread.setCacheObject(this);
				// The target comes from configuration, or from the root accounts when nothing is
				// configured, and is read only when a new thread starts.
				preloadThread.setPreloadTarget(loadPreloadTarget());
				preloadThread.setPriority(Thread.MIN_PRIORITY);
				preloadThread.start();
				break;

			default:
				break;
		}

	}

	/**
	 * Preloader スレッドを終了させます
	 * サーブレット終了時などに呼び出してください
	 */
	public void terminate() {
		// Does nothing when no asynchronous preload thread was ever started.
		if (preloadThread != null) {
			preloadThread.terminate();
		}
	}

	public void addPreloadTarget(AccountList add) {
		// Target changes reach only the asynchronous thread; in the other modes, or before a
		// thread exists, they are dropped.
		if (preloadThread != null) {
			preloadThread.addPreloadTarget(add);
		}
	}

	public void removePreloadTarget(AccountList remove) {
		if (preloadThread != null) {
			preloadThread.removePreloadTarget(remove);
		}
	}

    /**
     * 満了時間。デフォルトは 1 時間
     */
    private long cacheAge;

    public long getCacheAge() {
		return this.cacheAge;
	}

    /**
     * 満了時間(millisec)を設定します
     * @param cacheAge
     */
    public void setCacheAge(long cacheAge) {
		this.cacheAge = cacheAge;
	}

    /**
     * The age check uses a strict comparison, so with an age of 3,600,000 an entry stored at
     * 1,000,000 is still valid at 4,600,000 and expired at 4,600,001.
     */
    private boolean isExpired(CacheEntry entry) {
		return System.currentTimeMillis() - entry.lud > getCacheAge();
    }

    public AccountList get(String key) {

		if (getCacheAge() <= 0) {
			return null;
		}

		// Lookup and eviction share one monitor, so a concurrent put cannot slip in between the
		// expiry check and the removal; the nested call to remove re-enters the same monitor.
		synchronized (this) {
			CacheEntry entry = ludMap.get(key);
			if (entry == null) {
				return null;
			}

			if (isExpired(entry)) {
				if (log.isTraceEnabled()) log.trace("AccountListCache(key=" + key
						+ ") has been expired (" + System.currentTimeMillis() + ")");

				// Eviction is lazy: an entry that is never read again stays in the map, and counts
				// in getSize, until remove or clear.
				remove(key);
				return null;
			}

			if (log.isTraceEnabled()) {
				log.trace("Hit AccountList(key=" + key + ") on memory AccountListCache. This object will expire at " + entry);
			}

			// Each hit returns a newly built list, so callers can modify it without changing the
			// cached IDs.
			return toAccountList(entry);
		}
	}

	/**
	 * An entry stored from an empty list holds a null array, and this turns it back into an empty
	 * list created by the account manager.
	 */
	private AccountList toAccountList(CacheEntry entry) {
		if (entry == null) {
			return null;
		}

		final int[] list = entry.accountIdList;

		final AccountList result = accountManager.createAccountList();

		if (list == null || list.length == 0) {
			return result;
		}

		for (int i : list) {
			result.add(i);
		}
		return result;
	}

	public void put(String key, AccountList accountList) {

		if (getCacheAge() <= 0) {
			return;
		}

		// Every entry is stamped with the time it is put, so putting the same key again replaces
		// the old IDs and restarts the age.
		put(key, accountList, System.currentTimeMillis());
	}



	/**
	 * @param key キャッシュを識別する文字列。他の AccountList オブジェクトと区別ができればよい
	 * @param accountList キャッシュ対象の AccountList
	 * @param cachedDate キャッシュ格納日時
	 */
	private void put(String key, AccountList accountList, long cachedDate) {

		if (getCacheAge() <= 0) {
			return;
		}

		CacheEntry entry = new CacheEntry();
		entry.lud = cachedDate;
		// The IDs are copied into an int array, so later changes to the caller's list do not reach
		// the cache; an empty list leaves the array null.
		if (! accountList.isEmpty()) {
			entry.accountIdList = Ints.toArray(accountList.getIdList());
		}

		// The array is built outside the lock, and only the map write is guarded.
		synchronized (this) {
			ludMap.put(key, entry);
		}
		if (log.isTraceEnabled()) {
			log.trace("Put '" + key + "' into memory AccountListCache.");
		}
    }

	/**
	 * Removing a key that is not present does nothing.
	 */
	public synchronized void remove(String key) {

		if (ludMap.containsKey(key)) {
			ludMap.remove(key);
			if (log.isTraceEnabled()) log.trace("#remove(" + key + ") (" + System.currentTimeMillis() + ")");
		}

	}

	/**
	 * プリロードする対象アカウントIDを読み込みます<br />
	 * 基本設定(key:system.account.list-cache-preload)に記述された対象を読み込みます。
	 * 設定が無い場合はルートアカウントを対象とします
	 */
	private AccountList loadPreloadTarget() {

		// defaultPreloadTarget is evaluated before getString runs, so the root accounts are
		// fetched even when the key is configured, and a failure there also ends with an empty
		// seed.
		Configuration conf = Application.getHibikiApplication().getSystemDefault();

		String seed;
		try {
			seed = conf.getString(CONF_PRELOAD_ACCOUNTS, defaultPreloadTarget());
		} catch (Exception e) {
			seed = "";
			log.info("Failed read config " + CONF_PRELOAD_ACCOUNTS + ", AccountList preload disabled.", e);
		}

		// For example, "12, 34,abc,0" yields 12 and 34: "abc" is logged as invalid and 0 is
		// skipped. An empty seed splits into one empty element, whose parse failure is logged, and
		// the target stays empty.
		String[] accountIdArray = seed.split(",");

		AccountList preloadTarget = accountManager.createAccountList();
		for (String element : accountIdArray) {
			try {
				String strAccountId = element.trim();
				int accountId = Integer.parseInt(strAccountId);

				if (accountId > 0) {
					preloadTarget.add(accountId);
				}
			} catch (NumberFormatException e) {
				log.error("Invalid Number format for '"
						+ "system.account.list-cache-age" + "'");
			} catch (Exception e) {
				if (log.isTraceEnabled()) {
					log.error(e);
				}
			}
		}

		return preloadTarget;
	}

	/**
	 * デフォルトの preload target を生成します
	 * @return ルートアカウントIDのカンマ区切り文字列
	 * @throws Exception
	 */
	private String defaultPreloadTarget() throws Exception {
		// Roots [1, 5, 9] give "1,5,9"; no roots give an empty string.
		final int[] rootAccountId = accountManager.getRootAccounts();
		final StringBuilder defaultPreloadTarget = new StringBuilder();
		for (int element : rootAccountId) {
			if (defaultPreloadTarget.length() > 0) {
				defaultPreloadTarget.append(",");
			}
			defaultPreloadTarget.append(element);
		}
		return defaultPreloadTarget.toString();
	}

    /**
     * preload runs while this monitor is still held, so with PRELOAD_SYNC every get and put waits
     * for the whole synchronous load, and with PRELOAD_ASYNC the running thread is only nudged.
     */
    @Override
    public synchronized void clear() {

		long beginTime = 0;

		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			ludMap.clear();

		} finally {
			if (log.isInfoEnabled()) {
				log.info("AccountListCache has been all cleared.");
			}
			if (log.isTraceEnabled()) {
				log.trace("#clear() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}

		// Unlike init, this preload does not check for a servlet context or a positive cache age.
		preload();
	}


    /////////////////////////////////////////////////////////
    // SPI

    /** キャッシュのエントリの有効期限（ミリ秒）です */
    private static final long DEFAULT_CACHE_AGE = 60 * 60 * 1000L;

    /** キャッシュのエントリの有効期限（ミリ秒）の設定キーです */
    private static final String CONF_CACHE_AGE = "system.account.list-cache-age";

    /**
     * AccountListPreloadThread がアカウントを一件プリロードするごとに待機する時間のデフォルトです（ミリ秒）
     */
    private static final long DEFAULT_PRELOAD_WAIT = 10;

    /** AccountListPreloadThread がアカウントを一件プリロードするごとに待機する時間（ミリ秒）の設定キーです */
    private static final String CONF_PRELOAD_WAIT = "system.account.list-cache-preload-wait";

    /**
     * 先読み込みするアカウントIDのカンマ区切りリストの設定キーです
     */
    private static final String CONF_PRELOAD_ACCOUNTS = "system.account.list-cache-preload";

    /** 事前読み込み待ち時間（ミリ秒） */
    private Long preloadWait = null;

    /**
     * プリロード待ち時間（Preloader へのインターバル）（ミリ秒）を返します。 <br>
     * 設定(Configuration)で {@link #CONF_PRELOAD_WAIT} が指定されているか、設定から読み取れなければ
     * {@link #DEFAULT_PRELOAD_WAIT} を使用します。
     * @return プリロード待ち時間（Preloader へのインターバル）（ミリ秒）。
     * 設定されていない場合は 0
     */
    private long getPreloadWait() {
		// Double-checked lazy read; if configuration is missing or the read fails, the field stays
		// null, the read is tried again on the next call, and 0 (no wait) is returned.
		if (this.preloadWait == null) {
			synchronized (this) {
				if (this.preloadWait == null) {
					Configuration conf = Application.getHibikiApplication().getSystemDefault();
					if (conf != null) {
						try {
							// config から読み取り
							this.preloadWait = conf.getLong(CONF_PRELOAD_WAIT, Long
								.valueOf(DEFAULT_PRELOAD_WAIT));
						} catch (Exception e) {
							log.error("Failed to get preload-wait", e);
						}
					}
				}
			}
		}

		return this.preloadWait != null ? this.preloadWait.longValue() : 0;
	}


    //////////////////////////////////
    // プリロード専用スレッド


    /**
     * アカウントデータのプリロードを行うスレッドです
     * 本クラスとセットで利用されます
     *
     */
    private static class AccountListPreloadThread extends DaemonThread {

		/** {@link #log} */
		private static Log log = LogFactory.getLog(AccountListPreloadThread.class);

		/**
		 * 一回の preloadAccount() でプリロードを続ける時間（ミリ秒）
		 */
		private static final long TIME_TO_LOAD = 300L;

		/**
		 * 待機時間（ミリ秒）
		 */
		private static final long SLEEP = 1000;

		/**
		 * Back reference read for the cache age and the preload wait, so it must be set before
		 * start, as preload does.
		 */
		AccountListCache cache = null;

		/** プリロード対象のアカウント */
		private AccountList preloadTarget = null;

		/** プリロードするアカウントのキュー */
		private final List<Integer> queue = new ArrayList<Integer>();

		private AccountManager accountManager = null;


		private AccountListPreloadThread(AccountManager accountManager) {
			super();
			this.setName("AccountListCache-PreloadThread");

			this.accountManager = accountManager;
		}

		protected void setCacheObject(AccountListCache cache) {
			this.cache = cache;
		}

	    /**
	     * アカウント読み込みキューに追加します
	     * @param accountId
	     */
	    protected synchronized void addQueue(Integer accountId) {
	    	// Duplicates are dropped by a linear contains scan, so an account listed under several
	    	// targets is loaded once per round.
	    	if (!this.queue.contains(accountId)) {
	    		this.queue.add(accountId);

	    		if (log.isTraceEnabled()) {
	    			log.trace("#addQueue(accountId=" + accountId.toString() + ") (" + System.currentTimeMillis() + ")");
	    		}
	    	}
	    }

	    /**
	     * アカウントリストのすべての要素をキャッシュの先読みキューに追加します。
	     * @param accountList
	     */
	    protected synchronized void addQueue(AccountList accountList) {
	    	// A null list is ignored.
	    	if (accountList != null) {
	    		for (Integer accountId : accountList.getIdList()) {
	    			addQueue(accountId);
	    		}
	    	}
	    }

	    private synchronized boolean isQueueEmpty() {
	    	return this.queue.isEmpty();
	    }

		/**
		 * preloadTarget からアカウントのSubordinateAccountList を取り出して、
		 * preloadQueueに Push します。
		 */
		public synchronized void addPreloadTargetToQueue() {

			if (log.isTraceEnabled()) {
				log.trace("Re-Queueing preload target accounts (" + System.currentTimeMillis() + ")");
			}

			// A refill happens only when the queue is empty, so one round finishes before the next
			// begins. It queues the accounts returned by each target's
			// getSubordinateAccountList(0), and a failure for one target is logged without
			// stopping the others.
			if (this.preloadTarget != null && this.isQueueEmpty()) {
				for (Account target : this.preloadTarget.getObjectList()) {
					if (target != null) {
						try {
							addQueue(target.getSubordinateAccountList(0));
						} catch (Exception e) {
							AccountListPreloadThread.log.error(null, e);
						}
					}
				}
			}
		}

		@Override
		public void run() {
			// The thread sleeps for 1 s at a time during the first 20 s. Because lastCheck starts
			// at startupTime and checkSpan at 0, the first refill comes right after that;
			// checkSpan then becomes the cache age, so with 3,600,000 ms the next refill comes no
			// earlier than an hour later, and only once the queue has drained.
			long startupTime = System.currentTimeMillis();
			this.setLastCheckTime(startupTime);
			long checkSpan = 0;

			while (true) {
				try {
					long now = System.currentTimeMillis();
					// 起動直後の 20 秒間はプリロードしない
					if (now - startupTime > 20 * 1000L)
					{
						// If the queue is not yet empty when the span has passed, lastCheck is
						// left unchanged and the refill is tried again on the next pass.
						if (now - this.lastCheck > checkSpan) {
							if (this.preloadTarget != null) {
								if (this.isQueueEmpty()) {
									this.addPreloadTargetToQueue();
									checkSpan = this.cache.getCacheAge();
									this.lastCheck = now;
								}
							}
						}
						// A pass that loaded nothing, because the queue was empty or held no
						// cacheable account, sleeps 1 s before looping.
						if (preloadAccount() == 0) {
							Thread.sleep(SLEEP);
						}
					} else {
						long sleep = SLEEP;
						Thread.sleep(sleep);
					}
				}
				catch (InterruptedException e) {
					// Only interrupts during this loop's own sleeps end the thread; isTerminated
					// is checked after every pass.
					break;
				}

				if (this.isTerminated()) {
					break;
				}
			}
		}

		/**
		 * Start of the current refill span; preload() sets it to 0 to force an early refill.
		 */
		private long lastCheck = 0;

		public void setLastCheckTime(long lastCheck) {
			this.lastCheck = lastCheck;
		}

		/**
		 * キューからランダムにアカウントを取り出してキャッシュを更新します。<br>
		 * AccountListCache の用意した AccountManager を使って、
		 * 実際にアカウントデータ自体もキャッシュします。
		 * @return プリロードしたアカウント数
		 */
		private int preloadAccount() {

		    // Loads for up to 300 ms per call. With the default 10 ms wait and fast loads that is
		    // at most about 30 accounts, and each one is taken at random so that no part of the
		    // queue is always loaded last.
		    long beginTime = System.currentTimeMillis();

			int numLoaded = 0;

			while (System.currentTimeMillis() - beginTime < TIME_TO_LOAD) {

				Integer nextAccountId = null;
				Account nextAccount;

				synchronized (this) {
					if (this.queue.size() == 0) {
						return numLoaded;
					}

					// The account is dequeued under the lock, and the slow loading below runs
					// outside it so that target and queue updates are not held up.
					nextAccountId = this.queue.remove(RandomUtils.nextInt(this.queue.size()));
					nextAccount = null;
				}

				try {
					Integer accountId = nextAccountId;
					//NOTE: 以下の処理は排他の外で行う。
					this.accountManager.clearCache(accountId.intValue());
					nextAccount = this.accountManager.getAccountInstance(accountId.intValue());

					if (nextAccount != null) {
						if (nextAccount instanceof CacheableAccount) {
							CacheableAccount ca = (CacheableAccount)nextAccount;
							ca.expireCachedObject(true);
							ca.preloadCachedObject();

							if (log.isTraceEnabled())
								log.trace("AccountList preloader thread loaded accountId=" + nextAccount.getId() + " (" + System.currentTimeMillis() + ")");

							// Only CacheableAccount instances are counted; other accounts are
							// dequeued and skipped.
							numLoaded++;
						}
					}

					try {
						// An interrupt during this wait is swallowed, so it does not end the
						// thread.
						Thread.sleep(cache.getPreloadWait());
					} catch (InterruptedException e) {
					}
				} catch (Exception e) {
					// A failed account is logged and not requeued; it returns only with the next
					// refill.
					log.error("An error has occured during preloadAccount()", e);
				}
			}

			return numLoaded;
		}

		public synchronized void setPreloadTarget(AccountList preloadTarget) {
			this.preloadTarget = preloadTarget;
		}

	    /**
	     * Changes to the target take effect at the next refill, not on the queue already built.
	     */
	    public synchronized void addPreloadTarget(AccountList add) {
	    	if (this.preloadTarget != null)
	    		this.preloadTarget.merge(add);
	    }

	    public synchronized void removePreloadTarget(AccountList remove) {
	    	if (this.preloadTarget != null)
	    		this.preloadTarget.removeAll(remove);
	    }

    }

	/////////////////////////////////////////////////////////////
    // AccountCache

	@Override
	public void expire(int accountId, boolean expireHierarchy) {
		/**
		 * キャッシュをクリアする
		 */
		if (expireHierarchy) {
			// Only a hierarchical expiry does anything, and it expires the account's cached
			// objects without touching this cache's list map.
			try {
				Account account = this.accountManager.getAccountInstance(accountId);
				if (account != null) {
					if (account instanceof CacheableAccount) {
						((CacheableAccount)account).expireCachedObject(expireHierarchy);
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public int getSize() {
		// Read without the monitor, and it includes expired entries not yet evicted by get.
		return ludMap.size();
	}

	@Override
	public String getName() {
		return "AccountListCache";
	}

	public LoadMode getLoadMode() {
		return mode;
	}

	/**
	 * Takes effect on the next preload, that is, the next init or clear.
	 */
	public void setLoadMode(LoadMode mode) {
		this.mode = mode;
	}

	///////////////////////////////////////////////////////////
	// Synchronous preload

	/**
	 * ルートアカウントのインスタンスをロードし、
	 * サブアカウントも含めてキャッシュにロードする。
	 * @param sleep
	 */
	private void loadPreloadTargetSynchronously(long sleep) {

		// The only caller passes 0, so children are loaded without pausing. An exception from one
		// root stops the remaining roots, and the count reached so far is still logged.
		final long t1 = System.currentTimeMillis();

		int count = 0;

		try {

			final int[] roots = accountManager.getRootAccounts();
			for (int root : roots) {
				count += preload(accountManager.getAccountInstance(root), sleep);
			}

		} catch (Exception e) {
			log.error("error preloading accounts", e);

		} finally {
			final long taken = System.currentTimeMillis() - t1;
			log.info(String.format("Finished loading AccountListCache for %d accounts took %d ms.", count, taken));
		}
	}

	/**
	 * 指定したアカウントとその配下のアカウントをキャッシュにロードする。
	 * @param root
	 * @param sleep
	 * @return ロードしたアカウント数
	 */
	private int preload(Account root, long sleep) {

		// Counts the root plus its direct subordinate list and does not recurse further: a root
		// with 3 subordinates returns 4. A failure while loading children returns 1 even if some
		// children were loaded, and a failure on the root itself propagates to the caller.
		int count = 1;

		// Preload this account
		root.preloadCachedObject();

		try {

			// Preload children
			final AccountList children = root.getSubordinateAccountList(0);
			for (Account c : children.getObjectList()) {
				count++;
				c.preloadCachedObject();
				if (sleep > 0)
					Thread.sleep(sleep);
			}

			return count;

		} catch (Exception e) {
			log.warn("failed to preload children for " + root, e);
			return 1;
		}
	}

}
