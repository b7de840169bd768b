/*
 * Keeps one last-modified string per MSID in TBL_HBK_ACCOUNT_LAST_MODIFIED, keyed by NAME and
 * MSID, with NAME set to ALL in every row this class inserts. checkSchema hands the definition
 * built here to TableUtils. Reads return LAST_MODIFIED for an MSID. Writes run in one transaction
 * that locks the row and then updates or inserts it. The overloads without msid use MSID 0.
 */
package jp.co.fenritia.insuite.common.account.cache;

import java.sql.SQLException;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

public class AccountLastModifiedDAO {
    private static final String TBL_ACCOUNT_LAST_MODIFIED = "TBL_HBK_ACCOUNT_LAST_MODIFIED";
    private static final String COLUMN_ALL = "ALL";

    private static TableDefinition getTableDefinition() {
        TableDefinition table = new TableDefinition(TBL_ACCOUNT_LAST_MODIFIED);
        // NAME and MSID form the primary key, so each (NAME, MSID) pair has at most one row.
        table.addColumn("NAME", "VARCHAR2(50)", false);
        table.addColumn("MSID", "NUMBER(10)", false);
        table.addColumn("LAST_MODIFIED", "VARCHAR2(29)", false);
        table.setPrimaryKey(new String[] {
              "NAME", "MSID"
        });
        return table;
    }

    public static void checkSchema() throws SQLException, InterruptedException {
        TableDefinition lastModifiedTable = getTableDefinition();
        TableUtils.requireTable(lastModifiedTable);
    }

    public static String getHibikiAccountLastModified() throws SQLException {
        return getHibikiAccountLastModified(0);
    }

    public static String getHibikiAccountLastModified(int msid) throws SQLException {
        // Filters on MSID alone; every row inserted here has NAME ALL, so that is the row read.
        String sql = String.format("SELECT LAST_MODIFIED FROM %s WHERE MSID=?", TBL_ACCOUNT_LAST_MODIFIED);
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
        return q.query(sql, ImprovedScalarHandler.stringHandler, msid);
    }

    public static void updateHibikiAccountLastModified(String iseLastModified) throws SQLException {
        updateHibikiAccountLastModified(iseLastModified, 0);
    }

    public static void updateHibikiAccountLastModified(String iseLastModified, int msid) throws SQLException {
        // FOR UPDATE locks an existing ALL row for this MSID until commit or rollback, so
        // concurrent updates of that row run one after another.
        String selectSql = String.format("SELECT LAST_MODIFIED FROM %s WHERE NAME=? AND MSID=? FOR UPDATE",
                                         TBL_ACCOUNT_LAST_MODIFIED);
        String insertSql = String.format("INSERT INTO %s (NAME,MSID,LAST_MODIFIED) VALUES (?,?,?)",
                                         TBL_ACCOUNT_LAST_MODIFIED);
        String updateSql = String.format("UPDATE %s SET LAST_MODIFIED=? WHERE MSID=?", TBL_ACCOUNT_LAST_MODIFIED);
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            db.beginTransaction();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            String lastModified = q.query(selectSql, ImprovedScalarHandler.stringHandler, COLUMN_ALL, msid);
            // A non-null value means the row exists, so it is updated; otherwise a new ALL row is
            // inserted.
            if (lastModified != null) {
                q.update(updateSql, iseLastModified, msid);
            } else {
                q.update(insertSql, COLUMN_ALL, msid, iseLastModified);
            }
            db.commit();
        } catch (SQLException e) {
            // Only an SQLException triggers the rollback, and it is rethrown; close runs in
            // finally on every outcome.
            db.rollback();
            throw e;
        } finally {
            db.close();
        }
    }

}
