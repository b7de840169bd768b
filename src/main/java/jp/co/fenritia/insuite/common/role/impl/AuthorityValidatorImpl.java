/*
 * Decides whether an account holds an authority. It asks the RoleManager for the account's roles
 * and for the roles assigned to the authority, and answers true when the two lists share at least
 * one role. The int overload loads the authority by id first and then delegates to the object
 * overload.
 */
package jp.co.fenritia.insuite.common.role.impl;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.AuthorityValidator;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleList;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 権限の判定 
 *
 */
public class AuthorityValidatorImpl implements AuthorityValidator {

	private static Log log = LogFactory.getLog(AuthorityValidatorImpl.class);
	
	@Override
	public boolean checkAuthority(Authority authority, Account account) throws RoleException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			// アカウントに割り当てられた役割一覧を取得
			RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
			RoleList roleList = roleManager.getAccountRoleList(account);
			// 権限に割り当てられた役割一覧を取得
			RoleList roleList2 =roleManager.getAuthorityRoleList(authority);
			// 積集合を取得
			roleList.retainAll(roleList2);
			return !roleList.isEmpty();
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#checkAuthority() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}
	@Override
	public boolean checkAuthority(int authorityId, Account account) throws RoleException {
		AuthorityManager am = Application.getHibikiApplication().getAuthorityManager();
		// loadAuthority returns null for an unknown id, and that null is passed on unchecked. An
		// SQL error is rethrown as a RoleException.
		Authority authority = am.loadAuthority(authorityId);
		return checkAuthority(authority, account);
	}
}
