/*
 * Reads and writes roles: a row in TBL_HBK_ROLE, its admin and member account lists, and its
 * authority links in TBL_HBK_ROLE_AUTHORITY. An account's roles combine its own membership with
 * that of its superordinate groups, and a configuration flag, read once and cached, sets how far
 * up those groups are taken. Authority-to-role lists and loaded roles are kept in the per-request
 * cache when one is available. The save and load variants without a session open their own session
 * and delegate to the session-taking variants.
 */
package jp.co.fenritia.insuite.common.role.impl;

import com.google.common.base.Stopwatch;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleList;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.DbString;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.InRequestCacheUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoleManagerImpl implements RoleManager {
	private static final Log log = LogFactory.getLog(RoleManagerImpl.class);
	
	public static final String SEQ_ROLE_ID = "role_id";

	private static final String SUPERGROUP_INHERIT_ENABLE = "system.authority.supergroup-inherit-enable";
	/**
	 * Null means the flag has not been read yet; isInherit() fills it on first use and keeps it
	 * for the life of the class.
	 */
	private static Boolean inheritAuthorityOption = null;

	@Override
	public Role createNewRole() throws RoleException {
		return new RoleImpl();
	}

	public RoleManagerImpl() throws Exception {
		// New role ids are drawn from this sequence, starting at 10001 and stepping by 1 up to
		// 999999999; saveRole uses it for any role whose id is still 0.
		SequentialNumber.requireSequence(SEQ_ROLE_ID, 10001, 999999999, 1, false);
	}

	@Override
	public RoleList getAccountRoleList(Account account) throws RoleException {
		RoleList roleList = new RoleList();
		if (account == null) {
			return roleList;
		}

		Stopwatch sw = Stopwatch.createStarted();
		// The inheritance flag picks the depth passed to getSuperordinateAccountList: 0 when
		// enabled, 1 when disabled.
		int depth = isInherit() ? 0 : 1;
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			// Direct memberships come first and group memberships are appended, so a role reached
			// both ways appears twice in roleIdList and is passed to roleList.add twice.
			List<Long> roleIdList = AccountList.enumerateOwnerId(db, "TBL_HBK_ROLE_MEMBER", account.getId());
			AccountList groupAccountList = account.getSuperordinateAccountList(depth);
			if (groupAccountList != null && !groupAccountList.isEmpty()) {
				List<Long> roleIdList2 = AccountList.enumerateOwnerId(db, "TBL_HBK_ROLE_MEMBER", groupAccountList);
				roleIdList.addAll(roleIdList2);
			}

			for (Long lRoleId : roleIdList) {
				roleList.add(lRoleId.intValue());
			}
		} catch (Exception e) {
			throw new RoleException(e);
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#getAccountRoleList() took " + sw.elapsed(TimeUnit.MILLISECONDS) + "[ms]");
			}
		}
		return roleList;
	}

	private static boolean isInherit() {
		if (inheritAuthorityOption == null) {
			Configuration config = Application.getHibikiApplication().getSystemDefault();

			// Read from the system defaults, with false when the setting is absent.
			inheritAuthorityOption = config.defaultBoolean(SUPERGROUP_INHERIT_ENABLE, false);
		}
		return inheritAuthorityOption;
	}

	@Override
	public RoleList getAuthorityRoleList(Authority authority) throws RoleException {
		if (authority == null) {
			return new RoleList();
		}

		// The name is built from the runtime class, so a subclass gets a separate cache map.
		String cacheName = String.format("%s#getAuthorityRoleList", this.getClass().getName());
		int cacheKey = authority.getId();
		// When no map is returned, every call queries the database and nothing is stored.
		Map<Integer, RoleList> map = InRequestCacheUtil.getValueMap(cacheName);
		// containsKey rather than a null check lets a stored result count as a hit even when it is
		// an empty list.
		if (map != null && map.containsKey(cacheKey)) {
			return map.get(cacheKey);
		}

		RoleList roleList = loadAuthorityRoleList(authority);
		if (map != null) {
			map.put(cacheKey, roleList);
		}
		return roleList;
	}

	private RoleList loadAuthorityRoleList(Authority authority) throws RoleException {
		RoleList roleList = new RoleList();
		if (authority != null) {
			// Only links with DEL_FLAG=0 count.
			String sql = "SELECT HBK_ROLE_ID FROM TBL_HBK_ROLE_AUTHORITY"
					+ " WHERE AUTHORITY_ID=? AND DEL_FLAG=0";
			Stopwatch sw = Stopwatch.createStarted();
			try {
				List<Integer> ids = new DatabaseSessionQueryRunner().query(sql, ImprovedScalarListHandler.integerListHandler,
						authority.getId());
				roleList.setIdList(ids);
			} catch (SQLException e) {
				throw new RoleException(e, 98);
			} finally {
				if (log.isTraceEnabled()) {
					log.trace("#getAuthorityRoleList() took " + sw.elapsed(TimeUnit.MILLISECONDS) + "[ms]");
				}
			}
		}
		return roleList;
	}

	@Override
	public void saveRole(Role argRole, Account updAccount) throws RoleException {
		// The commit runs only if the inner save returns normally; on an exception it is skipped
		// and try-with-resources still closes the session.
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			db.beginTransaction();
			saveRole(db, argRole, updAccount);
			db.commit();
		}
	}

	@Override
	public void saveRole(DatabaseSession db, Role argRole, Account updAccount) throws RoleException {
		Stopwatch sw = Stopwatch.createStarted();
		// The cast comes before the try, so a Role that is not a RoleImpl fails with
		// ClassCastException rather than RoleException.
		RoleImpl role = (RoleImpl) argRole;
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

			// a new role has no id yet
			if (role.roleId == 0) {
				role.roleId = (int) Application.getHibikiApplication().getNextSequentialNumber(SEQ_ROLE_ID);
			}

			// FOR UPDATE locks an existing row for the rest of the transaction. A null result
			// means no row exists, so the role is inserted. A soft-deleted row (DEL_FLAG non-zero)
			// still yields a value, so the update path runs and leaves DEL_FLAG unchanged.
			String sql = "SELECT DEL_FLAG FROM TBL_HBK_ROLE WHERE HBK_ROLE_ID=? FOR UPDATE";
			Integer delFlag = q.query(sql, ImprovedScalarHandler.integerHandler, role.roleId);
			boolean update = delFlag != null;

			// Without an updating account, 0 is stored as both updater and registrant.
			int updAccountId = updAccount != null ? updAccount.getId() : 0;
			String now = DateUtil.serializeDate(new Date());
			if (update) {
				sql = "UPDATE TBL_HBK_ROLE SET "
				+ "ROLE_NAME=?,DESCRIPTION=?,UPD_ACCOUNT=?,UPD_DATE=?"
				+ " WHERE HBK_ROLE_ID=?";
				q.update(sql,
						DbString.convert(role.roleName), DbString.convert(role.description),
						updAccountId, now, role.roleId);
			} else {
				sql = "INSERT INTO TBL_HBK_ROLE"
						+ "(HBK_ROLE_ID,ROLE_NAME,DESCRIPTION,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG)"
						+ " VALUES(?,?,?,?,?,?,?,0)";
				q.update(sql,
						role.roleId,
						DbString.convert(role.roleName), DbString.convert(role.description),
						updAccountId, now, updAccountId, now);
			}

			// A null list leaves that table untouched; any non-null list, even an empty one, is
			// handed to saveToDatabase.
			if (role.adminList != null) {
				AccountList.saveToDatabase(role.adminList, db.getConnection(), "TBL_HBK_ROLE_ADMIN", role.roleId, updAccount);
			}
			if (role.memberList != null) {
				AccountList.saveToDatabase(role.memberList, db.getConnection(), "TBL_HBK_ROLE_MEMBER", role.roleId, updAccount);
			}

			// Authority links are replaced as a whole: all links for the role are deleted, then
			// one row is inserted per non-null id. An empty list therefore removes every link,
			// while null keeps the existing ones.
			if (role.authorityList != null) {
				sql = "DELETE FROM TBL_HBK_ROLE_AUTHORITY WHERE HBK_ROLE_ID=?";
				int n = q.update(sql, role.roleId);
				if (log.isTraceEnabled()) {
					log.trace(String.format("'%s' deletes %d rows", sql, n));
				}

				sql = "INSERT INTO TBL_HBK_ROLE_AUTHORITY"
						+ "(HBK_ROLE_ID,AUTHORITY_ID,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG)"
						+ " VALUES(?,?,?,?,?,?,0)";
				for (Integer authorityId : role.authorityList.getIdList()) {
					if (authorityId != null) {
						q.update(sql, role.roleId, authorityId, updAccountId, now, updAccountId, now);
					}
				}
			}
		} catch (Exception e) {
			throw new RoleException(e);
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#saveRole() took " + sw.elapsed(TimeUnit.MILLISECONDS) + "[ms]");
			}
		}
	}

	@Override
	public Role loadRole(int roleId, Account account) throws RoleException {
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			return loadRole(db, roleId, account);
		}
	}

	@Override
	public Role loadRole(DatabaseSession db, int roleId, Account account) throws RoleException {
		// The cache is keyed by role id only; the account argument is not used in the lookup or
		// the key.
		String cacheName = String.format("%s#loadRole", this.getClass().getName());
		Map<Integer, Role> map = InRequestCacheUtil.getValueMap(cacheName);
		if (map != null && map.containsKey(roleId)) {
			return map.get(roleId);
		}

		Role role = loadRoleFromDB(db, roleId);
		if (map != null) {
			map.put(roleId, role);
		}
		return role;
	}

	private Role loadRoleFromDB(DatabaseSession db, int roleId) throws RoleException {
		Stopwatch sw = Stopwatch.createStarted();
		try {
			// HBK_ROLE_ID is aliased to ROLE_ID for mapping onto RoleImpl, and only rows with
			// DEL_FLAG=0 are found.
			String sql = "SELECT HBK_ROLE_ID ROLE_ID, ROLE_NAME, DESCRIPTION FROM TBL_HBK_ROLE"
					+ " WHERE HBK_ROLE_ID=? AND DEL_FLAG=0";
			Role role = new DatabaseSessionQueryRunner(db).query(sql, new ImprovedBeanHandler<>(RoleImpl.class), roleId);
			return role;
		} catch (SQLException e) {
			throw new RoleException(e);
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#loadRoleFromDB() took " + sw.elapsed(TimeUnit.MILLISECONDS) + "[ms]");
			}
		}
	}

}
