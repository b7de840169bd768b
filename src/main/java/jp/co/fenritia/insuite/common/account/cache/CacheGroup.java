/*
 * Keeps a list of AccountCache objects and expires their entries when other code records changes
 * in a shared trigger file. Writers call notifyExpiration or touchTriggerFile, which write lines
 * of the form "timestamp:accountId:expireListCache" under a lock on the file's path. A full flush
 * replaces the file with one line whose account ID is 0. Readers call expire():
 * getExpireAccountCaches takes only lines newer than bornedTime and moves bornedTime forward, then
 * each ID is expired in every cache, or all caches are cleared on ID 0. checkExpire either writes
 * a trigger or starts a background account sync, and that sync writes a full-flush trigger if
 * anything changed.
 */
package jp.co.fenritia.insuite.common.account.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.primitives.Ints;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.SyncAccounts;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AccountCacheに対するお掃除関連を一梱にまとめるためのクラス。
 *
 */

public class CacheGroup {

    /** logger */
    private static final Log log = LogFactory.getLog(CacheGroup.class);

    /**
     * Cap on the trigger lines read per check, used when the configuration value can't be read.
     */
    private static final int DEFAULT_MAX_TRIGGER_SIZE = 1000;
    private static final String CONF_MAX_LINES = "system.account.cache-expiration-check-max-trigger-size";

    /**
     * May be null. In that case expireAccountCache asks the application's account manager, and
     * checkExpire always writes the trigger directly.
     */
    private final InsuiteAccountManager accountManager;

    /** borned time */
    public long bornedTime = System.currentTimeMillis();
    /** キャッシュオブジェクト配列 */
    List<AccountCache> cacheObjects = Lists.newArrayList();
    /**
     * Path of the trigger file, built once by getTriggerFile.
     */
    private String triggerFile;

    /**
     * Stays null until the configuration is read successfully, so a failed read is retried on the
     * next check.
     */
    private Integer maxTriggerSize = null;

    public CacheGroup(InsuiteAccountManager iam) {
        this.accountManager = iam;
    }

