package jp.co.fenritia.insuite.system.lock;

public interface NamedLock extends Lock {

	/**
	 * Sets the name of this Lock.
	 *
	 * @param name a name of the lock
	 */
	void setName(String name);

	/**
	 * Sets the name, read-only flag and timeout in one call.
	 */
	void prepare(String name, boolean readOnly, long timeoutSec);
	
}
