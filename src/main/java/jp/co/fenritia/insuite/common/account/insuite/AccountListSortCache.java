/*
 * Stores each account's sort position in one of two alternating tables and points a fixed name at
 * the active one: an Oracle synonym, or a view on other databases. checkSchema must run first: it
 * records whether the database is Oracle, creates the tables if configured to, and sets enabled.
 * updateAccountSortCacheTable finds the table the name points to and fills the other one: it
 * truncates it, then inserts (ID, position) rows in batches. It then points the name at the newly
 * filled table, so readers keep seeing the old data until that switch.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedArrayHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.TransactionRunner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウントリストの順序キャッシュ
 *
 */
public class AccountListSortCache {

    private static final Log log = LogFactory.getLog(AccountListSortCache.class);

    /** 名前 */
    public static final String SYNONYM_TABLE_NAME = "SYN_HBK_ACCOUNT_SORT_CACHE";
    /**
     * The two tables take turns being the active one and the one being rebuilt.
     */
    private static final String CACHE_TABLE_NAME_1 = "TBL_HBK_ACCOUNT_SORT_CACHE_1";
    private static final String CACHE_TABLE_NAME_2 = "TBL_HBK_ACCOUNT_SORT_CACHE_2";

    /**
     * Number of rows sent in each insert batch.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * True only after checkSchema finishes without an exception.
     */
    private boolean enabled;

    /**
     * Chooses Oracle synonym SQL or MySQL-style SHOW and view SQL. It stays false until
     * checkSchema has run.
     */
    private boolean isOracle;

