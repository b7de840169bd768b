/*
 * Looks up an account's ISE sessions in the isdb data source, where rows are spread over
 * IS_SESSION_n tables chosen by mid modulo a divisor. The static block fixes that divisor once per
 * class load from the system default setting, checking it against whether IS_SESSION_99 exists,
 * and every path ends at 10 or 100. getValidSessions then reads every row for the mid and returns
 * them as read-only value objects.
 */
package jp.co.fenritia.insuite.common.itsukushima;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ISEのセッション情報
 *
 */
public class ItsukushimaSession implements Serializable {

	private static final long serialVersionUID = 7919112663791418793L;
	private static Log log = LogFactory.getLog(ItsukushimaSession.class);

	// システムデフォルト設定の項目キー
	private static final String CONF_INSUITE_SESSION_TABLE_DIVISOR = "system.session.insuite.session_tables";
	private static final int DEFAULT_INSUITE_SESSION_TABLE_DIVISOR = 10;
	private static final int INSUITE_SESSION_TABLE_100_DIVISOR = 100;
	/**
	 * Always 10 or 100 after the static block; an unreadable setting or failed table check falls
	 * back to 10.
	 */
	private static Integer sessionTableDivisor;
	static {
		try {
			Integer setting = Application.getHibikiApplication()
					.getSystemDefault().getInteger(
							CONF_INSUITE_SESSION_TABLE_DIVISOR);
			// Missing setting: use 10, only logging when IS_SESSION_99 shows a 100-table layout.
			if (setting == null) {
				// settingがない場合、INSUITEのセッション表の数を確認
				// 100個ある場合、Defaultの設定でinfoの表示
				// 10個ある場合、Defaultの設定で
				if (TableUtils.tableExistsInDataSource("IS_SESSION_99", "isdb")) {
					log
							.info("default.xml: missing setting on system.session.insuite.session_tables, while the IS_SESSION_* table is 100 divided. Check INSUITE setting on \"session_tables\" in /home/FenriTia/data/system/session_expire.dat");
				}
				sessionTableDivisor = DEFAULT_INSUITE_SESSION_TABLE_DIVISOR;
			} else if (setting.intValue() == DEFAULT_INSUITE_SESSION_TABLE_DIVISOR) {
				// 設定が１０の場合、INSUITEのセッション表の数を確認
				// 100個のが本当に出った場合、info、
				// 10個の場合、Defaultの設定で
				if (TableUtils.tableExistsInDataSource("IS_SESSION_99", "isdb")) {
					log
							.info("default.xml: setting on system.session.insuite.session_tables is 10 while the IS_SESSION_* table is 100 divided. Check INSUITE setting on \"session_tables\" in /home/FenriTia/data/system/session_expire.dat");
				}
				// A setting of 10 is always kept, even when IS_SESSION_99 exists; that case is
				// only logged.
				sessionTableDivisor = setting;
			} else if (setting.intValue() == INSUITE_SESSION_TABLE_100_DIVISOR) {
				// 設定が１００の場合、INSUITEのセッション表を確認
				// 100個のが本当に出った場合、設定値で
				// 10個の場合、error、１０として
				if (TableUtils.tableExistsInDataSource("IS_SESSION_99", "isdb")) {
					// 100 is kept only if IS_SESSION_99 exists, since mid % 100 can reach 99;
					// otherwise it drops to 10.
					sessionTableDivisor = setting;
				} else {
					log
							.error("default.xml: setting on system.session.insuite.session_tables is 100 while the IS_SESSION_* is 10 divided in real, ignored. Check INSUITE setting on \"session_tables\" in /home/FenriTia/data/system/session_expire.dat");
					sessionTableDivisor = DEFAULT_INSUITE_SESSION_TABLE_DIVISOR;
				}
			} else {
				// Any other value, such as 50, is rejected in favour of 10.
				log
						.error("default.xml: setting on system.session.insuite.session_tables is invalid, use default 10 divided as default.");
				sessionTableDivisor = DEFAULT_INSUITE_SESSION_TABLE_DIVISOR;
			}
		} catch (Exception e) {
			log
					.error("default.xml: setting on system.session.insuite.session_tablesis invalid, ignored. Check INSUITE setting on \"session_tables\" in /home/FenriTia/data/system/session_expire.dat");
			sessionTableDivisor = DEFAULT_INSUITE_SESSION_TABLE_DIVISOR;
		}
	}

	private int mid;
	private String sid;
	private String lastLoginDate;
	private String lastAccessDate;
	private String status;

	public String getLastAccessString() {
		return lastAccessDate;
	}

	public String getLastLoginString() {
		return lastLoginDate;
	}

	public int getMid() {
		return mid;
	}

	public String getSid() {
		return sid;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * INSUITE/ISEシステムの IS_SESSION_nテーブルから得られるセッション情報です。
	 *
	 * @param mid
	 *            有効なセッションを取得するアカウントのMID
	 * @return そのアカウント用の有効なISEのセッション
	 * @throws SQLException
	 */
	public static Set<ItsukushimaSession> getValidSessions(int mid)
			throws SQLException {

		// Picks the table from the divisor: mid 1234 reads IS_SESSION_4 with 10 tables and
		// IS_SESSION_34 with 100.
		String tbl = "IS_SESSION_" + String.valueOf(mid % sessionTableDivisor);

		// The table name is concatenated because it varies, while MID is bound as a parameter.
		String sql = "SELECT SID,LAST_LOGIN,LAST_ACCESS,STATUS FROM " + tbl
				+ " WHERE MID=?";

		DatabaseSession db = null;
		try {
			db = (DatabaseSession) Application.getHibikiApplication()
					.getDatabaseSession("isdb");

			// The handler turns each row into one object, trimming every column.
			return new DatabaseSessionQueryRunner(db).query(sql,
					new ResultSetHandler<Set<ItsukushimaSession>>() {
						public Set<ItsukushimaSession> handle(ResultSet rset)
								throws SQLException {

							Set<ItsukushimaSession> session = new HashSet<ItsukushimaSession>();

							while (rset.next()) {
								ItsukushimaSession is = new ItsukushimaSession();
								is.mid = mid;
								is.sid = rset.getString(1).trim();
								is.lastLoginDate = rset.getString(2).trim();
								is.lastAccessDate = rset.getString(3).trim();
								is.status = rset.getString(4).trim();
								is.dump();
								// No equals or hashCode is defined in this class, so each row
								// becomes a distinct set element.
								session.add(is);
							}
							return session;
						};
					}, Integer.valueOf(mid));

		} finally {
			// Closes the database session on every exit, including when the query throws.
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Builds the trace line only when trace logging is on.
	 */
	private void dump() {
		if (log.isTraceEnabled()) {
			log.trace("mid=" + String.valueOf(mid) + ", sid=" + sid
					+ ", last_login=" + lastLoginDate + ", last_access="
					+ lastAccessDate + ", status=" + status);
		}
	}
}
