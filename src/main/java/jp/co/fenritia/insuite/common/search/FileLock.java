package jp.co.fenritia.insuite.common.search;

import java.io.File;
import java.io.IOException;

import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.NativeFSLockFactory;
import org.apache.lucene.store.SimpleFSLockFactory;

/**
 * Provides a lock mechanism for synchronizing access to files.
 * 
 * lockが取得できなければfalseを返す.
 * 
 */
public class FileLock {

	private Lock lock;
	private String name;

	public FileLock(File dir, String name, String type) throws IOException {
		LockFactory lf;

		// "native" uses OS file locks. Any other value, including null, uses SimpleFSLockFactory,
		// which treats the existence of the lock file as the lock.
		if ((type != null) && type.equals("native")) {
			lf = new NativeFSLockFactory(dir);
		} else {
			lf = new SimpleFSLockFactory(dir);
		}
		// No prefix, so the lock file is named exactly name inside dir and getName points at that
		// file.
		lf.setLockPrefix(null);
		lock = lf.makeLock(name);
		this.name = new File(dir, name).getCanonicalPath();
	}

	/**
	 * Acquires the lock.
	 * 
	 * @return true if the lock was acquired
	 * @throws IOException
	 */
	public boolean lock() throws IOException {
		FileUtil.getSafeFile(name);
		// Tries once and returns false at once if the lock is held.
		return lock.obtain();
	}

	/**
	 * Acquires the lock but does not wait forever.
	 * 
	 * @param maxWait
	 *            maximum wait time in seconds
	 * @return true if the lock was acquired
	 * @throws IOException
	 */
	public boolean lock(int maxWait) throws IOException {
		try {
			// Seconds to milliseconds in long arithmetic, so large values such as 3,000,000 s
			// cannot overflow int. A timeout reports false instead of throwing.
			return lock.obtain(maxWait * 1000L);
		} catch (LockObtainFailedException e) {
			return false;
		}
	}

	/**
	 * Releases the lock.
	 * 
	 * @throws IOException
	 */
	public void unlock() throws IOException {
		lock.release();
	}

	/**
	 * @return ロックされているかどうか.
	 */
	public boolean isLocked() {
		return lock.isLocked();
	}

	/**
	 * @return name of the file being locked
	 */
	public String getName() {
		return name;
	}
}
