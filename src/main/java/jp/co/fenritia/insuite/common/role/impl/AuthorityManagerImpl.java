/*
 * Reads and writes authority rows in TBL_HBK_AUTHORITY. The constructor prepares the authority_id
 * sequence, and saveAuthority draws from it for objects whose id is still 0. loadAuthority maps
 * one row whose DEL_FLAG is 0 onto an AuthorityImpl. saveAuthority locks the row, then either
 * updates it or inserts it, and commits in one transaction. saveAuthority reads AuthorityImpl's
 * protected fields directly, so its argument must be an AuthorityImpl.
 */
package jp.co.fenritia.insuite.common.role.impl;

import com.google.common.base.Stopwatch;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 権限を管理します。
 *
 */
public class AuthorityManagerImpl implements AuthorityManager {

	private static final Log log = LogFactory.getLog(AuthorityManagerImpl.class);

	private static final String SEQ_AUTHORITY_ID = "authority_id";
	
	public AuthorityManagerImpl() throws Exception {
		// Runs in every constructor call, before any saveAuthority can ask the application for the
		// next number under this sequence name; a failure here makes construction throw.
		SequentialNumber.requireSequence(SEQ_AUTHORITY_ID,10001L, 999999999L, 1L, false);
	}

	@Override
	public Authority createNewAuthority() {
		if(log.isTraceEnabled()){
			log.trace("Creating new AuthorityImpl object.");
		}
		return new AuthorityImpl();
	}

	@Override
	public Authority loadAuthority(int authorityId) throws RoleException {
		// The elapsed time is logged in the finally block, so it is reported for both successful
		// and failed queries.
		Stopwatch sw = Stopwatch.createStarted();
		String sql="SELECT AUTHORITY_ID ID, AUTHORITY_NAME NAME, DESCRIPTION FROM TBL_HBK_AUTHORITY WHERE AUTHORITY_ID=? AND DEL_FLAG=0";
		try {
			DatabaseSessionQueryRunner query = new DatabaseSessionQueryRunner();
			// Columns are aliased ID, NAME and DESCRIPTION so they match the bean properties. Only
			// rows with DEL_FLAG=0 are read. An SQLException is logged and rethrown as code 98.
			return query.query(sql, new ImprovedBeanHandler<AuthorityImpl>(AuthorityImpl.class), authorityId);
		} catch (SQLException e) {
			log.error(e.getMessage(),e);
			throw new RoleException(e, 98);
		} finally {
			if(log.isTraceEnabled()){
				log.trace("#loadAuthority() took "+sw.elapsed(TimeUnit.MILLISECONDS)+"[ms]");
			}
		}
	}
	
	@Override
	public void saveAuthority(Authority argAuthority, Account updAccount) throws RoleException {
		Stopwatch sw = Stopwatch.createStarted();
		// The cast sits outside the try, so an Authority of another class raises
		// ClassCastException rather than a RoleException.
		AuthorityImpl authority = (AuthorityImpl) argAuthority;
		try {
			// An id of 0 marks an object that was never saved. The new id is written onto the
			// object before the transaction starts, so if the save fails, a retry reuses that id
			// instead of drawing another.
			if (authority.authorityId == 0) {
				authority.authorityId = (int)Application.getHibikiApplication().getNextSequentialNumber(SEQ_AUTHORITY_ID);
				if(log.isTraceEnabled()){
					log.trace("Set next authorityId="+authority.authorityId);
				}
			}
			
			try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()){
				db.beginTransaction();

				// FOR UPDATE locks the row until commit. Any existing row, including one with
				// DEL_FLAG=1, selects the UPDATE path. That path leaves DEL_FLAG unchanged, so a
				// row with DEL_FLAG=1 stays that way.
				String sql="SELECT DEL_FLAG FROM TBL_HBK_AUTHORITY WHERE AUTHORITY_ID=? FOR UPDATE";
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
				Integer delFlag = q.query(sql, ImprovedScalarHandler.integerHandler, authority.authorityId);
				boolean update = (delFlag != null);

				// With no updating account, 0 is recorded as both the updater and, on insert, the
				// registrant.
				int updAccountId = (updAccount != null) ? updAccount.getId() : 0;
				// One timestamp is used for UPD_DATE and, on insert, REG_DATE, so a new row has
				// equal values in both.
				String now = DateUtil.serializeDate(new Date());

				if (update) {
					// update
					sql = "UPDATE TBL_HBK_AUTHORITY SET AUTHORITY_NAME=?,DESCRIPTION=?,UPD_ACCOUNT=?,UPD_DATE=? WHERE AUTHORITY_ID=?";
					q.update(sql,
								authority.authorityName, authority.description,
								updAccountId, now, authority.authorityId);
				} else {
					// insert
					sql = "INSERT INTO TBL_HBK_AUTHORITY(AUTHORITY_ID,AUTHORITY_NAME,DESCRIPTION,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG) VALUES(?,?,?,?,?,?,?,0)";
					q.update(sql,
								authority.authorityId, authority.authorityName, authority.description,
								updAccountId, now, updAccountId, now);
				}

				db.commit();
			}
		} catch (Exception e) {
			throw new RoleException(e, 98);
		}
		// This runs only after a successful commit, so failed saves are not timed.
		if(log.isTraceEnabled()){
			log.trace("#saveAuthority() took "+sw.elapsed(TimeUnit.MILLISECONDS)+"[ms]");
		}
	}
}
