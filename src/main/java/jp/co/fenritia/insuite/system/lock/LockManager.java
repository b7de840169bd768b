package jp.co.fenritia.insuite.system.lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates locks of one configured NamedLock class. Each getLock call makes a new instance, so two
 * locks with the same name are distinct objects.
 */
public class LockManager {

	private static Log log = LogFactory.getLog(LockManager.class);

	/**
	 * Lock factory class
	 */
	private Class<? extends NamedLock> lockClass = null;

	/**
	 * Creates a lock
	 *
	 * @param name the lock name
	 * @return the lock instance
	 */
	public ReadWriteLock getLock(String name) {
		try {
			// The class needs a public no-arg constructor and must also implement ReadWriteLock.
			// Any failure is rethrown as RuntimeException.
			NamedLock lock = (NamedLock) lockClass.newInstance();
			lock.setName(name);
			return (ReadWriteLock) lock;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates a lock
	 *
	 * @param name the lock name
	 * @param readOnly whether the lock is read-only
	 * @param timeoutSec the timeout in seconds
	 * @return the lock instance
	 */
	public ReadWriteLock getLock(String name, boolean readOnly, long timeoutSec) {
		try {
			NamedLock lock = (NamedLock) lockClass.newInstance();
			lock.prepare(name, readOnly, timeoutSec);
			return (ReadWriteLock) lock;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the lock manager by the specified class name.
	 *
	 * @param className a full-qualified class name of NamedLock class
	 */
	public LockManager(String className) throws ClassNotFoundException {
		// Fails here if the class is not a NamedLock. ReadWriteLock is checked only in getLock.
		lockClass = Class.forName(className).asSubclass(NamedLock.class);
	}

	/**
	 * Creates the lock manager by the specified class.
	 * @param lockClass
	 */
	public LockManager(Class<? extends NamedLock> lockClass) {
		this.lockClass = lockClass;
	}

	/**
	 * Accepts null. Interruption is logged and not rethrown.
	 */
	public static final void unlock(Lock lock) {
		if (lock != null) {
			try {
				lock.unlock();
			} catch (InterruptedException e) {
				log.error("failed to unlock lock object '" + lock + "' ", e);
			}
		}
	}

}
