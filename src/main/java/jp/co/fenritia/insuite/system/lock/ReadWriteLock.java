/*
 * Lock that also exposes separate read and write locks.
 */
package jp.co.fenritia.insuite.system.lock;

public interface ReadWriteLock extends Lock {

	public Lock readLock();

	public Lock writeLock();
}
