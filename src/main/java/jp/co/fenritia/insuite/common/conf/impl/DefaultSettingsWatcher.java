/*
 * Watches a settings file and reloads the given XmlConfiguration whenever the file changes. The
 * polling interval is read from that same configuration on every check, so a reload can change the
 * interval.
 */
package jp.co.fenritia.insuite.common.conf.impl;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.system.HibikiFileWatcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultSettingsWatcher extends HibikiFileWatcher {
    private static Log log = LogFactory.getLog(DefaultSettingsWatcher.class);

    /**
     * 本クラス独自の、デフォルト設定更新のチェック間隔設定
     * 本設定値が存在しない場合、5秒をデフォルト値とする
     */
    private static final long DEFAULT_WATCH_INTERVAL_SECONDS = 5;
    private static final String CONF_WATCH_INTERVAL = "system.default-settings.watch-interval";

    private final XmlConfiguration defaults;

    public DefaultSettingsWatcher(File file, final XmlConfiguration defaults) {
        super(file);

        this.defaults = defaults;
        setName(this.getClass().getSimpleName());
    }

    @Override
    public long getWatchIntervalMills() {
        // The interval is in seconds. For example, a value of 0 or -3 becomes 5, giving 5000 ms.
        long checkInterval = defaults.defaultLong(CONF_WATCH_INTERVAL,DEFAULT_WATCH_INTERVAL_SECONDS);
        if (checkInterval <= 0) {
            // 0、マイナスの場合、デフォルト値を強制設定
            checkInterval = DEFAULT_WATCH_INTERVAL_SECONDS;
        }
        return TimeUnit.SECONDS.toMillis(checkInterval);
    }

    @Override
    public void doOnChange() {
        log.info("default.xml updated, auto reload...");
        try {
            // Reload failures are logged at warn level and swallowed, so the watcher keeps running
            // with the settings it already had.
            defaults.update();
            log.info("default.xml auto reload finished.");
        } catch (Exception e) {
            // UPDATE時にエラーが発生した場合、ログをWARNで出力し、無視する
            log.warn("default.xml auto reload failed, ignored.", e);
        }
    }
}
