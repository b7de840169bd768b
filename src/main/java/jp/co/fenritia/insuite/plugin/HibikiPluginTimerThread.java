/*
 * Daemon thread that keeps a registry of plugin cron tasks and starts each newly registered task.
 * Its own run loop only wakes once a second to check for termination. Registration and terminate
 * are synchronized on the thread object, and terminate stops every registered task before calling
 * the parent's terminate.
 */
package jp.co.fenritia.insuite.plugin;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.system.DaemonThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HibikiPluginTimerThread extends DaemonThread {

	/**
	 * Keyed by package, script name, function and cron time joined with dots, so one function
	 * scheduled at two cron times gets two entries.
	 */
	private final Map<String, HibikiPluginCronTask> taskMap = new HashMap<String, HibikiPluginCronTask>();
	private static Log log = LogFactory.getLog(HibikiPluginTimerThread.class);

	/**
     * Timer sleep thread
     */
	@Override
	public void run() {
		setName("HibikiPluginTimerThread");
		setPriority(Thread.MIN_PRIORITY);

		log.info("HibikiPluginTimerThread is started");

		for (;;) {
			try {
				// With a one-second sleep, the loop can take up to about a second to notice
				// termination.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// An interrupt goes straight to the next sleep without checking termination.
				continue;
			}

			if (isTerminated()) {
				break;
			}
		}

		log.info("HibikiPluginTimerThread is finished");
	}

	public synchronized void setCronTask(HibikiPlugin plugin,
			HibikiPluginCronTask cronTask) {
		final StringBuilder keyBuffer = new StringBuilder();

		keyBuffer.append(cronTask.getPkg());
		keyBuffer.append('.').append(cronTask.getScriptName());
		keyBuffer.append('.').append(cronTask.getFunction());
		keyBuffer.append('.').append(cronTask.getCronTime());

		final String key = keyBuffer.toString();

		// A duplicate key is ignored, so a second task with the same four parts is never stored or
		// started.
		if (taskMap.get(key) == null) {
			taskMap.put(key, cronTask);

			cronTask.start();
		}
	}

	public synchronized void terminate() {
		// Each task is stopped before the parent's terminate runs.
		for (String key : taskMap.keySet()) {
			HibikiPluginCronTask cronTask = taskMap.get(key);
			cronTask.terminate();
		}
		super.terminate();
	}

}
