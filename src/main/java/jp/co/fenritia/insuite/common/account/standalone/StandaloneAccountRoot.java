/*
 * Represents the top of the hierarchy as a shared instance with fixed id 11000000, type 2 and a
 * localized name. Its children are not stored as rows under it. Instead, every account with
 * DEL_FLAG=0 that never appears as a subordinate in TBL_HBK_ACCOUNT_HIERARCHY is treated as a
 * direct child. Deeper levels are delegated to those children's own getSubordinateAccountList.
 */
package jp.co.fenritia.insuite.common.account.standalone;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class StandaloneAccountRoot extends StandaloneAccount {
	public static StandaloneAccountRoot singleton = new StandaloneAccountRoot(11000000);

	protected StandaloneAccountRoot(int accountId){
		super(accountId);
	}

	@Override
	public synchronized String getName(Locale locale) {
		return new HibikiMessageTool(locale).get("account.caption.topAccount");
	}
	
	@Override
	public int getType() {
		return 2;
	}
	
	@Override
	public AccountList getSubordinateAccountList(int depth) throws Exception {
		AccountList direct = new AccountList();

		DatabaseSession db = null;

		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			PreparedStatement st = null;
			ResultSet rset = null;
			try{
				String sql = "SELECT ACCOUNT_ID FROM TBL_HBK_ACCOUNT "
						+ "WHERE ACCOUNT_ID NOT IN (SELECT A.ACCOUNT_ID FROM TBL_HBK_ACCOUNT A, TBL_HBK_ACCOUNT_HIERARCHY B WHERE A.ACCOUNT_ID=B.SUB_ACCOUNT_ID) AND DEL_FLAG=0";

				st = db.getConnection().prepareStatement(sql);
				rset = st.executeQuery();
				while(rset.next()){
					int accountId = rset.getInt("ACCOUNT_ID");
					//システムアカウントを除外
					if(accountId >= 11001001) {
						direct.add(accountId);
					}
				}
			}finally{
				if(rset != null) rset.close();
				if(st != null) st.close();
			}

			// If only direct subordinates are required, we do not have to iterate over non-direct subordinates.
			if (depth == 1) {
				return direct;
			}
			AccountList result = new AccountList();
			result.merge(direct);

			// For depth above 1 each child is asked for depth-1 levels, so depth 3 returns the top
			// accounts plus two levels under each. For depth 0 or less the child gets 0, which
			// StandaloneAccount treats as having no depth limit. The outer session stays open
			// while these nested calls run.
			for (Account a: direct.getObjectList()) {
				if (depth > 1)
					result.merge(a.getSubordinateAccountList(depth - 1));
				else
					result.merge(a.getSubordinateAccountList(0));
			}
			return result;
		}finally{
			if(db != null){
				db.close();
			}
		}
	}
}
