/*
 * Decides whether this node should run the work called name, using two locks from LockManager
 * named "PRIMARY name" and "SECONDARY name". Callers call startWork before each round and run the
 * work only when it returns true. They call updateWork to extend the lock during long work,
 * endWork after the round, and release on shutdown. A PRIMARY instance keeps the primary lock once
 * it has it, while a SECONDARY instance holds its own lock and tries the primary lock each round.
 * An OFF instance never works.
 */
package jp.co.fenritia.insuite.system.lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FailOver {
	private static final Log log = LogFactory.getLog(FailOver.class);

	public static enum FailOverMode {
		OFF, PRIMARY, SECONDARY
	}

	private FailOverMode failOverMode;
	private String name;
	private LockManager lockMan;
	private ReadWriteLock primaryLock, secondaryLock;
	/**
	 * True while a SECONDARY instance holds the primary lock; used so that the log line and
	 * onActive run only when that state changes.
	 */
	private boolean isActiveFailover;
	private int lockTimeOut;

	public FailOver(FailOverMode mode, String name, LockManager lockMan,
			int lockTimeOut) {
		this.failOverMode = mode;
		this.name = name;
		this.lockMan = lockMan;
		this.lockTimeOut = lockTimeOut;
	}

	/**
	 * The lock name joins mode and name with a space, so PRIMARY and "batch" give "PRIMARY batch".
	 * An exception is logged and returns null, the same as failing to acquire.
	 */
	private ReadWriteLock getLock(FailOverMode mode) {
		try {
			ReadWriteLock lock = lockMan.getLock(mode + " " + name, false, lockTimeOut);
			if (lock.tryLock()) {
				return lock;
			}
		} catch (Exception e) {
			log.error("failed to tryLock " + mode + " " + name, e);
		}
		return null;
	}

	public boolean startWork() {
		switch (failOverMode) {
		case OFF:
			return false;
		case PRIMARY:
			// Once acquired, the primary lock is kept, so later calls return true without trying
			// again and onActive runs once per acquisition.
			if (primaryLock == null) {
				primaryLock = getLock(FailOverMode.PRIMARY);
				if (primaryLock == null) {
					return false;
				}
				log.info(name + " becomes active");
				onActive();
			}
			return true;
		case SECONDARY:
			if (secondaryLock == null) {
				secondaryLock = getLock(FailOverMode.SECONDARY);
				if (secondaryLock == null) {
					return false;
				}
				log.info(name + " becomes active secondary");
			}
			try {
				// Refreshes the secondary lock each round so its timeout does not run out while
				// this node is waiting.
				secondaryLock.update();
			} catch (InterruptedException e) {
				log.warn("failed to update lock " + failOverMode + " " + name,
						e);
			}
			// Tried every round because endWork unlocks it for SECONDARY. For example, if it is
			// acquired while isActiveFailover is false, the node logs the fail-over, runs onActive
			// and returns true; if a later round gets null, it logs the fail-back and returns
			// false.
			primaryLock = getLock(FailOverMode.PRIMARY);
			if (primaryLock == null) {
				if (isActiveFailover) {
					log.info("Fail-back to " + FailOverMode.PRIMARY + " " + name);
					isActiveFailover = false;
				}
				return false;
			} else {
				if (!isActiveFailover) {
					log.info("Fail-over to " + failOverMode + " " + name);
					onActive();
					isActiveFailover = true;
				}
				return true;
			}
		default:
			throw new IllegalStateException("unsupported failOverMode "
					+ failOverMode);
		}
	}

	public void endWork() {
		if (primaryLock != null) {
			// PRIMARY keeps its lock between rounds and only extends it here.
			if (failOverMode == FailOverMode.PRIMARY) {
				try {
					primaryLock.update();
				} catch (InterruptedException e) {
					log.warn("failed to extend lock " + failOverMode + " "
							+ name, e);
				}
			}
			if (failOverMode == FailOverMode.SECONDARY) {
				try {
					// The field is cleared only when unlock succeeds.
					primaryLock.unlock();
					primaryLock = null;
				} catch (InterruptedException e) {
					log.warn("failed to unlock " + name, e);
				}
			}
		}
	}

	public void updateWork() {
		if (primaryLock != null) {
			try {
				primaryLock.update();
				log.trace("extended lock " + failOverMode + " " + name);
			} catch (InterruptedException e) {
				log.warn("failed to extend lock " + failOverMode + " " + name,
						e);
			}
		}
	}
	
	/**
	 * Each field is cleared only after its unlock succeeds, so a failed unlock leaves the lock
	 * recorded.
	 */
	public void release() {
		if (primaryLock != null) {
			try {
				primaryLock.unlock();
				primaryLock = null;
			} catch (InterruptedException e) {
				log.warn("failed to unlock " + name, e);
			}
		}
		if (secondaryLock != null) {
			try {
				secondaryLock.unlock();
				secondaryLock = null;
			} catch (InterruptedException e) {
				log.warn("failed to unlock secondary " + name, e);
			}
		}		
	}

	/**
	 * Hook for subclasses, run when this instance begins working as primary or takes over as
	 * secondary.
	 */
	protected void onActive() {};

	public FailOverMode getMode() {
		return failOverMode;
	}
}
