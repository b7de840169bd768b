/*
 * Reads and writes TBL_HBK_ACCOUNT_HISTORY, where an account's history is stored as one row per
 * language and a version is the set of rows sharing one REG_DATE string. save inserts a version.
 * update first locks and flags the current version old (OLD_FLAG=1), then inserts the new one;
 * both run in one transaction that is rolled back on failure. select reads the current version,
 * find picks the version valid at a given date, and convertAccountHistoryRecordListToItem folds
 * one version's rows into a single item. REG_DATE values are compared as strings, both in SQL
 * ordering and in findBestFitRegDate.
 */
package jp.co.fenritia.hibiki.insuite.history;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedRowProcessor;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウント情報履歴管理テーブルのDAOクラス
 */
public class AccountHistoryDAO {

	private static Log log = LogFactory.getLog(AccountHistoryDAO.class);

	/**
	 * This column order must match the eleven placeholders in insertSql and the argument order in
	 * insert.
	 */
	private static String ALL_FIELDS
		= "ACCOUNT_ID" + "," +
		  "ACCOUNT_TYPE" + "," + "ACCOUNT_STATUS" + "," + "PRIMARY_ASSIGNED_ACCOUNT" + "," +
		  "LANG" + "," + "LANG_FLAG" + "," +
		  "NAME" + "," + "PHONETIC_NAME" + "," +
		  "SORT_ORDER" + "," +
		  "OLD_FLAG" + "," + "REG_DATE";
	private static String selectSql
		= "SELECT " + ALL_FIELDS + " FROM TBL_HBK_ACCOUNT_HISTORY";
	private static String insertSql
		= "INSERT INTO TBL_HBK_ACCOUNT_HISTORY (" + ALL_FIELDS + ") VALUES " +
		  "(?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * These base statements carry no WHERE clause; each caller appends its own ACCOUNT_ID
	 * condition.
	 */
	private static String updateSql
		= "UPDATE TBL_HBK_ACCOUNT_HISTORY";
	private static String deleteSql
		= "DELETE FROM TBL_HBK_ACCOUNT_HISTORY";

	/**
	 * Passes the table definition from getHBKAcountHistoryTable to TableUtils, together with three
	 * single-column indexes on ACCOUNT_ID, REG_DATE and PHONETIC_NAME.
	 */
	public static void checkDatabase() throws Exception {
		TableDefinition td = getHBKAcountHistoryTable();
		TableUtils.requireTable(td);
		TableUtils.requireIndex(td, "ACCOUNT_ID", "IDX_HBK_ACCOUNT_HISTORY_1");
		TableUtils.requireIndex(td, "REG_DATE", "IDX_HBK_ACCOUNT_HISTORY_2");
		TableUtils.requireIndex(td, "PHONETIC_NAME", "IDX_HBK_ACCOUNT_HISTORY_3");
	}

	/**
	 * Removes every row of the account, old and current versions alike, and returns the affected
	 * row count.
	 */
	public static int delete(int accountId) throws SQLException {
		String sql = deleteSql + " WHERE ACCOUNT_ID=?";
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		int result = q.update(sql,
			accountId
		);
		return result;
	}

	/**
	 * One handler instance, mapping rows onto AccountHistoryRecord beans through
	 * ImprovedRowProcessor, is reused by every query in this class.
	 */
	private static final BeanListHandler<AccountHistoryRecord> beanListHandler
		= new BeanListHandler<AccountHistoryRecord>(AccountHistoryRecord.class, new ImprovedRowProcessor());


	/**
	 * 指定日時を有効日とする最新アカウントにおける同一タイミングアカウント達のアカウント名情報をすべて取得
	 * @param accountId アカウントID
	 * @param date 指定日時
	 * @return AccountHistoryRecordリスト
	 * @throws Exception
	 */
	public static List<AccountHistoryRecord> find(int accountId, Date date) throws Exception
	{
		// Opens its own session and closes it in finally whether or not the query fails; the
		// SQLException catch only rethrows.
		DatabaseSession dbSession = null;
		List<AccountHistoryRecord> result = null;
		try {
			dbSession = Application.getHibikiApplication().getDatabaseSession();
			result = find(dbSession, accountId, date);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (dbSession != null) {
				dbSession.close();
			}
		}
		return result;
	}

