/*
 * Polls one file from a low-priority daemon thread and calls doOnChange() whenever the file's
 * modification time differs from the last value seen. The baseline time is read in the
 * constructor, so a change made before the thread starts is caught on the first check. Subclasses
 * supply the action and the poll interval, and the loop ends once isTerminated() returns true.
 */
package jp.co.fenritia.insuite.system;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ファイルの更新を監視し、変更時にdoOnChange()を呼び出すスレッド
 *
 */
public abstract class HibikiFileWatcher extends DaemonThread {
    private static Log log = LogFactory.getLog(HibikiFileWatcher.class);


    protected final File file;
    private long lastModified;
    private boolean warnedAlready;

    protected long watchIntervalMills;

    public HibikiFileWatcher(File file) {
        this.file = file;
        // File.lastModified returns 0 for a missing file, so a file that appears later counts as a
        // change.
        this.lastModified = file.lastModified();
        this.setPriority(Thread.MIN_PRIORITY);
    }


    @Override
    public void run() {
        log.info(String.format("%s thread started.", this.getName()));
        while (!isTerminated()) {
            // An interrupt only cuts the sleep short; the loop ends only when isTerminated()
            // returns true.
            this.checkAndDo();
            try {
            	Thread.sleep(this.getWatchIntervalMills());
            } catch (final InterruptedException e) {
            	// do nothing.
            }
        }
        log.info(String.format("%s thread terminated.", this.getName()));
    }


    private void checkAndDo() {
        boolean fileExists;

        try {
            fileExists = this.file.exists();
        } catch (final SecurityException e) {
            log.warn("Check file existance not allowed, file:[" + file.getAbsolutePath() + "].");
            return;
        }

        if (fileExists) {
            long timestamp;

            try {
                timestamp = this.file.lastModified();
            } catch (final SecurityException e) {
                log.warn("Get file timestamp not allowed, file:[" + file.getAbsolutePath() + "].");
                return;
            }

            // Any difference triggers the callback, not only a newer time. The stored time is
            // updated before doOnChange() runs.
            if (timestamp != lastModified) {
                log.info(String.format("Last modification time of %s has been changed to %d ms.", file.getAbsolutePath(), timestamp));
                lastModified = timestamp;
                this.doOnChange();
                warnedAlready = false;
            }
        } else {
            // warnedAlready limits the missing-file message to once per absence; it is cleared
            // only after a change has been handled.
            if (!warnedAlready) {
                log.debug(file.getAbsolutePath() + " does not exist.");
                warnedAlready = true;
            }
        }
    }


    public abstract void doOnChange();

    public abstract long getWatchIntervalMills();
}
