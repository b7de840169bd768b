/*
 * Thread base class that logs uncaught exceptions as fatal, registers a liveness checker with
 * PingResponder once started, and stops cooperatively. terminate unregisters the checker, sets a
 * flag that isTerminated reports, then interrupts and joins until the thread has died; subclasses
 * are expected to poll isTerminated in their run loop.
 */
package jp.co.fenritia.insuite.system;

import jp.co.fenritia.insuite.system.ping.PingResponder;
import jp.co.fenritia.insuite.system.ping.Pong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class defines a daemon thread.
 *
 * <p>
 * The primary function of this class is to handle unexpected termination 
 * of threads.
 */
public class DaemonThread extends Thread {

	private static final Log log = LogFactory.getLog(DaemonThread.class);

	/**
	 * One shared handler instance, installed by every DaemonThread constructor.
	 */
	public static final UncaughtExceptionHandler UNCAUGHT_EXCEPTION_LOGGER =
			new UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			log.fatal("\n************* BACKGROUND THREAD DIED ***************\n" +
					"The background thread " + t.getName() + " has died unexpectedly", e);
			log.fatal("\n****************************************************\n");
		}
	};

	private boolean terminated = false;

	protected DaemonThread() {
		this.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_LOGGER);
	}

	protected final synchronized boolean isTerminated() {
		try {
			// If the Application lookup throws a RuntimeException, the thread is reported as
			// terminated even though the flag is still false.
			Application.getInstance();
		} catch (RuntimeException e) {
			return true;
		}
		return terminated;
	}

	public void terminate() {
		// The liveness checker is removed before stopping, so ping results no longer include this
		// thread once terminate has begun.
		PingResponder.unregisterAll(this);

		synchronized (this) {
			terminated = true;
		}
		// Interrupts and joins repeatedly; an InterruptedException in the calling thread is
		// swallowed and the loop retries until the target is no longer alive.
		while (isAlive()) {
			interrupt();
			try {
				join();
			}
			catch (InterruptedException e) {
			}
		}
	}

	public void start() {
		super.start();
		// The checker is registered only after the thread has actually started, so it does not
		// report a thread that was never launched.
		PingResponder.register(new ThreadIsAliveChecker(this));
	}

	public static class ThreadIsAliveChecker extends PingResponder {

		protected ThreadIsAliveChecker(Thread target) {
			super(target);
		}

		@Override
		public Pong check() throws Exception {
			Thread target = (Thread)this.getCheckTarget();
			// Reports success with the thread name while alive, otherwise failure with a message
			// naming the dead thread.
			if(target.isAlive()) {
				return new Pong(true, target.getName());
			} else {
				return new Pong(false, "Thread " + target.getName() + " is not alive");
			}
		}

	}
}
