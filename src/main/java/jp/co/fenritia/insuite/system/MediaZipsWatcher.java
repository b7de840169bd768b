package jp.co.fenritia.insuite.system;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.common.conf.Configuration;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Watch trigger file for MediaZipsExpander and schedules task with a ScheduledExecutorService.
 *
 */
public class MediaZipsWatcher extends HibikiFileWatcher {

    private static Log log = LogFactory.getLog(MediaZipsWatcher.class);

    /** ISO8601 formatter */
    private static final DateTimeFormatter dtf = ISODateTimeFormat.dateTimeNoMillis();

    /** Default interval to read trigger file (seconds) */
    private static final long DEFAULT_WATCH_INTERVAL_SECONDS = 5;

    /** Configuration key for Watch interval */
    private static final String CONF_WATCH_INTERVAL = "system.media-zips-trigger.watch-interval";

    /** Configuration instance */
    private final Configuration config;

    /** Task that may be scheduled */
    private ScheduledFuture<?> task;

    /** Executor shared by all refresh plans */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());

    /** last time read from trigger file */
    private long lastTime;

    /** scheduled time to exec next refresh */
    private long schedTime;

    private final MediaZipsExpander expander;

    /**
     * Constructor.
     * @param file trigger(config) file
     * @param config Configuration instance
     * @param webappDir webapp directory
     */
    public MediaZipsWatcher(File file, Configuration config, File webappDir) {
        super(file);
        this.config = config;
        this.setName(this.getClass().getSimpleName());

        // The expander is started once on its own thread straight away, so expansion runs at
        // startup whatever the trigger file holds.
        this.expander = new MediaZipsExpander(webappDir, file.getParentFile());
        new Thread(this.expander).start();
    }

    /**
     * @return a value of "system.media-zips-trigger.watch-interval" converted to milliseconds
     */
    @Override
    public long getWatchIntervalMills() {
        // Zero or negative values fall back to 5 seconds. For example, 10 gives 10000 ms.
        long checkInterval = this.config.defaultLong(CONF_WATCH_INTERVAL, DEFAULT_WATCH_INTERVAL_SECONDS);
        if (checkInterval <= 0) {
            checkInterval = DEFAULT_WATCH_INTERVAL_SECONDS;
        }
        return TimeUnit.SECONDS.toMillis(checkInterval);
    }

    /**
     * Read trigger file and schedul an Expander.
     */
    @Override
    public void doOnChange() {
        // read file
        String line;
        try {
            line = Files.readFirstLine(file, Charsets.UTF_8);
        } catch (IOException e) {
            log.error(String.format("Read file %s error, ignored", this.file.getAbsolutePath()), e);
            line = null;
        }
        // convert to time
        long time = this.readTimeFromTriggerFile(line);
        long now = System.currentTimeMillis();

        // new refresh plan is detected, values is ISO8601 datetime string
        if (time != lastTime && time != this.schedTime) {

            // cancel current schedule
            if (this.task != null && !task.isCancelled() && !task.isDone()) {
                // cancel(false) lets a running expansion finish and only drops a pending one.
                this.task.cancel(false);
                log.info("Old refreshing plan of media zips has been canceled.");
                this.task = null;
                this.schedTime = 0;
            }

            // A time at or before now is only recorded in lastTime below and is never scheduled.
            if (time > now && time != this.schedTime) {
                this.schedTime = time;
                // All plans share one single-thread executor. The delay is target minus now: a
                // time read 60 seconds ahead gives 60000 ms.
                this.task = this.scheduler.schedule(this.expander, this.schedTime - now, TimeUnit.MILLISECONDS);
                log.info("Refreshing plan of media zips has been registed at " + line);
            }
            // check newer datetime
            this.lastTime = time;
        }
    }

    /**
     * Read time from trigger file
     *
     * @return time in milliseconds, or 0 if the line is blank or not parsable
     */
    private long readTimeFromTriggerFile(String s) {

        // 0 is the sentinel for blank or unparsable input, so the epoch itself cannot be
        // scheduled.
        long time = 0;
        if (StringUtils.isNotBlank(s)) {
            try {
                DateTime dt = dtf.parseDateTime(s);
                time = dt.getMillis();
            } catch (Exception e) {
                log.warn(String.format("Trigger %s must be a ISO8601 formatted string(e.g 2014-04-15T23:10:00+0900), ignored", file.getAbsolutePath()));
            }
        }
        return time;
    }

    @Override
    public void terminate() {
        if (this.task != null && !task.isCancelled() && !task.isDone()) {
            // Unlike rescheduling, shutdown uses cancel(true) and interrupts an expansion already
            // running.
            this.task.cancel(true);
        }
        this.scheduler.shutdownNow();
        super.terminate();
    }
}
