/*
 * Checks read/write exclusion between lock objects fetched separately by name. A held write lock
 * blocks readers and other writers of that name but not a lock of another name, two read locks can
 * be held together, and a waiting writer succeeds once every reader is released.
 */
package jp.co.fenritia.insuite.system.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.Application;

import org.junit.Test;

/** Named read/write locks kept in TBL_HBK_LOCK, shared by every lock object of the same name. */
public class LockManagerTest {

	@Test
	public void writerExcludesEveryoneAndReadersExcludeWriters() throws Exception {
		TestServer.start();
		LockManager locks = Application.getHibikiApplication().getLockManager();
		Lock writer = locks.getLock("test.lock").writeLock();
		Lock reader = locks.getLock("test.lock").readLock();
		Lock otherWriter = locks.getLock("test.lock").writeLock();

		assertTrue(writer.tryLock());
		assertFalse(reader.tryLock());
		assertFalse(otherWriter.tryLock());
		assertTrue(locks.getLock("test.other").writeLock().tryLock());
		writer.unlock();

		assertTrue(reader.tryLock());
		assertTrue(locks.getLock("test.lock").readLock().tryLock());
		assertFalse(otherWriter.tryLock());
		reader.unlock();
		// The second reader is released through a new read-lock object of the same name; the next
		// line shows that this freed the name for the writer.
		LockManager.unlock(locks.getLock("test.lock").readLock());
		assertTrue(otherWriter.tryLock());
		otherWriter.unlock();
	}
}
