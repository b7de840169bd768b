/*
 * Holds one role: its id, name and description, plus three lists of authority ids, admin accounts
 * and member accounts. Each list is loaded from the database on its first get and cached until a
 * setter replaces it. Every list getter and setter synchronizes on the instance, so concurrent
 * first calls load a list only once. clone copies only the id, name and description, so a copy
 * loads its lists again for the same roleId.
 */
package jp.co.fenritia.insuite.common.role.impl;

import com.google.common.base.Stopwatch;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.AuthorityList;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 役割を担当します。
 *
 */
public class RoleImpl implements Role {

	private static final long serialVersionUID = 5887814434060173323L;

	private static final Log log = LogFactory.getLog(RoleImpl.class);

	protected int roleId = 0;
	protected String roleName = null;
	protected String description = null;
	/**
	 * For each of the three lists, null means not loaded yet, so passing null to a setter makes
	 * the next get read the database again.
	 */
	protected AuthorityList authorityList = null;
	protected AccountList adminList = null;
	protected AccountList memberList = null;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// A fresh object is built instead of calling super.clone, which leaves all three cached
		// lists null on the copy.
		RoleImpl cloneRole = new RoleImpl();
		cloneRole.roleId = roleId;
		cloneRole.roleName = roleName;
		cloneRole.description = description;
		return cloneRole;
	}

	@Override
	public int getRoleId() {
		return roleId;
	}

	@Override
	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	@Override
	public String getRoleName() {
		return roleName;
	}

	@Override
	public void setRoleName(String roleName) throws RoleException {
		// The same rules apply as for authority names: null gives code 10, blank gives 12, and
		// over 120 gives 11. The trimmed value is stored before it is checked.
		if (roleName != null) {
			this.roleName = roleName.trim();
			if (this.roleName.length()==0) {
				throw new RoleException(12);
			}
			if (StringUtil.getUtf8Length(this.roleName) > 120){
				throw new RoleException(11);
			}
		} else {
			throw new RoleException("roleName must not be null.", 10);
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) throws RoleException {
		// Null is allowed here. Trimmed text may have a length of up to 480, as measured by
		// StringUtil.getUtf8Length; longer text gives code 11.
		this.description = (description!=null) ? description.trim() : null;
		if (this.description!=null && StringUtil.getUtf8Length(this.description)>480) {
			throw new RoleException(11);
		}
	}

	@Override
	public AuthorityList getAuthorityList() throws RoleException {
		// The list loads lazily under the instance lock. An SQLException is logged and rethrown
		// as code 98, and the next call tries again.
		synchronized (this) {
			if (authorityList == null) {
				try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
					loadAuthorityList(db);
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
					authorityList = null;
					throw new RoleException(e, 98);
				}
			}
			return authorityList;
		}
	}
	
	/**
	 * Called while the caller already holds the instance lock, which Java locks allow to be taken
	 * again. Only ids whose row has DEL_FLAG=0 are kept. A non-null list is assigned even when no
	 * ids come back, so a role with no authorities is not queried again.
	 */
	private synchronized void loadAuthorityList(DatabaseSession db) throws SQLException {
		Stopwatch sw = Stopwatch.createStarted();
		String sql = "SELECT AUTHORITY_ID FROM TBL_HBK_ROLE_AUTHORITY WHERE HBK_ROLE_ID=? AND DEL_FLAG=0";
		DatabaseSessionQueryRunner query = new DatabaseSessionQueryRunner(db);
		List<Integer> ids = query.query(sql, ImprovedScalarListHandler.integerListHandler, roleId);
		authorityList = new AuthorityList();
		authorityList.setIdList(ids);
		if (log.isTraceEnabled()) {
			log.trace("#loadAuthorityList() took " + sw.elapsed(TimeUnit.MILLISECONDS) + "[ms]");
		}
	}

	@Override
	public void setAuthorityList(AuthorityList authorityList) throws RoleException {
		synchronized (this) {
			// Overwriting a loaded list is only traced, never refused.
			if (this.authorityList != null) {
				if (log.isTraceEnabled()) {
					log.trace("#setAuthorityList() overwrite the current list.");
				}
			}
			this.authorityList = authorityList;
		}
	}

	@Override
	public AccountList getAdminAccountList() {
		synchronized (this) {
			if (adminList == null) {
				// Built from TBL_HBK_ROLE_ADMIN for this roleId, in a session that is closed as
				// soon as the list exists.
				try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
					adminList = new AccountList(db, "TBL_HBK_ROLE_ADMIN", roleId);
				}
			}
			return adminList;
		}
	}

	@Override
	public void setAdminAccountList(AccountList adminList) {
		synchronized (this) {
			this.adminList = adminList;
		}
	}

	@Override
	public AccountList getMemberAccountList() {
		synchronized (this) {
			if (memberList == null) {
				try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
					memberList = new AccountList(db, "TBL_HBK_ROLE_MEMBER", roleId);
				}
			}
			// The sort check runs on every call, so a list supplied through setMemberAccountList
			// is also sorted when it is first read. The admin list has no such step.
			if (!memberList.isSorted()) {
				memberList.setSorted(false);
				AccountList.sort(memberList, true);
			}
			return memberList;
		}
	}

	@Override
	public void setMemberAccountList(AccountList memberAccountList) {
		synchronized (this) {
			memberList = memberAccountList;
		}
	}
	
	/*
	 * roleNameとdescriptionを情報が連結されたものを返します。
	 */
	@Override
	public String toString() {
		// For example, roleName "Sales" with description "Team" gives "Sales: Team", and a null
		// description gives "Sales: ". A null roleName gives "null" whatever the description is.
		StringBuilder buf = new StringBuilder();
		if (roleName != null) {
			buf.append(roleName);
			buf.append(": ");
			if (description != null) {
				buf.append(description);
			}
		} else {
			buf.append("null");
		}
		return buf.toString();
	}
}
