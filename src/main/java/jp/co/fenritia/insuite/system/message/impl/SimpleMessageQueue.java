/*
 * Hands messages to a shared fixed-size thread pool, where each task sends the message through the
 * sender that matches its type. The pool and the single instance are created once, when the class
 * loads. destory shuts the pool down, after which submit rejects new work.
 */
package jp.co.fenritia.insuite.system.message.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.ChiwawaBaseMessage;
import jp.co.fenritia.insuite.system.message.Message;
import jp.co.fenritia.insuite.system.message.MessageQueue;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaMessageSender;
import jp.co.fenritia.insuite.system.message.impl.http.HttpMessage;
import jp.co.fenritia.insuite.system.message.impl.http.HttpMessageSender;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MessageQueue 実装
 * 
 */
public class SimpleMessageQueue implements MessageQueue {

	private static final Log log = LogFactory
			.getLog(SimpleMessageQueue.class);

	private static int maxThreads;

	private static final ExecutorService threadPool;

	public static final SimpleMessageQueue instance;

	static {
		maxThreads = Application.getHibikiApplication().getSystemDefault()
				.defaultInt("system.message.chiwawa.max-threads", 100);
		// Sizes outside 1 to 1000, such as 0 or 5000, fall back to 100.
		if (maxThreads <= 0 || maxThreads > 1000) {
			log
					.info(String
							.format(
									"system.message.chiwawa.max-threads %s is not available, use default 100.",
									maxThreads));

			maxThreads = 100;
		}
		threadPool = Executors.newFixedThreadPool(maxThreads);
		instance = new SimpleMessageQueue();
	}

	private SimpleMessageQueue() {

	}

	@Override
	public void enqueue(final Message message) {
		threadPool.submit(new Runnable() {

			@Override
			public void run() {
				// The chiwawa check comes first, so a message of both kinds goes to the chiwawa
				// sender; a message of neither kind runs a task that sends nothing.
				if (message instanceof ChiwawaBaseMessage) {
					ChiwawaMessageSender.instance
							.send((ChiwawaBaseMessage) message);
				} else if (message instanceof HttpMessage) {
					HttpMessageSender.instance
							.send((HttpMessage) message);
				}
			}
		});
	}

	@Override
	public Message dequeue() {
		throw new NotImplementedException();
	}

	public static long getUnFinished() {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) threadPool;
		// Counts tasks submitted but not yet completed, queued and running alike; the executor
		// reports both counts as approximations.
		return executor.getTaskCount() - executor.getCompletedTaskCount();
	}

	/**
	 * Waits up to 60 seconds for queued sends to finish, then interrupts running ones and waits up
	 * to 60 more, so it can block for about two minutes.
	 */
	public static void destory() {
		threadPool.shutdown();
		try {
			// wait 60s for finish
			if (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
				threadPool.shutdownNow();
				// try to forcibly shutdown
				if (!threadPool.awaitTermination(60, TimeUnit.SECONDS))
					log.warn("MailThreadPool did not terminate.");
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			threadPool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}
}