	/**
	 * 指定日時を有効日とする最新アカウントにおける同一タイミングアカウント達のアカウント名情報をすべて取得
	 * @param dbSession データベースセッション
	 * @param accountId アカウントID
	 * @param date 指定日時
	 * @return AccountHistoryRecordリスト
	 * @throws Exception
	 */
	public static List<AccountHistoryRecord> find(DatabaseSession dbSession, int accountId, Date date) throws Exception
	{
		// Account id 0 returns null without querying; an account with no rows also returns null
		// rather than an empty list.
		if (accountId == 0)
		{
			return null;
		}
		List<AccountHistoryRecord> recs = new ArrayList<AccountHistoryRecord>();

		//データベース上から該当アカウントの履歴を登録日の新しい順に取得
		String sql = selectSql + " WHERE ACCOUNT_ID=? ORDER BY REG_DATE DESC";
		// The descending order matters: findBestFitRegDate takes the last element as the oldest
		// version.
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(dbSession);
		List<AccountHistoryRecord> list =
				q.query(sql, beanListHandler,	accountId);
		if (list == null || list.isEmpty())
		{
			return null;
		}
		//指定日時を有効日付とする最新アカウントの登録日を調べる
		String bestFitRegDate = findBestFitRegDate(list, date);
		//最新アカウントの登録日と同じ履歴を返す
		for (AccountHistoryRecord rec : list)
		{
			// For example, rows dated A, A, B with A chosen give the two A rows, one per language.
			if (StringUtils.equals(rec.getRegDate(), bestFitRegDate))
			{
				recs.add(rec);
			}
		}
		return recs;
	}

	/**
	 * 指定日時を有効日とする最新アカウントの登録日を取得
	 * @param list アカウントのリスト
	 * @param date 指定日時
	 * @return 指定日時における最新アカウントの登録日
	 */
	private static String findBestFitRegDate(List<AccountHistoryRecord> list, Date date) {
		String bestFitDate = null;
		// Example: with versions R1<R2<R3 and a date D falling between R2 and R3, R1 and R2
		// qualify and R2 wins. If D precedes R1, nothing qualifies and the fallback below picks
		// R1.
		String dateBefore = DateUtil.serializeDate(date);
		//指定日時より未来でない登録日の中で最新の登録日
		for (AccountHistoryRecord rec : list)
		{
			// Old and current rows are both considered; OLD_FLAG plays no part in choosing the
			// version.
			if (rec.getRegDate().compareTo(dateBefore) <= 0
					&& (bestFitDate == null || rec.getRegDate().compareTo(bestFitDate) > 0))
			{
				bestFitDate = rec.getRegDate();
			}
		}
		//未来のアカウントしかない場合最古の登録日
		if (bestFitDate == null)
		{
			// The list is never empty here because find has already returned null for that case.
			bestFitDate = list.get(list.size() - 1).getRegDate();
		}
		return bestFitDate;
	}

	private static TableDefinition getHBKAcountHistoryTable()
	{
		TableDefinition tbl = new TableDefinition("TBL_HBK_ACCOUNT_HISTORY");
		tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
		tbl.addColumn("ACCOUNT_TYPE", "NUMBER(10)", false, 0);
		tbl.addColumn("ACCOUNT_STATUS", "NUMBER(10)", false, 0);
		tbl.addColumn("PRIMARY_ASSIGNED_ACCOUNT", "NUMBER(10)", false, 0);
		tbl.addColumn("LANG", "VARCHAR2(20)", false);
		tbl.addColumn("LANG_FLAG", "NUMBER(1)", false, 0);
		tbl.addColumn("NAME", "VARCHAR2(480)", false);
		tbl.addColumn("PHONETIC_NAME", "VARCHAR2(480)", true);
		tbl.addColumn("SORT_ORDER", "NUMBER(10)", false, 0);
		tbl.addColumn("OLD_FLAG", "NUMBER(1)", false, 0);
		// REG_DATE is kept as text of up to 19 characters, which is why versions are ordered and
		// matched by string comparison.
		tbl.addColumn("REG_DATE", "VARCHAR2(19)", false);
		return tbl;
	}
	private static int insert(DatabaseSessionQueryRunner q, AccountHistoryRecord rec, String regDate)
		throws SQLException
	{
		// OLD_FLAG is always written as 0 and REG_DATE comes from the caller, not from the record.
		// This way every row of one save or update lands in the same version.
		int result = q.update(insertSql,
			rec.getAccountId(),
			rec.getAccountType(), rec.getAccountStatus(), rec.getPrimaryAssignedAccount(),
			rec.getLang(), rec.getLangFlag(),
			rec.getName(), rec.getPhoneticName(),
			rec.getSortOrder(),
			0, regDate);
		return result;
	}

