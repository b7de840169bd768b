/*
 * A daemon thread that clears the account manager's in-memory account and account-list caches
 * whenever a trigger file's modification time changes. fire() sets that time to now, which is how
 * a clear is requested. run() waits out the configured start delay, creates the file if it is
 * missing, records its time, then checks it at the configured interval until the thread is
 * terminated.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * トリガファイルの更新を監視し、メモリ上のAliceアカウントキャッシュをクリアするスレッド
 *
 */
public class AliceCacheCleanChecker extends DaemonThread {

    /** logger */
    private static Log log = LogFactory.getLog(AliceCacheCleanChecker.class);

    //
    // 設定関係
    //
    private static final long DEFAULT_INITIAL_DELAY_SECONDS = 60L;// 60s

    /**
     * Default number of seconds between checks.
     */
    private static final long DEFAULT_CHECK_INTERVAL_SECONDS = 5L;

    private static final String CONF_INITIAL_DELAY =
            "system.account.alice-cache-clean-initial-delay";
    private static final String CONF_CHECK_INTERVAL =
            "system.account.alice-cache-clean-check-interval";

    /**
     * Reads the configuration on every call, so a changed interval applies from the next check.
     * Any failure falls back to the default.
     */
    public static long getCheckIntervalMills() {
        Long checkInterval = null;

        try {
            Configuration conf =
                    Application.getHibikiApplication().getSystemDefault();
            checkInterval =
                    conf.getLong(
                            CONF_CHECK_INTERVAL,
                            DEFAULT_CHECK_INTERVAL_SECONDS);

        } catch (Exception e) {
            // ignore
        }
        // Seconds become milliseconds; for example, the default 5 gives 5000.
        return TimeUnit.SECONDS.toMillis(checkInterval != null ? checkInterval : DEFAULT_CHECK_INTERVAL_SECONDS);
    }

    private long getStartDelayMills() {
        Long delay = null;

        try {
            Configuration conf =
                    Application.getHibikiApplication().getSystemDefault();
            delay =
                    conf.getLong(
                            CONF_INITIAL_DELAY,
                            DEFAULT_INITIAL_DELAY_SECONDS);

        } catch (Exception e) {
            // ignore
        }
        return TimeUnit.SECONDS.toMillis(delay != null ? delay : DEFAULT_INITIAL_DELAY_SECONDS);
    }
    
    public void fire() {
        // File.setLastModified returns false and changes nothing when the file doesn't exist,
        // which happens before run() has created it.
        getTriggerFile().setLastModified(System.currentTimeMillis());
    }
    
    private File getTriggerFile() {
        // Located under the data directory, and separate from the account cache expiration trigger
        // file.
        return new File(Application.getHibikiApplication().getDataDirectory(), "/tmp/.aliceCacheCleanTrigger.dat");
    }

    private final InsuiteAccountManager iam;

    /**
     * コンストラクタ
     * @param iam
     */
    public AliceCacheCleanChecker(InsuiteAccountManager iam) {
        this.iam = iam;
        this.setName(AliceCacheCleanChecker.class.getSimpleName());
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        long startDelayMills = getStartDelayMills();
        // The loop guarantees the full delay even if sleep wakes early. With the default of 60 s,
        // it sleeps 60000 ms. An interrupt ends the thread only once it is terminated.
        while (System.currentTimeMillis() < (startTime + startDelayMills)) {
            try {
                Thread.sleep(startDelayMills);
            } catch (InterruptedException e) {
                if (isTerminated()) {
                    return;
                }
            }
        }
        
        File trigger = getTriggerFile();
        // If creation fails, the error is logged but polling still goes on. File.lastModified
        // returns 0 for a missing file, so no clear happens until the file appears.
        if (!trigger.exists()) {
            try {
                FileUtils.touch(trigger);
            } catch (IOException e) {
                log.error(String.format("Failed to touch file %s for AliceCacheClean, function disabled.", trigger.getAbsoluteFile()), e);
            }
        }
        // The baseline is taken now, so a time set before this point does not cause a clear.
        long timestamp = trigger.lastModified();
        do {
            long lastModified = trigger.lastModified();
            // Checks for any difference, so even a change to an older time triggers a clear.
            if (lastModified != timestamp) {
                // aliceキャッシュがクリアされた。
                long t1 = System.currentTimeMillis();
                this.iam.clearAccountCacheMemory();
                this.iam.clearAccountListCacheMemory();
                log.info(String.format("Cleared Alice Account Cache in memory took %d ms",
                        System.currentTimeMillis() - t1));
                // Tracks the time just handled, so each change clears the caches once.
                timestamp = lastModified;
            }

            try {
                // The interval is read again on every pass. An interrupt only cuts the sleep
                // short, and termination is checked at the bottom of the loop.
                Thread.sleep(getCheckIntervalMills());
            } catch (InterruptedException e) {
                // just continue.
            }
        } while (!isTerminated());
    }
}
