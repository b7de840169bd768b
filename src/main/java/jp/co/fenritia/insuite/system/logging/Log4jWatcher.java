/*
 * Reloads the log4j XML configuration whenever the watched file changes, with the check interval
 * read from application configuration in seconds.
 */
package jp.co.fenritia.insuite.system.logging;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.HibikiFileWatcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4jWatcher extends HibikiFileWatcher {
	private static Log log = LogFactory.getLog(Log4jWatcher.class);

	private static final long DEFAULT_WATCH_INTERVAL_SECONDS = 5L;

	private static final String CONF_WATCH_INTERVAL = "system.log4j.watch-interval";

	private final Configuration config;

	/**
	 * コンストラクタ
	 * 
	 */
	public Log4jWatcher(File file, Configuration config ) {
		super(file);
		this.config = config;
		setName(getClass().getSimpleName());
	}

	/**
	 * 監視間隔(ミリ秒)を返す。設定値が負の場合はデフォルト値を使う。
	 */
	@Override
	public long getWatchIntervalMills() {
		// The setting is in seconds: unset or negative gives 5 seconds, which is 5000 ms; zero
		// passes through as 0 ms.
		long checkInterval = config.defaultLong(CONF_WATCH_INTERVAL, DEFAULT_WATCH_INTERVAL_SECONDS);
		if (checkInterval < 0L) {
			checkInterval = DEFAULT_WATCH_INTERVAL_SECONDS;
		}
		return TimeUnit.SECONDS.toMillis(checkInterval);
	}

	/**
	 * log4jのファイルが更新された時にリロードする処理。
	 * 更新された場合処理を行う。
	 */
	@Override
	public void doOnChange() {
		log.info("log4j.xml updated, auto reload...");

		// Applies the file to the current logger repository rather than a new one, so loggers
		// already in use pick up the changed levels and appenders.
		DOMConfigurator conf = new DOMConfigurator();
		conf.doConfigure(file.getAbsolutePath(), LogManager.getLoggerRepository());

		log.info("log4j.xml auto reload finished.");
	}

}
