/*
 * A daemon thread that waits a minute after start and then, in a loop, calls expire on every
 * registered cache group. When a generation-0 group holds a cache named "FastCache", it also
 * watches that cache and an expiration file's modification time, and clears every generation-0
 * group when either signals a change. Expiry notices are written as timestamped lines to a trigger
 * file under a read-write lock: one appended line per account, or a single whole-cache line that
 * replaces the file. init starts the thread only inside a servlet context, and getInstance fetches
 * the component once from the Seasar container and reuses it.
 */
package jp.co.fenritia.insuite.common.account.cache;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * {@link #getInstance()} でインスタンスを取得する
 */
public class CacheExpirationCheckerImpl extends DaemonThread implements CacheExpirationChecker
{

	private static Log log = LogFactory.getLog(CacheExpirationCheckerImpl.class);


	/////////////////////////////////////////////////////////
	// SPI

	/** キャッシュの状態をチェックする間隔（ミリ秒）のデフォルトです */
	private static final long DEFAULT_INTERVAL = 1 * 1000L;

	/**
	 * キャッシュの状態をチェックする間隔（ミリ秒）。
	 * 初回参照時に設定から読み込みます。
	 */
	private Long checkInterval = null;

	/** キャッシュの状態をチェックする間隔（ミリ秒）の設定項目名です */
	private static final String CONF_INTERVAL = "system.account.cache-expiration-check-interval";

	/**
	 * キャッシュの状態をチェックする間隔（ミリ秒）を返します。<br />
	 * 設定ファイルから {@value #CONF_INTERVAL} という値が取得できれば、それを使用します。取得できなければ {@value #DEFAULT_INTERVAL}を使用します。
	 */
	private Long getCheckInterval()
	{
		// Double-checked lazy read; on failure the field stays null, the read is retried on the
		// next call, and the 1000 ms default is used meanwhile.
		if (checkInterval == null) {
			synchronized (this) {
				if (checkInterval == null) {

					try {
						Configuration conf = Application.getHibikiApplication().getSystemDefault();
						checkInterval = conf.getLong(CONF_INTERVAL, Long.valueOf(DEFAULT_INTERVAL));
					} catch (Exception e) {
						log.error(null, e);
					}

				}
			}
		}

		return checkInterval != null ? checkInterval.longValue() : CacheExpirationCheckerImpl.DEFAULT_INTERVAL;
	}

	/** 通知の格納先です */
	private String triggerFile = null;

	public void setTriggerFile(String triggerFile)
	{
		this.triggerFile = triggerFile;
	}

	private String getTriggerFile()
	{
		// Derived from the data directory on first use unless setTriggerFile was called before.
		if (triggerFile == null) {
			synchronized (this) {
				if (triggerFile == null) {
					triggerFile = Application.getHibikiApplication().getDataDirectory()
						+ "/tmp/.accountCacheExpirationTrigger.dat";
				}
			}
		}

		return triggerFile;
	}
	

	/////////////////////////////////////////////////////////
	// Expirable

	private final InsuiteExpirationChecker iseChecker;

	public CacheExpirationCheckerImpl()
	{
		super();
		this.setName("CacheExpirationChecker");
		// The nested checker reads configuration while this object is constructed, so the
		// application must already be available when the container builds it.
		this.iseChecker = new InsuiteExpirationChecker();
	}


	//////////////////////////////////
	// Instance data and fields

	/** 本クラスで監視対象のアカウントキャッシュを格納しておくリスト */
	ArrayList<AccountCache> cacheObjects = new ArrayList<AccountCache>();

	/**
	 * A copy-on-write list, so run can iterate it while other threads register groups.
	 */
	List<CacheGroup> cacheGroups = new CopyOnWriteArrayList<CacheGroup>();

	/**
	 * キャッシュグループを本クラスの監視対象に追加します。<br>
	 * 設定(Configuration)から CONF_INTERVAL で指定した間隔（ミリ秒）でキャッシュの満了を確認します。
	 *
	 * @param cacheGroup 監視対象のキャッシュグループです
	 */
	@Override
	public synchronized void addAccountCacheGroup(CacheGroup cacheGroup)
	{
		cacheGroups.add(cacheGroup);

		//第0世代（初期世代）でFastCacheの場合、InsuiteExpirationCheckerの有効化、ExpirationFileキャッシュの更新影響を設定
		if(cacheGroup.getGenerationId()==0){
			for(AccountCache cache : cacheGroup.getCacheObjects()){
				if("FastCache".equals(cache.getName())){
					// A cache named "FastCache" must implement Expirable for this cast; if several
					// such caches are registered, the last one wins.
					iseChecker.setExpirableObject((Expirable)cache);
					iseChecker.setExpirable(true);
				}
			}
		}
	}


	/**
	 * 監視対象のアカウントキャッシュを削除します。<br>
	 * @param cache 削除するアカウントキャッシュです
	 */
	public synchronized void removeAccountCache(AccountCache cache)
	{
		// Removes from cacheObjects only; cacheGroups, which run iterates, is unaffected.
		cacheObjects.remove(cache);
	}


	@Override
	public void run()
	{
		boolean isFirst = true;

		// 起動後しばらくは待機する
		long beginTime = System.currentTimeMillis();
		// In effect a single 60 s startup sleep; an interrupt here does not end the thread, and
		// only terminate, checked after each sleep, stops it early.
		while (System.currentTimeMillis() < (beginTime + 60000L)) {
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
			}

			if (this.isTerminated()) {
				return;
			}
		}


		while (true) {
			// File checks run only after a "FastCache" cache was registered in generation 0.
			if (iseChecker.isExpirable()) {
				if (iseChecker.isExpired()) {

					// The timestamp isExpired just recorded is saved and restored around the
					// clear, so the next comparison is made against this change.
					long lastModified = iseChecker.getLastModified();

					clearImmediatelyCurrentGenerationCache();
					iseChecker.setLastModified(lastModified);
				}

				try {
					// The interval is configured in seconds, so the default 5 becomes 5000 ms; the
					// general interval below is slept as well, making a pass about 6 s with both
					// defaults.
					Thread.sleep(iseChecker.getExpirationCheckInterval() * 1000);
				} catch (InterruptedException e) {
					break;
				}
			}

			// The first pass skips group expiry, so it starts one check interval after the startup
			// delay.
			if (!isFirst) {
				for (CacheGroup ce : cacheGroups) {
					ce.expire();
				}
			}

			isFirst = false;

			try {
				Thread.sleep(this.getCheckInterval().longValue());
			} catch (InterruptedException e) {
				break;
			}

			if(isTerminated()) break;
		}
	}

	/**
	 * 第0世代のキャッシュをすべてクリアします。
	 */
	private void clearImmediatelyCurrentGenerationCache(){

		for (CacheGroup ce : cacheGroups) {

			//先頭世代(第0世代)のキャッシュのみクリア
			if (ce.getGenerationId() == 0) {
				ce.clearAllCache();
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Expirable
	private static class InsuiteExpirationChecker
	{

		/** アカウントの Expiration File 名を設定するキーです */
		private static final String CONFIG_ACCOUNT_EXPIRATION_FILE = "system.account.expiration-file";

		/** アカウントの expiration file のデフォルトのパスです */
		private static final String DEFAULT_ACCOUNT_EXPIRATION_FILE
			= "/home/example/data/system/.hibiki_account_expiration";

		/** アカウントの expiration file でアカウント情報の変更を確認する間隔の設定キーです */
		private static final String CONFIG_ACCOUNT_EXPIRATION_CHECK_INTERVAL
			= "system.account.expiration-check-interval";

		/** アカウントの expiration file でアカウント情報の変更を確認する間隔のデフォルトです（秒） */
		private static final long DEFAULT_ACCOUNT_EXPIRATION_CHECK_INTERVAL = 5;

		/** 前回のアカウント情報の更新時刻です */
		private long lastModified;

		/** アカウント情報の更新の有無を監視するファイルです */
		private final File iseExpirationFile;

		/**
		 * Volatile because it is set by the thread that registers groups and read by the checker
		 * thread.
		 */
		private volatile boolean expirable;

		/** アカウント情報の expiration file チェック間隔（秒）です */
		private long expirationCheckInterval;

		private Expirable expirableObject; 


		public InsuiteExpirationChecker()
		{

			// A missing key or a failed read falls back to the default file and the 5 s interval.
			Configuration conf = Application.getHibikiApplication().getSystemDefault();

			String fname;
			try {
				fname = conf.getString(CONFIG_ACCOUNT_EXPIRATION_FILE, DEFAULT_ACCOUNT_EXPIRATION_FILE);
			} catch (Exception e) {
				fname = DEFAULT_ACCOUNT_EXPIRATION_FILE;
			}
			iseExpirationFile = new File(fname);

			try {
				this.expirationCheckInterval = conf.getLong(CONFIG_ACCOUNT_EXPIRATION_CHECK_INTERVAL,
					Long.valueOf(DEFAULT_ACCOUNT_EXPIRATION_CHECK_INTERVAL));
			} catch (Exception e) {
				this.expirationCheckInterval = DEFAULT_ACCOUNT_EXPIRATION_CHECK_INTERVAL;
			}

		}

		public void setExpirableObject(Expirable expirableObject) {
			this.expirableObject = expirableObject;
		}
		
		public long getExpirationCheckInterval()
		{

			return this.expirationCheckInterval;
		}

		public boolean isExpirable()
		{
			return expirable;
		}

		public void setExpirable(boolean expirable)
		{
			this.expirable = expirable;
		}

		public boolean isExpired()
		{
			boolean expired = false;

			// The cache's own expiry wins without touching the timestamp. Otherwise the first call
			// only records the file time, and later calls report a change only for a non-zero time
			// different from the recorded one: recorded 1000 and now 2000 gives true and records
			// 2000, while a missing file (time 0) never triggers.
			if(expirableObject.isExpired()) { //第0世代のキャッシュ自身の満了チェック
				expired = true;
			} else if (lastModified == 0) {
				// 初回, 「expiration file の最終更新日時」を取得
				lastModified = iseExpirationFile.lastModified();

			} else {
				long timestamp = iseExpirationFile.lastModified();
				expired = (timestamp != 0 && timestamp != lastModified);

				if (expired) {
					lastModified = timestamp;
				}
			}

			return expired;
		}

		protected long getLastModified()
		{
			return lastModified;
		}

		protected void setLastModified(long lastModified)
		{
			this.lastModified = lastModified;
		}

	}

	/**
	 * Implemented by caches that can report their own expiry to the checker thread.
	 */
	public interface Expirable {

		public boolean isExpired();

	}

	/**
	 * アカウントのキャッシュを満了させるため、トリガーファイルに通知を書き込みます。<br>
	 * @param triggerFile トリガーファイルのファイルオブジェクト
	 * @param expiredAccounts 満了させるアカウントID。null の場合は全体の満了を通知します
	 * @param expireListCache
	 * @throws IOException
	 */
	static void touchTriggerFile(File triggerFile, int[] expiredAccounts, boolean expireListCache) throws IOException
	{
		// Writers that get the same lock for this absolute path are serialized, so lines from
		// concurrent notices do not interleave.
		ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(
				triggerFile.getAbsolutePath(), false, 60000L);

		try {
            lock.writeLock();
            lock.lock();

			final long now = System.currentTimeMillis();

			FileUtil.mkdirs(triggerFile.getAbsolutePath());

			final StringBuilder buf = new StringBuilder();
			// Each line is time:account:flag. Accounts [3, 7] with false give "T:3:false" and
			// "T:7:false"; a null array gives a single "T:0:true", where T is the current time in
			// milliseconds.
			if (expiredAccounts != null) {
				for (int expiredAccount : expiredAccounts) {
					buf.append(now);
					buf.append(":");
					buf.append(expiredAccount);
					buf.append(":");
					buf.append(expireListCache);
					buf.append("\n");
				}
			} else {
				buf.append(now);
				buf.append(":0:true\n");
			}
			FileOutputStream o = null;
			try {

				// Per-account notices are appended to earlier ones, while a whole-cache notice
				// truncates the file, since it supersedes them.
				if (expiredAccounts != null) {
					o = new FileOutputStream(triggerFile, true);

				} else {
					o = new FileOutputStream(triggerFile);
				}

				o.write(buf.toString().getBytes());
				o.flush();
			} finally {
				if (o != null) {
					o.close();
				}
			}

		    if (log.isTraceEnabled()) log.trace("#touchTriggerFile() (" + now + ")");

		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
        } finally {
	        try {
	            if (lock != null)
	                lock.unlock();
            } catch (InterruptedException e) {
	            log.fatal(e.getMessage(), e);
            }
        }
	}

	public List<CacheGroup> getCacheGroups()
	{
		// Returns the live list, so changes made by callers affect what run expires.
		return cacheGroups;
	}

	@Override
	public void notifyExpiration() throws IOException
	{
		File triggerFile = FileUtil.getSafeFile(getTriggerFile());

		touchTriggerFile(triggerFile, null, true);

	}

	@Override
	public void notifyExpiration(int[] expiredAccounts) throws IOException
	{
		// Defaults to also expiring the list caches.
		notifyExpiration(expiredAccounts, true);

	}

	@Override
	public void notifyExpiration(int[] expiredAccounts, boolean expireListCache) throws IOException
	{
		File triggerFile = FileUtil.getSafeFile(getTriggerFile());

		touchTriggerFile(triggerFile, expiredAccounts, expireListCache);

	}

	@Override
	public void init()
	{

		// Thread.start cannot be repeated, so init must run at most once per instance.
		if (Application.getHibikiApplication().getServletContext() != null) {
			this.start();
		}

	}

	/////////////////////////////////////////////////////////////
	// SINGLETON
	//

	/**
	 * SINGLETON-LIKE
	 */
	public static CacheExpirationChecker getInstance()
	{
		// Returns whatever component the container registers for the interface, and caches it for
		// later calls.
		if (singleton == null) {
			singleton = (CacheExpirationChecker) SingletonS2ContainerFactory.getContainer().getComponent(CacheExpirationChecker.class);
		}
		return singleton;
	}

	private static CacheExpirationChecker singleton = null;

}
