/*
 * Grants the permission exactly when the context's user account reports that it can change its
 * password; the checker keeps no state of its own.
 */
package jp.co.fenritia.insuite.common.account.utils;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.PermissionChecker;

public class PasswordChangeablePermission extends PermissionChecker.AbstractPermissionChecker{

	public PasswordChangeablePermission() {
	}

	@Override
	public boolean check(PermissionChecker.PermissionContext context) {
		Account account = context.getUserAccount();
		
		return account.canChangePassword();
	}
}
