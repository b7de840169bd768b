package jp.co.fenritia.insuite.system.lock;

/**
 * A lock that can be refreshed with update() while it is held. FailOver treats a false result from
 * tryLock as held elsewhere.
 */
public interface Lock {

	/**
	 * Tries to acquire the lock, with respect to the cancellation of the
	 * calling thread.
	 *
	 * @return true if the calling thread has successfully acquired the
	 * lock, otherwise false.
	 * @throws InterruptedException if the calling thread is in cancel
	 */
	public boolean tryLock() throws InterruptedException;

	/**
	 * Acquires the lock, with respect to the cancellation of the
	 * calling thread.
	 *
	 * @throws InterruptedException if the calling thread is in cancel
	 */
	public void lock() throws InterruptedException;

	/**
	 * Releases a lock which has been acquired from this thread.
	 *
	 * @throws InterruptedException if the calling thread is in cancel
	 */
	public void unlock() throws InterruptedException;

	/**
	 * Update a lock which has been acquired from this thread.
	 *
	 * @throws InterruptedException if the calling thread is in cancel
	 */
	public void update() throws InterruptedException;
}
