/*
 * Builds an AccountList from a JDBC result set by reading the integer in the first column of every
 * row and adding it, passing along a flag fixed at construction.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;

import org.apache.commons.dbutils.ResultSetHandler;

public class AccountListHandler implements ResultSetHandler<AccountList> {
	/**
	 * Passed as the second argument of AccountList.add for every row; it stays true unless the
	 * two-argument constructor sets it.
	 */
	private boolean check = true;
	protected AccountManager accountManager = null;

	public AccountListHandler(AccountManager accountManager) {
		this.accountManager = accountManager;
	}

	public AccountListHandler(AccountManager accountManager, boolean checkMid) {
		this.accountManager = accountManager;
		this.check = checkMid;
	}

	@Override
	public AccountList handle(ResultSet rset) throws SQLException {
		AccountList result = new AccountList();
		while (rset.next()) {
			int accountId = rset.getInt(1);
			result.add(accountId, check);
		}
		return result;
	}
}
