/*
 * Grants permission only when the context's account is a system administrator; any exception,
 * including a missing account, denies it.
 */
package jp.co.fenritia.insuite.system;

public class SystemAdminPermission extends PermissionChecker.AbstractPermissionChecker {
	public boolean check(PermissionContext context) {
		try {
			return context.getUserAccount().isSystemAdministrator();
		} catch (Exception e) {
			log.error("failed to check system administrator status", e);
			return false;
		}
	}
}