    /**
     * 有効期限切れをexpireする
     */
    public void expire() {
        // Null means there is nothing new: no trigger file, a file no newer than bornedTime, or an
        // I/O error.
        List<ExpireAccountId> expiredAccounts = getExpireAccountCaches();
        if (expiredAccounts != null) {
            for (ExpireAccountId expireAccountId : expiredAccounts) {
                // ID 0 is the full-flush marker. The reader stops at it, so it is always the last
                // entry, and clearing every cache makes any per-ID work unneeded.
                if (expireAccountId.getAccountId() == 0) {
                    clearAllCache();
                    break;
                } else {
                    // A failure on one ID is logged and the remaining IDs are still expired.
                    try {
                        expireAccountCache(expireAccountId.getAccountId(), expireAccountId.isExpireListCache());
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                }
            }
        }
    }

    /**
     * キャッシュエントリをフラッシュ
     * @param accountId アカウントID
     * @param expireListCache リストキャッシュキーをExpireする場合はtrue
     * 
     * @throws Exception e
     */
    public void expireAccountCache(int accountId, boolean expireListCache) throws Exception {
        // An ID with no account instance is skipped entirely, including its own cache entries.
        // Without a host account manager (standalone accounts) the application's manager is asked.
        Account target = (accountManager != null ? accountManager
                : Application.getHibikiApplication().getAccountManager()).getAccountInstance(accountId);
        if (target == null) {
            return;
        }
        // Holds the ID itself, and with expireListCache also its superordinate and subordinate
        // accounts, so list entries that include this account are dropped too.
        AccountList relatives = new AccountList();
        relatives.add(accountId);
        if (expireListCache) {
            relatives.merge(target.getSuperordinateAccountList(0));
            relatives.merge(target.getSubordinateAccountList(0));
        }
        // Every collected ID is passed to every cache with the same flag, so the work grows as
        // relatives times caches.
        for (int relativeAccountId : relatives.getIdList()) {
            for (int i = 0; i < cacheObjects.size(); i++) {
                AccountCache cache = cacheObjects.get(i);
                cache.expire(relativeAccountId, expireListCache);
            }
        }
    }

    /**
     * マニュアルキャッシュのクリア
     */
    public void clearAllCache() {
        for (AccountCache cache : cacheObjects) {
            cache.clear();
        }
    }

    /**
     * Returns the live list, so a caller's changes affect which caches later expiry calls reach.
     */
    public List<AccountCache> getCacheObjects() {
        return cacheObjects;
    }

    public List<ExpireAccountId> getExpireAccountCaches() {
        try {
            List<ExpireAccountId> expiredAccounts = new ArrayList<ExpireAccountId>();
            File triggerFile = FileUtil.getSafeFile(getTriggerFile());
            if (!triggerFile.exists()) {
                return null;
            }
            // A file modified no later than bornedTime holds only lines that were already taken.
            // For example, with bornedTime 1000 and a modification time of 1000, nothing is read
            // and null is returned.
            if (triggerFile.lastModified() <= bornedTime) {
                return null;
            }

            boolean maxReached = false;

            FileInputStream fin = null;
            InputStreamReader reader = null;
            BufferedReader bufferedReader = null;
            try {
                fin = new FileInputStream(triggerFile);
                reader = new InputStreamReader(fin);
                bufferedReader = new BufferedReader(reader);
                String line = null;
                int lineCount = 0;
                // Snapshot used for the comparison, so raising bornedTime inside the loop doesn't
                // hide later lines that carry the same or an older timestamp than the newest line
                // seen so far.
                long handledTime = bornedTime;
                while ((line = bufferedReader.readLine()) != null) {
                    // Every line counts, including malformed and already handled ones. With the
                    // default of 1000, reading stops when the 1001st line arrives and maxReached
                    // is set.
                    if (lineCount >= getMaxTriggerSize()) {
                        maxReached = true;
                        break;
                    }
                    // A line must split into exactly three colon-separated parts. Any other line
                    // is skipped but still counted.
                    String[] tokens = line.split(":");
                    if (tokens != null && tokens.length == 3) {
                        long timeStamp = 0;
                        try {
                            timeStamp = Long.parseLong(tokens[0]);
                            // Only entries newer than bornedTime as it stood before this read are
                            // taken, and bornedTime moves up to the newest one, so the next call
                            // skips them.
                            if (timeStamp > handledTime) {
                                bornedTime = Math.max(bornedTime, timeStamp);
                                Integer accountId = Integer.valueOf(tokens[1]);
                                // Boolean.valueOf gives true only for "true" in any letter case;
                                // any other text means false.
                                Boolean expireListCache = Boolean.valueOf(tokens[2]);
                                expiredAccounts.add(new ExpireAccountId(accountId, expireListCache));
                                // A full flush covers everything after it, so the rest of the file
                                // is not read.
                                if (accountId == 0) {
                                    break;
                                }
                            }
                        } catch (NumberFormatException e) {
                            // do nothing.
                        }
                    }
                    lineCount++;
                }
            } finally {
                // The readers are closed even when reading fails; an IOException then makes the
                // method return null.
                if (bufferedReader != null) {
                    bufferedReader.close();
                }

                if (reader != null) {
                    reader.close();
                }

                if (fin != null) {
                    fin.close();
                }
            }

            // Writes a full-flush line, which overwrites the file and shrinks it back to one line.
            // The next expire call reads that line and clears every cache, which covers the lines
            // left unread here.
            if (maxReached) {
                log.info(getTriggerFile() + " reaches max lines, purge it and rebuild accountList cache.");
                notifyExpiration(null, true);
            }

            if (log.isTraceEnabled()) {
                log.trace("CacheExpirationChecker found expiration of AccoutCache data. ("
                        + System.currentTimeMillis() + ")");
            }
            // May be empty when every line was old or malformed, and then expire does nothing.
            return expiredAccounts;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Double-checked lazy read of the configured cap. The result is boxed back into an Integer.
     */
    private Integer getMaxTriggerSize() {
        if (maxTriggerSize == null) {
            synchronized (this) {
                if (maxTriggerSize == null) {
                    try {
                        Configuration conf =
                                Application.getHibikiApplication().getSystemDefault();
                        maxTriggerSize =
                                conf.getInt(
                                        CONF_MAX_LINES,
                                        DEFAULT_MAX_TRIGGER_SIZE);
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                }
            }
        }
        // Falls back to the default while the configuration read keeps failing.
        return maxTriggerSize != null ? maxTriggerSize.intValue() : DEFAULT_MAX_TRIGGER_SIZE;
    }

    /**
     * 連係機能利用時はAdapter側に連係更新を始めるよう指示する。
     * @param accountIds アカウントのID リスト
     * @param expireListCache 更新する場合は<code>true</code>
     * @param force 強制同期する場合は<code>true</code>
     * @throws IOException 
     */
    public void checkExpire(int[] accountIds, boolean expireListCache, boolean force) throws IOException {
        // With Alice enabled, an empty or null ID list starts an account sync instead of writing a
        // trigger. Specific IDs are written only if every one lies in 1000000 to 1999999, and list
        // caches are never expired for them. The stand-alone accounts' group (no manager) has no Alice.
        if (accountManager != null && accountManager.isAliceEnabled()) {
            // ArrayUtils.isEmpty is true for both null and a zero-length array.
            if (ArrayUtils.isEmpty(accountIds)) {
                // 連係機能
                List<SyncAccounts> instances = ExtensionPoints.getExtensionPoints().getInstances(SyncAccounts.class, null);
                // With no SyncAccounts extensions, the empty-list case writes nothing at all.
                if (CollectionUtils.isNotEmpty(instances)) {
                    // システムアカウントプラグインを別スレッド内で起動する
                    Thread syncAgent =
                            new Thread(new SyncAccountAgent(instances, force, this),
                                    "SynchronizeAccounts");
                    syncAgent.start();
                }
            } else {
                expireListCache = false;
                // For example, {1000005, 42} writes nothing and throws nothing, because 42 lies
                // outside the range.
                if (Range.closedOpen(1000000, 2000000).containsAll(Ints.asList(accountIds))) {
                    //TODO ここに連係機能でアカウント更新を通知する
                    notifyExpiration(accountIds, expireListCache);
                }
            }
        } else {
            // Here a null ID array becomes a full flush in touchTriggerFile.
            notifyExpiration(accountIds, expireListCache);
        }
    }

    /**
     * トリガー
     * @param accountIds アカウントID リスト
     * @param expireListCache キャッシュ更新する場合は<code>true</code>
     * @throws IOException 
     */
    public void notifyExpiration(int[] accountIds, boolean expireListCache) throws IOException {
        // The path goes through FileUtil.getSafeFile before it is opened, the same way the reader
        // does it.
        File triggerFile = FileUtil.getSafeFile(getTriggerFile());
        touchTriggerFile(triggerFile, accountIds, expireListCache);
    }

    /**
     * トリガファイルをタッチする
     * 
     * @param triggerFile ファイル
     * @param expiredAccounts ID
     * @param expireListCache リストキャッシュキーをExpireする場合はtrue
     * @throws IOException IO例外
     */
    public void touchTriggerFile(File triggerFile, int[] expiredAccounts, boolean expireListCache) throws IOException {
        // The lock is keyed by the trigger file's absolute path, so writers going through this
        // lock manager with the same path are serialized.
        ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(triggerFile.getAbsolutePath(), false, 60 * 1000L);
        try {
            lock.writeLock();
            lock.lock();

            // One timestamp is shared by all lines from this call. For example, IDs {5, 7} with
            // false at time T give "T:5:false\nT:7:false\n".
            long now = System.currentTimeMillis();
            FileUtil.mkdirs(triggerFile.getAbsolutePath());

            StringBuilder buf = new StringBuilder();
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
                // With null IDs, a single full-flush line with ID 0 is written.
                buf.append(now);
                buf.append(":0:true\n");
            }

            FileOutputStream out = null;
            try {
                // Per-ID lines are appended. A full flush opens the file without append, which
                // truncates it, so the reader's line cap is rarely hit.
                if (expiredAccounts != null) {
                    out = new FileOutputStream(triggerFile, true);
                } else {
                    out = new FileOutputStream(triggerFile);
                }
                // The content is only digits, colons, newlines and true/false, so the platform
                // default charset doesn't change it.
                out.write(buf.toString().getBytes());
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("#touchTriggerFile() (" + now + ")");
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (lock != null) {
                try {
                    lock.unlock();
                } catch (InterruptedException e) {
                    log.fatal(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * キャッシュオブジェクトの追加
     * @param cache キャッシュオブジェクト
     */
    public void add(AccountCache cache) {
        this.cacheObjects.add(cache);
    }

    /**
     * キャッシュが空かどうか
     * @return true=empty, false=exist
     */
    public boolean isEmptyCache() {
        return this.cacheObjects.isEmpty();
    }

    /**
     * Always returns 0.
     */
    public int getGenerationId() {
        // NOTE グループIDだが現時点では使っていない
        return 0;
    }

    /**
     * Lazily builds the path under the application's data directory, once per instance.
     */
    public String getTriggerFile() {
        if (this.triggerFile == null) {
            synchronized (this) {
                if (this.triggerFile == null) {
                    this.triggerFile =
                            Application.getHibikiApplication().getDataDirectory()
                                    + "/tmp/.accountCacheExpirationTrigger.dat";
                }
            }
        }
        return this.triggerFile;
    }

    /**
     * One parsed trigger line: an account ID and whether its list cache keys are expired as well.
     */
    private static class ExpireAccountId {
        private boolean expireListCache = true;
        private int accountId = 0;

        protected ExpireAccountId(
                int accountId,
                boolean expireListCache) {
            this.accountId = accountId;
            this.expireListCache = expireListCache;
        }

        public int getAccountId() {
            return this.accountId;
        }

        public boolean isExpireListCache() {
            return this.expireListCache;
        }
    }

    /**
     * 連係機能アダプターサービス呼び出ししてアカウント同期を実行する。
     *  
     *
     */
    private static class SyncAccountAgent implements Runnable {

        private final Iterable<SyncAccounts> instances;

        private final CacheGroup cacheGroup;

        private final boolean force;

        /**
         * コンストラクタ
         * @param instances アダプター・インスタンス
         * @param force 強制同期するか
         * @param cacheGroup キャッシュ・グループ
         */
        public SyncAccountAgent(Iterable<SyncAccounts> instances, boolean force,
                CacheGroup cacheGroup) {
            this.instances = instances;
            this.cacheGroup = cacheGroup;
            this.force = force;
        }

        /**
         * Each adapter is synced in turn. A failure is logged and the next adapter still runs.
         */
        @Override
        public void run() {
            boolean modified = false;
            for (SyncAccounts ins : instances) {
                try {
                    // The non-short-circuit |= lets every adapter sync even after an earlier one
                    // reports a change.
                    modified |= ins.sync(this.force);
                } catch (SQLException e) {
                    log.error("Failed on SynchronizeAccounts for "
                            + ins.getClass(), e);
                } catch (InterruptedException e) {
                    log.error("Failed on SynchronizeAccounts for "
                            + ins.getClass(), e);
                }
            }
            if (modified) {
                try {
                    // A null ID array writes a full flush, so every reader clears all its caches.
                    cacheGroup.notifyExpiration(null, true);
                    log.info("Successful on synchronizing accounts");
                } catch (IOException e) {
                    log.error("Failed on trigger", e);
                }
            } else {
                log.info("Finished on synchronizing accounts, nothing has been changed.");
            }
        }
    }
}
