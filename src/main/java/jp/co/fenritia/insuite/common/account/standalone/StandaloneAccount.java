/*
 * Implements an account whose place in the hierarchy is read from TBL_HBK_ACCOUNT_HIERARCHY, where
 * each row links a superior (SUP_ACCOUNT_ID) to a subordinate (SUB_ACCOUNT_ID).
 * getSubordinateAccountList and getSuperordinateAccountList each open one database session. They
 * hand it to a recursive helper that walks the table one level per query, then close it. The
 * group, user and set variants filter or copy those lists. An account with no superior row reports
 * rootAccountId as its superior, and several hierarchy queries return fixed results instead of
 * reading the table.
 */
package jp.co.fenritia.insuite.common.account.standalone;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.AbstractAccount;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class StandaloneAccount extends AbstractAccount {
	/**
	 * Id reported as the superior of an account that has no superior row; it stays 0 unless
	 * setRootAccount is called.
	 */
	private int rootAccountId = 0;
	
	/**
	 * Constructor
	 *
	 * @param accountId Account ID
	 */
	protected StandaloneAccount(int accountId){
		setId(accountId);
	}
	
	@Override
	public boolean canSeeSubordinate(Account user) throws Exception {
		return true;
	}

	@Override
	public AccountList getAdministratableAccountList() throws Exception {
		return new AccountList();
	}

	@Override
	public AccountList getAllSubordinateUserAccountList() throws Exception {
		return null;
	}

	@Override
	public AccountList getAssignedAccountList() throws Exception {
		// Asks for direct superiors only, so an account with no superior row gets a one-element
		// list holding rootAccountId (see getSuperordinateAccountListOneLevel).
		return this.getSuperordinateAccountList(1);
	}

	@Override
	public AccountList getMyAdministrators() throws Exception {
		return null;
	}
	
	@Override
	public int getRootAccount() throws Exception {
		return this.rootAccountId;
	}

	protected void setRootAccount(int rootAccountId) {
		this.rootAccountId = rootAccountId;
	}

	@Override
	public AccountList getSubordinateAccountList(int depth) throws Exception {
		DatabaseSession db = null;

		try {
			db = Application.getHibikiApplication().getDatabaseSession();

			// A depth of 0 or less becomes -1, which the helper treats as having no depth limit;
			// the fresh set records the ids already expanded during that walk.
			return getSubordinateAccountListOneLevel(db, this.getId(), (depth<=0)? -1: depth, new HashSet<Integer>());
		}finally{
			if(db != null){
				// Closed in finally so the session is released even if a query throws; the helper
				// reuses this one session for every level.
				db.close();
			}
		}
	}
	
	/**
	 * Adds each direct subordinate of parent, then recurses into it while depth is above 1,
	 * passing depth-1. For example, depth 2 returns children plus grandchildren, because the
	 * children's calls get depth 1 and do not recurse. With a negative depth the count never
	 * reaches 1, but expanded.add returns false for an id already seen. Each id's subordinates are
	 * therefore queried at most once, which also stops a cycle in the table from recursing
	 * forever.
	 */
	private AccountList getSubordinateAccountListOneLevel(DatabaseSession db, int parent, int depth, Set<Integer> expanded) throws DAOException, SQLException {
		AccountList subList = new AccountList();

		String sql = "SELECT SUB_ACCOUNT_ID FROM TBL_HBK_ACCOUNT_HIERARCHY "
				+ "WHERE SUP_ACCOUNT_ID=?";

		PreparedStatement st = null;
		ResultSet rset = null;

		try{
			st = db.getConnection().prepareStatement(sql);
			st.setInt(1, parent);
			rset = st.executeQuery();
			while(rset.next()){
				int accountId = rset.getInt("SUB_ACCOUNT_ID");
				subList.add(accountId);

				if(depth > 1 || (depth < 0 && expanded.add(accountId))){
					subList.merge(getSubordinateAccountListOneLevel(db, accountId, depth-1, expanded));
				}
			}
		}finally{
			// Each recursive call opens its own statement while this result set is still open, and
			// closes it before returning.
			if(rset != null) rset.close();
			if(st != null) st.close();
		}

		return subList;
	}
	
	@Override
	public Set getSubordinateAccounts(int depth) throws Exception {
		AccountList list = this.getSubordinateAccountList(depth);

		if (list != null) {
			// A null list yields an empty set rather than null.
			return new HashSet<>(list.getObjectList());
		}else{
			return new HashSet();
		}
	}
	
	/**
	 * True for types 2, 3 and 4; null is never counted.
	 */
	private boolean isGroupAccount(Account group) {
		if (
				group != null 
				&&
				(
						group.getType() == 4
						||
						group.getType() == 2
						||
						group.getType() == 3
				)
		) {
			return true;
		}
		return false;
	}
	
	@Override
	public AccountList getSubordinateGroupAccountList(int depth) throws Exception {
		// Takes every subordinate down to depth and keeps the group types, so depth counts all
		// levels, not only group levels.
		AccountList list = this.getSubordinateAccountList(depth);
		AccountList groups = new AccountList();

		if (list != null) {
			for (Account a : list.getObjectList()) {
				if (a != null) {
					if (isGroupAccount(a)) {
						groups.add(a);
					}
				}
			}
		}

		return groups;
	}

	@Override
	public Set getSubordinateGroupAccounts(int depth) throws Exception {
		AccountList list = this.getSubordinateGroupAccountList(depth);

		if (list != null) {
			return new HashSet<>(list.getObjectList());
		}else{
			return new HashSet();
		}
	}
	
	/**
	 * Only type 1 counts here.
	 */
	private boolean isUserAccount(Account user) {
		if (user != null  && user.getType() == 1) {
			return true;
		}
		return false;
	}

	@Override
	public AccountList getSubordinateUserAccountList(int depth) throws Exception {
		AccountList list = this.getSubordinateAccountList(depth);
		AccountList users = new AccountList();

		if (list != null) {
			for (Account a : list.getObjectList()) {
				if (a != null) {
					if (isUserAccount(a)) {
						users.add(a);
					}
				}
			}
		}

		return users;
	}

	@Override
	public Set getSubordinateUserAccounts(int depth) throws Exception {
		AccountList list = this.getSubordinateUserAccountList(depth);

		if (list != null) {
			return new HashSet<>(list.getObjectList());
		}
		else {
			return new HashSet();
		}
	}
	
	@Override
	public AccountList getSuperordinateAccountList(int depth) throws Exception {
		DatabaseSession db = null;

		try {
			db = Application.getHibikiApplication().getDatabaseSession();

			return getSuperordinateAccountListOneLevel(db, this.getId(), (depth<=0)? -1: depth, new HashSet<Integer>());
		}finally{
			if(db != null){
				db.close();
			}
		}
	}

	@Override
	public AccountList getSuperordinateAccountListWithDisabledAccount(int depth) throws Exception {
		// Gives the same result as getSuperordinateAccountList; no separate handling of disabled
		// superiors is done here.
		return getSuperordinateAccountList(depth);
	}

	/**
	 * Mirrors the subordinate helper but walks upward, reading the superiors of parent and
	 * recursing with the same depth and expanded rules. When a call finds no superior rows it adds
	 * getRootAccount(), and this happens at every level, so each topmost ancestor contributes the
	 * root id. Example: A's superior is B and B has none; B's call returns [rootAccountId], which
	 * is merged into A's result as [B, rootAccountId]. With depth 1 the root id appears only if
	 * this account itself has no superior.
	 */
	private AccountList getSuperordinateAccountListOneLevel(DatabaseSession db, int parent, int depth, Set<Integer> expanded) throws Exception {
		AccountList subList = new AccountList();

		String sql = "SELECT SUP_ACCOUNT_ID FROM TBL_HBK_ACCOUNT_HIERARCHY "
				+ "WHERE SUB_ACCOUNT_ID=?";

		PreparedStatement st = null;
		ResultSet rset = null;

		try{
			st = db.getConnection().prepareStatement(sql);
			st.setInt(1, parent);
			rset = st.executeQuery();
			while(rset.next()){
				int accountId = rset.getInt("SUP_ACCOUNT_ID");
				subList.add(accountId);
				
				if(depth > 1 || (depth < 0 && expanded.add(accountId))){
					subList.merge(getSuperordinateAccountListOneLevel(db, accountId, depth-1, expanded));
				}
			}

			if(subList.size() == 0) {
				// 上位のAccountが無い場合はスタブアカウントをセットする
				subList.add(this.getRootAccount());
			}
		}finally{
			if(rset != null) rset.close();
			if(st != null) st.close();
		}

		return subList;
	}

	@Override
	public Set getSuperordinateAccounts(int depth) throws Exception {
		AccountList list = this.getSuperordinateAccountList(depth);

		if (list != null) {
			return new HashSet<>(list.getObjectList());
		}else{
			// Returns null here, not an empty set, when the list is null, unlike the subordinate
			// set methods.
			return null;
		}
	}
	
	@Override
	public boolean hasSubordinateGroupAccount() throws Exception {
		// Looks at direct subordinates only and stops at the first group type found.
		AccountList list = this.getSubordinateAccountList(1);

		if (list != null) {
			for (Account a : list.getObjectList()) {
				if (a != null) {
					if (isGroupAccount(a)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	

	@Override
	public boolean isInvisible() {
		return false;
	}
	
	@Override
	public boolean isSystemAdministrator() throws Exception {
		// Only this fixed id is reported as system administrator.
		if(this.getId() == 11000001) return true;

		return false;
	}

	@Override
	public synchronized String getName(Locale locale) {
		// The same fixed id gets a localized caption instead of the stored name; every other
		// account falls back to the superclass name.
		if(this.getId() == 11000001){
			return new HibikiMessageTool(locale).get("account.caption.systemAdmin");
		}

		return super.getName(locale);
	}
	
	@Override
	public boolean canChangePassword() {
		return true;
	}
	
	

	@Override
	public AccountList getAssignedAccountListWithDisabledAccount() throws Exception {
		return null;
	}

	@Override
	public AccountList getAssignedProject() throws Exception {
		return null;
	}
	
	@Override
	public AccountList getSuperior(Account.SuperiorType type) {
		return null;
	}

	@Override
	public AccountList getSuperior() {
		return null;
	}
	
}
