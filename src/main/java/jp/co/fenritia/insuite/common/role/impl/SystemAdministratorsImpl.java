/*
 * Works out who the system administrators are from one configured authority and one configured
 * role. Membership checks go to the authority validator. Listing collects the members of every
 * role linked to the admin authority. Saving replaces the member list of the admin role only.
 * setRole must be called before saveAdministrators, which uses adminRole directly; with no
 * authority set, getAuthorityRoleList returns an empty list.
 */
package jp.co.fenritia.insuite.common.role.impl;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.AuthorityValidator;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleList;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.role.SystemAdministrators;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemAdministratorsImpl implements SystemAdministrators {
	private static Log log = LogFactory.getLog(SystemAdministratorsImpl.class);

	private RoleManager roleManager = null;
	private AuthorityValidator authorityValidator = null;
	private Authority adminAuthority = null;
	private Role adminRole = null;

	@Override
	public void setAuthority(Authority authority) {
		this.adminAuthority = authority;
	}

	@Override
	public void setRole(Role role) {
		this.adminRole = role;
	}

	@Override
	public boolean isAdministrator(Account account) throws RoleException {
		return authorityValidator.checkAuthority(adminAuthority, account);
	}

	@Override
	public AccountList getAdministrators() throws RoleException {
		// Stays 0 when tracing is off, because the elapsed time is only logged when tracing is on.
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			// These are all roles linked to the admin authority, which may differ from adminRole.
			// An account in two such roles is passed to addAll twice.
			RoleList roleList = roleManager.getAuthorityRoleList(adminAuthority);
			AccountList accountList = new AccountList();
			for (Role role : roleList) {
				if (role != null) {
					AccountList roleMember = role.getMemberAccountList();
					if (roleMember != null) {
						accountList.addAll(roleMember);
					}
				}
			}
			return accountList;
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#getArministrators() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	@Override
	public void saveAdministrators(AccountList administrators, Account updAccount) throws RoleException {
		// Saved in a transaction of its own through the single-session saveRole; the role's admin
		// list and authority links are rewritten only if they are non-null.
		adminRole.setMemberAccountList(administrators);
		roleManager.saveRole(adminRole, updAccount);
	}

	public SystemAdministratorsImpl() {
		// The collaborators are fetched once at construction from the running application.
		roleManager = Application.getHibikiApplication().getRoleManager();
		authorityValidator = Application.getHibikiApplication().getAuthorityValidator();
	}
}