	private static void outdate(DatabaseSessionQueryRunner q, int id)
		throws SQLException
	{
		// FOR UPDATE locks the account's current rows for the rest of the transaction before they
		// are flagged old; when there are none, the UPDATE is skipped.
		String lockSql = selectSql + " WHERE ACCOUNT_ID=? AND OLD_FLAG=0 FOR UPDATE";
		String sql =  updateSql + " SET OLD_FLAG=1 WHERE ACCOUNT_ID=? AND OLD_FLAG=0";
		List<AccountHistoryRecord> list = q.query(lockSql, beanListHandler, id);
		if (list.size() > 0)
		{
			q.update(sql, id);
		}
	}

	/**
	 * recs must be non-empty, since recs.get(0) runs before the try. Any SQLException is logged as
	 * a lock conflict, and any other exception is logged at info level. Both roll back and return
	 * 0, so callers see 0 instead of an exception.
	 */
	public static int save(List<AccountHistoryRecord> recs) throws SQLException {

		int result = 0;
		int accountId = recs.get(0).getAccountId();
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// One timestamp is taken before the loop, so all language rows share a REG_DATE and
			// are later read back as one version.
			String regDate = DateUtil.serializeDate();
			for (AccountHistoryRecord rec : recs)
			{
				result += insert(q, rec, regDate);
			}
			db.commit();
		} catch (SQLException e) {
			log.warn("already locked: " + accountId, e);
			if (db != null) {
				db.rollback();
			}
			return 0;
		} catch (Exception e) {
			log.info("unknown error on insert account history: " + accountId, e);
			if (db != null) {
				db.rollback();
			}
			return 0;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * Returns only the current version; convertAccountHistoryRecordListToItem turns a null or
	 * empty result into null.
	 */
	public static List<AccountHistoryRecord> select(int accountId) throws SQLException {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		String sql = selectSql + " WHERE ACCOUNT_ID=? AND OLD_FLAG=0";
		List<AccountHistoryRecord> list =
			q.query(sql, beanListHandler,	accountId);
		return list;
	}

	public static int update(List<AccountHistoryRecord> recs) throws SQLException {

		int result = 0;
		int accountId = recs.get(0).getAccountId();
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();

			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			String regDate = DateUtil.serializeDate();
			// Flagging and inserting share one transaction, so a failed insert rolls back the flag
			// and the previous version stays current.
			outdate(q, accountId);
			for (AccountHistoryRecord rec : recs)
			{
				result += insert(q, rec, regDate);
			}

			db.commit();
		} catch (SQLException e) {
			log.warn("already locked: " + accountId, e);
			if (db != null) {
				db.rollback();
			}
			return 0;
		} catch (Exception e) {
			log.info("unknown error on insert account history: " + accountId, e);
			if (db != null) {
				db.rollback();
			}
			return 0;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * 同一時点でのアカウント履歴リストをアカウント履歴情報に変換
	 * @param list 同一時点でのアカウント履歴リスト
	 * @return アカウント履歴情報
	 */
	public static AccountHistoryItem convertAccountHistoryRecordListToItem(List<AccountHistoryRecord> list)
	{
		if (list == null || list.isEmpty())
		{
			return null;
		}
		AccountHistoryItem item = new AccountHistoryItem();
		for (AccountHistoryRecord rec : list)
		{
			String lang = rec.getLang();
			item.setName(rec.getName(), lang);
			item.setPhoneticName(rec.getPhoneticName(), lang);
			// The row flagged 1 sets the item's main language; if no row is flagged, setLang is
			// never called.
			if (rec.getLangFlag() == 1)
			{
				item.setLang(lang);
			}
		}
		// Rows of one version are written from one item, so these non-language fields are read
		// from the first row alone.
		AccountHistoryRecord rec = list.get(0);
		item.setId(rec.getAccountId());
		item.setPrimaryAssignedAccount(rec.getPrimaryAssignedAccount());
		item.setRegDate(rec.getRegDate());
		item.setSortOrder(rec.getSortOrder());
		item.setStatus(rec.getAccountStatus());
		item.setType(rec.getAccountType());
		return item;
	}
}