    /**
     * テーブル作成
     * @throws Exception ex
     */
    public void checkSchema() throws Exception {
        // This connection is used only to detect the database type and is closed right after.
        Connection conn =
                Application.getHibikiApplication().getDBConnection();
        try {
            if (DatabaseSessionJDBC.isOracle(conn)) {
                this.isOracle = true;
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        // Boolean.valueOf is true only for "true", so any other property value skips creating the
        // tables.
        if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
            TableDefinition cacheTable1 =
                    createAccountSortCacheTableDefinition(CACHE_TABLE_NAME_1);
            TableUtils.requireTable(cacheTable1);

            TableDefinition cacheTable2 =
                    createAccountSortCacheTableDefinition(CACHE_TABLE_NAME_2);
            TableUtils.requireTable(cacheTable2);
        }
        // Set even when the schema check was skipped, but not reached if detection or table
        // creation throws.
        this.enabled = true;
    }

    /**
     * 利用可否
     * @return true=enabled
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * 並び順テーブル更新
     * @param accountIds アカウントID
     * @throws InterruptedException i
     * @throws SQLException s
     */
    public void updateAccountSortCacheTable(List<Integer> accountIds) throws InterruptedException, SQLException {
        DatabaseSession db =
                Application.getHibikiApplication().getDatabaseSession();
        try {
            String name = getSynonymName(db);
            // The table being rebuilt is the one the name does not point to. For example, if the
            // name points to _1, table _2 is filled; a null name also selects _1.
            String shadow = (StringUtils.equalsIgnoreCase(name, CACHE_TABLE_NAME_1)) ?
                    CACHE_TABLE_NAME_2 : CACHE_TABLE_NAME_1;

            // Runs before the switch. If it throws, the name is never repointed and readers keep
            // the previous table.
            updateAccountSortCacheData(db, shadow, accountIds);

            // 利用するテーブルの合図
            String switchSql;
            if (isOracle) {
                switchSql =
                        String.format("create or replace synonym %s for %s",
                                SYNONYM_TABLE_NAME, shadow);
            } else {
                switchSql =
                        String.format("create or replace view %s as select * from %s",
                                SYNONYM_TABLE_NAME, shadow);
            }

            DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
            // Repointing is one statement, so readers move from the old table to the new one at
            // once.
            queryRunner.update(switchSql);

            log.info("Use " + shadow + " as account sort cache table");
            
        } finally {
            // The session is closed whether the update succeeds or fails.
            db.close();
        }
    }

    private void updateAccountSortCacheData(
            DatabaseSession db,
            String tableName,
            List<Integer> all) throws SQLException {

        // Holds the IDs in the batch not yet sent, so a failure can log which ones were in flight.
        List<Integer> insertAccountIdList = Lists.newArrayList();

        try {
            log.trace("Start running function updateAccountSortCacheData.");

            TransactionRunner runner = new TransactionRunner(db);

            // The truncate is its own atomic update. A later failed batch leaves this table partly
            // filled, but it is not yet the active one.
            TransactionRunner.SqlUpdateStatement truncate =
                    new TransactionRunner.SqlUpdateStatement("truncate table " + tableName);
            TransactionRunner.SqlUpdateStatement insert =
                    new TransactionRunner.SqlUpdateStatement("insert into " + tableName + " values(?,?)");

            log.trace("Starting truncating the data of table " + tableName);
            runner.updateAtomically(truncate);
            log.trace("Truncate the data of table " + tableName + " successfully.");

            log.trace("Start inserting accountId into " + tableName + " .");
            for (int i = 0; i < all.size(); i++) {
                insertAccountIdList.add(all.get(i));
                // The position is index plus one, so the first ID gets sort level 1. The values
                // follow the MID, SORT_LEVEL column order.
                insert.addToBatch(new Object[] {
                    all.get(i),
                    i + 1 });

                // Sends a batch at indexes 999, 1999 and so on. For example, 2500 IDs go as 1000,
                // 1000, and the last 500 after the loop.
                if (i % BATCH_SIZE == (BATCH_SIZE - 1)) {
                    log.trace("Will insert accountId:{" + Joiner.on(",").join(insertAccountIdList) + "}.");
                    runner.updateAtomically(insert);
                    log.trace("Insert successfully.");
                    // A fresh statement is made so the next batch doesn't resend rows already
                    // sent.
                    insert =
                            new TransactionRunner.SqlUpdateStatement("insert into " + tableName + " values(?,?)");
                    insertAccountIdList.clear();
                }
            }
            // Sends the remainder. An empty ID list leaves the table truncated and empty.
            if (insertAccountIdList.size() > 0) {
                log.trace("Will insert accountId:{" + Joiner.on(",").join(insertAccountIdList) + "}.");
                runner.updateAtomically(insert);
                log.trace("Insert successfully.");
            }
            log.trace("Run function updateAccountSortCacheData successfully.");

        } catch (SQLException e) {
            // The list still holds the failing batch here, because it is cleared only after a
            // successful send. The table's current IDs are traced for comparison.
            if (insertAccountIdList.size() > 0) {
                log.trace("Insert " + tableName + " error! accountId:{" + Joiner.on(",").join(insertAccountIdList) + "} ");

                DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
                String sql = "select mid from " + tableName;
                List<Integer> ids = queryRunner.query(sql, new ImprovedScalarListHandler<>(int.class));

                if (ids != null && ids.size() != 0) {
                    log.trace("In " + tableName + " has accountid: {" + Joiner.on(",").join(ids) + "} ");
                } else {
                    log.trace("No accountId in " + tableName + ".");
                }
            }
            log.error("Failed on updateAccountSortCacheData() for table \"" + tableName + "\"", e);
            // Rethrown, so the caller skips the switch.
            throw e;
        }
    }

    /**
     * Returns the table the shared name currently points to. A missing view counts as _1, so the
     * first rebuild fills _2.
     */
    private String getSynonymName(DatabaseSession db) throws SQLException {

        String sql;
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        if (this.isOracle) {
            sql =
                    "select table_name from user_synonyms where synonym_name = ?";
            return q.query(sql, new ImprovedScalarHandler<>(String.class), SYNONYM_TABLE_NAME);
        } else {
            String sql_chk =
                    "show tables like '" + SYNONYM_TABLE_NAME + "'";
            String[] table = q.query(sql_chk, new ImprovedArrayHandler<>(String.class));
            if (null == table)
                return CACHE_TABLE_NAME_1; // テーブルなし

            sql = "show create table SYN_HBK_ACCOUNT_SORT_CACHE";
            String[] info = q.query(sql, new ImprovedArrayHandler<>(String.class));
            // The second column of SHOW CREATE TABLE is the statement text. Upper-casing it lets
            // the upper-case constant names match whatever case the server reports.
            String create = info[1].toUpperCase();
            if (create.contains(CACHE_TABLE_NAME_1)) {
                return CACHE_TABLE_NAME_1;
            } else if (create.contains(CACHE_TABLE_NAME_2)) {
                return CACHE_TABLE_NAME_2;
            }
            return CACHE_TABLE_NAME_1; // ビューなし
        }
    }

    /**
     * MID is the primary key and SORT_LEVEL holds the position. Both tables get the same
     * definition, so either can be made active.
     */
    private TableDefinition createAccountSortCacheTableDefinition(String tableName) {
        TableDefinition cacheTable = new TableDefinition(tableName);

        cacheTable.addColumn("MID", "NUMBER(10)", false);
        cacheTable.setPrimaryKey("MID");
        cacheTable.setOrganizationIndex(true);

        cacheTable.addColumn("SORT_LEVEL", "NUMBER(18)", false);
        return cacheTable;
    }
}
