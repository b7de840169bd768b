/*
 * Keeps one DatabaseSession per thread: currentSession lazily takes one from the application and
 * caches it, commit and rollback act only on a cached session that is not in auto-commit, and
 * closeSession clears the thread slot before closing so the next currentSession obtains a fresh
 * session.
 */
package jp.co.fenritia.insuite.system.rdb;

import jp.co.fenritia.insuite.system.Application;

/**
 * DAOクラスで使用します。
 *
 */
public class DAOUtils {
	public static final ThreadLocal<DatabaseSession> session = new ThreadLocal<DatabaseSession>();

	public static DatabaseSession currentSession() {
		DatabaseSession s = session.get();
		if (s == null) {
			s = Application.getHibikiApplication().getDatabaseSession();
			session.set(s);
		}
		return s;
	}

	public static void commitSession() {
		DatabaseSession s = session.get();
		if (s != null && !s.getAutoCommit()) {
			s.commit();
		}
	}
	
	public static void rollbackSession() {
		DatabaseSession s = session.get();
		if (s != null && !s.getAutoCommit()) {
			s.rollback();
		}
	}
	
	public static void rollbackSessionWithException() {
		DatabaseSession s = session.get();
		if (s != null && !s.getAutoCommit()) {
			s.rollback();
			// DAOException is thrown only after an actual rollback; with no session or in
			// auto-commit mode the method returns normally.
			throw new DAOException();
		}
	}

	public static void closeSession() {
		DatabaseSession s = session.get();
		session.set(null);
		if (s != null) {
			s.close();
		}
	}
}
