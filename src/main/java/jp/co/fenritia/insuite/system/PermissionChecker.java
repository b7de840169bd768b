package jp.co.fenritia.insuite.system;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * interface which can be used for checking permissions
 */
public interface PermissionChecker {
	public static final Log log = LogFactory
	.getLog(PermissionChecker.class);

	/**
	 * the application context holds information about the data and may be
	 * cached for efficiency reasons
	 */
	public static class PermissionContext {
		Account userAccount;
		Map<String, Object> requestParameters = new HashMap<String, Object>();
		Map<String, Object> requestHeaders = new HashMap<String, Object>();
		/**
		 * Keyed by checker class, not instance. Two instances of one class share a single cached
		 * result for this context.
		 */
		Map<Class<? extends PermissionChecker>, Boolean> permissionsCache = new HashMap<Class<? extends PermissionChecker>, Boolean>();
		
		public PermissionContext (Account account) {
			userAccount = account;
		}
		
		public void setParameter (String name, Object value) {
			requestParameters.put(name, value);
		}
		public Object getParameter (String name) {
			return requestParameters.get(name);
		}
		
		public void setHeader (String name, Object value) {
			requestHeaders.put(name, value);
		}
		public Object getHeader (String name) {
			return requestHeaders.get(name);
		}
		
		public Account getUserAccount () {
			return userAccount;
		}	
		
		/**
		 * Returns true at the first checker that passes, so the list is an OR. A null or empty
		 * list allows access.
		 */
		public boolean checkPermission (List<PermissionChecker> permissionList) {
			if (permissionList == null || permissionList.size() == 0) {
				// no permissions means ok
				return true;
			}
			for (int i = 0; i < permissionList.size(); i++) {
				PermissionChecker permission = permissionList.get(i);
				Class<? extends PermissionChecker> c = permission.getClass();
				Boolean result = permissionsCache.get(c);
				if (result == null) {
					try {
						// An exception counts as a denial, and that denial is cached too when the
						// checker is cacheable.
						result = permission.check(this) ? Boolean.TRUE : Boolean.FALSE;
					} catch (Exception e) {
						log.error("failed to check permission " + permission + " for " + userAccount, e);
						result = Boolean.FALSE;
					}
					if (permission.isCacheable()) {
						permissionsCache.put(c, result);
					}
				}
				if (result)
					return true;
			}
			return false;
		}
		
	}
	
	/**
	 * check if the permission is actually fulfilled
	 * @param context
	 * @return
	 */
	public boolean check(PermissionContext context) ;
	
	/**
	 * check if the result of this permission check is valid for the whole request
	 * or only for the single check
	 * @return
	 */
	public boolean isCacheable ();

	/**
	 * Always denies. Being its own anonymous class, its cached result never collides with another
	 * checker's.
	 */
	public static PermissionChecker impossible = new PermissionChecker() {
		public boolean check (PermissionContext context) {
			return false;
		}
		public boolean isCacheable () {
			return true;
		}
	};

	/**
	 * convenience class to just implement needed methods in single checker classes
	 */
	static abstract class AbstractPermissionChecker implements PermissionChecker {
		public boolean isCacheable () {
			return true;
		}
		public abstract boolean check (PermissionContext context);
	}
}
