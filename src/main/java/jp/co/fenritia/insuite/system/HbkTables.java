/*
 * Builds TableDefinition objects for the core Hibiki tables, and checkDatabaseSchema passes them
 * to TableUtils.requireTable and requireIndex. It then adds the discussion board table, calls
 * SequentialNumber.requireSequence for four named sequences and initialises SessionAttributesDAO.
 * Every getter builds a fresh definition on each call, so checkDatabaseSchema rebuilds a table's
 * definition for each index it names. Among the definitions here only the lock table varies with
 * the database: its key column name comes from getTblHbkLockColumnKeyName, which looks up the
 * product name of the hibikidb database. No state is kept between calls.
 */
package jp.co.fenritia.insuite.system;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.fenritia.insuite.common.session.SessionAttributesDAO;
import jp.co.fenritia.insuite.discussion.DiscussionBoard;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

public class HbkTables {

  /**
   * EVENT_ID alone is the primary key; checkDatabaseSchema adds a separate index on EVENT_TYPE.
   */
  protected static TableDefinition getHBKEventBucketTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_EVENT_BUCKET");
    tbl.addColumn("EVENT_ID", "NUMBER(18)", false);
    tbl.addColumn("EVENT_TYPE", "NUMBER(5)", false);
    tbl.addColumn("FROM_DATE", "VARCHAR2(19)", false);
    tbl.addColumn("TO_DATE", "VARCHAR2(19)", false);
    tbl.addColumn("DELETE_AFTER_READ", "NUMBER(5)", true);
    tbl.addColumn("PARAM1", "VARCHAR2(480)", true);
    tbl.addColumn("PARAM2", "VARCHAR2(480)", true);
    tbl.addCommonColumns();
    tbl.setPrimaryKey("EVENT_ID");
    return tbl;
  }

  /**
   * The composite key allows one row per event and target account, so an event can have many
   * targets but each target only once.
   */
  protected static TableDefinition getHBKEventBucketTargetTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_EVENT_BUCKET_TARGET");
    tbl.addColumn("EVENT_ID", "NUMBER(18)", false);
    tbl.addColumn("TARGET_AID", "NUMBER(10)", false);
    tbl.addColumn("SEEN", "NUMBER(5)", false);
    tbl.addCommonColumns();
    tbl.setPrimaryKey(new String[] {
      "EVENT_ID", "TARGET_AID" });
    return tbl;
  }

  /**
   * The composite key holds at most one CONFIG_VALUE per account and CONFIG_KEY.
   */
  protected static TableDefinition getHBKAccountConfigTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_ACCOUNT_CONFIG");
    tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
    tbl.addColumn("CONFIG_KEY", "VARCHAR2(480)", false);
    tbl.addColumn("CONFIG_VALUE", "VARCHAR2(2000)", true);
    tbl.addCommonColumns();
    tbl.setPrimaryKey(new String[] {
      "ACCOUNT_ID", "CONFIG_KEY" });
    return tbl;
  }

  /**
   * Unlike most tables here, no common columns are added. The key column name needs database
   * metadata, so building this definition throws a RuntimeException if that lookup fails with
   * SQLException.
   */
  protected static TableDefinition getHBKLockTable() {
    String KEY_NAME = getTblHbkLockColumnKeyName();
    TableDefinition tbl = new TableDefinition("TBL_HBK_LOCK");
    tbl.addColumn(KEY_NAME, "VARCHAR2(200)", false);
    tbl.addColumn("READING_READERS", "NUMBER(10)", false);
    tbl.addColumn("WAITING_WRITERS", "NUMBER(10)", false);
    tbl.addColumn("PREFER_WRITER", "NUMBER(5)", false);
    tbl.addColumn("WRITING", "NUMBER(5)", false);
    tbl.addColumn("FINISHED_WRITERS", "NUMBER(10)", false);
    tbl.addColumn("LAST_UPDATE", "NUMBER(19)", false);
    tbl.setPrimaryKey(KEY_NAME);
    return tbl;
  }

  /**
   * KEY is a reserved word in MySQL, so there the column is LOCK_KEY; on any other product it is
   * KEY.
   */
  private static String getTblHbkLockColumnKeyName()
  {
    try
    {
      String dbProductName = Application.getHibikiApplication().getDatabaseProductName("hibikidb");
      if (!DatabaseSessionJDBC.isMysql(dbProductName)) {
        return "KEY";
      }
      return "LOCK_KEY";
    } catch (
      SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Applies the same naming rule, decided from an open connection. Keep both variants in step,
   * since the table definition and any SQL built from this name must refer to the same column.
   */
  public static String getTblHbkLockColumnKeyName(Connection conn)
  {
    if (DatabaseSessionJDBC.isMysql(conn))
    {
      return "LOCK_KEY";
    }
    return "KEY";
  }

  /**
   * Like the lock table, this one adds no common columns.
   */
  protected static TableDefinition getHBKISELiaisonTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_ISE_LIAISON");
    tbl.addColumn("LIAISON_ID", "NUMBER(10)", false);
    tbl.addColumn("REQUEST_PATH", "VARCHAR2(480)", true);
    tbl.addColumn("CHALLENGE", "VARCHAR2(120)", true);
    tbl.addColumn("EXP_DATE", "VARCHAR2(19)", false);
    tbl.addColumn("REG_DATE", "VARCHAR2(19)", true);
    tbl.setPrimaryKey("LIAISON_ID");
    return tbl;
  }

  /**
   * checkDatabaseSchema indexes OWNER_AID and EXP_DATE separately, on top of the SESSION_ID key.
   */
  protected static TableDefinition getHBKSessionTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_SESSION");
    tbl.addColumn("SESSION_ID", "NUMBER(10)", false);
    tbl.addColumn("BASE_DIR", "VARCHAR2(300)", false);
    tbl.addColumn("SESSION_KEY", "VARCHAR2(120)", false);
    tbl.addColumn("OWNER_AID", "NUMBER(10)", false);
    tbl.addColumn("LOCALE", "VARCHAR2(120)", false);
    tbl.addColumn("TIMEZONE", "VARCHAR2(120)", false);
    tbl.addColumn("EXP_DATE", "VARCHAR2(19)", false);
    tbl.addCommonColumns();
    tbl.setPrimaryKey("SESSION_ID");
    return tbl;
  }

  protected static TableDefinition getHBKRoleTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_ROLE");
    tbl.addColumn("HBK_ROLE_ID", "NUMBER(10)", false);
    tbl.addColumn("ROLE_NAME", "VARCHAR2(120)", false);
    tbl.addColumn("DESCRIPTION", "VARCHAR2(480)", true);
    tbl.addCommonColumns();
    tbl.setPrimaryKey("HBK_ROLE_ID");
    return tbl;
  }

  /**
   * The key leads with OWNER_ID, so checkDatabaseSchema adds IDX_HBK_ROLE_ADMIN_1 on ACCOUNT_ID
   * for lookups that start from an account. The role member table below has the same shape and a
   * matching index.
   */
  protected static TableDefinition getHBKRoleAdminTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_ROLE_ADMIN");
    tbl.addColumn("OWNER_ID", "NUMBER(18)", false);
    tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
    tbl.addColumn("PRIMARY_FLAG", "NUMBER(1)", false, 0);
    tbl.addCommonColumns();
    tbl.setPrimaryKey(new String[] {
      "OWNER_ID", "ACCOUNT_ID" });
    return tbl;
  }

  protected static TableDefinition getHBKAuthorityTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_AUTHORITY");
    tbl.addColumn("AUTHORITY_ID", "NUMBER(10)", false);
    tbl.addColumn("AUTHORITY_NAME", "VARCHAR2(120)", false);
    tbl.addColumn("DESCRIPTION", "VARCHAR2(480)", true);
    tbl.addCommonColumns();
    tbl.setPrimaryKey("AUTHORITY_ID");
    return tbl;
  }

  /**
   * A pure link table: the composite key lets each role hold each authority at most once.
   */
  protected static TableDefinition getHBKRoleAuthorityTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_ROLE_AUTHORITY");
    tbl.addColumn("HBK_ROLE_ID", "NUMBER(10)", false);
    tbl.addColumn("AUTHORITY_ID", "NUMBER(10)", false);
    tbl.addCommonColumns();
    tbl.setPrimaryKey(new String[] {
      "HBK_ROLE_ID", "AUTHORITY_ID" });
    return tbl;
  }

  protected static TableDefinition getHBKRoleMemberTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_ROLE_MEMBER");
    tbl.addColumn("OWNER_ID", "NUMBER(18)", false);
    tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
    tbl.addColumn("PRIMARY_FLAG", "NUMBER(1)", false, 0);
    tbl.addCommonColumns();
    tbl.setPrimaryKey(new String[] {
      "OWNER_ID", "ACCOUNT_ID" });
    return tbl;
  }

  /**
   * No primary key is set, so the table does not rule out repeated INDEX_KEY and INDEX_TYPE pairs.
   * Its two indexes are declared in checkDatabaseSchema rather than on this definition.
   */
  protected static TableDefinition getHBKIndexerQueueTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_INDEXER_QUEUE");
    tbl.addColumn("INDEX_KEY", "VARCHAR2(50)", false);
    tbl.addColumn("INDEX_TYPE", "VARCHAR2(50)", false);
    tbl.addColumn("QDATE", "NUMBER(18)", false);
    return tbl;
  }

  /**
   * Has the queue's three columns plus REG_DATE, and attaches its indexes to the definition
   * itself: both column orders, so either column can lead a lookup, plus one on REG_DATE.
   */
  protected static TableDefinition getHBKIndexerSaveQueueTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_INDEXER_SPARE");
    tbl.addColumn("INDEX_KEY", "VARCHAR2(50)", false);
    tbl.addColumn("INDEX_TYPE", "VARCHAR2(50)", false);
    tbl.addColumn("QDATE", "NUMBER(18)", false);
    tbl.addColumn("REG_DATE", "VARCHAR2(19)", true);

    tbl.addIndex(
                 new String[] { "INDEX_KEY", "INDEX_TYPE" },
                 "TBL_HBK_INDEXER_SPARE_1");
    tbl.addIndex(
                 new String[] { "INDEX_TYPE", "INDEX_KEY" },
                 "TBL_HBK_INDEXER_SPARE_2");
    tbl.addIndex("REG_DATE", "TBL_HBK_INDEXER_SPARE_3");
    return tbl;
  }

  /**
   * Private, unlike the other getters, so within this class only checkDatabaseSchema uses it;
   * TOKEN alone is the key.
   */
  private static TableDefinition getHBKSessionTokenTable() {
    TableDefinition tbl = new TableDefinition("TBL_HBK_SESSION_TOKEN");
    tbl.addColumn("TOKEN", "VARCHAR2(128)", false);
    tbl.addColumn("SESSION_ID", "NUMBER(10)", false, true);
    tbl.addColumn("REG_DATE", "VARCHAR2(19)", false);
    tbl.addColumn("UPD_DATE", "VARCHAR2(19)", false);
    tbl.addColumn("EXP_DATE", "VARCHAR2(19)", false);
    tbl.setPrimaryKey("TOKEN");
    return tbl;
  }

  /**
   * Steps run in sequence starting with the lock table. Any exception from TableUtils,
   * SequentialNumber or the lock-column lookup propagates and skips every later step.
   */
  public static void checkDatabaseSchema() throws Exception {
    TableUtils.requireTable(getHBKLockTable());

    TableUtils.requireTable(getHBKEventBucketTable());
    // Index calls take a newly built definition of the same table rather than reusing the one
    // given to requireTable.
    TableUtils.requireIndex(
                            getHBKEventBucketTable(),
                            "EVENT_TYPE",
                            "IDX_HBK_EVENT_BUCKET_TYPE");
    TableUtils.requireTable(getHBKEventBucketTargetTable());

    TableUtils.requireTable(getHBKAccountConfigTable());

    TableUtils.requireTable(getHBKISELiaisonTable());

    TableUtils.requireTable(getHBKSessionTable());
    TableUtils.requireIndex(
                            getHBKSessionTable(),
                            "OWNER_AID",
                            "IDX_HBK_SESSION_OWNER");
    TableUtils.requireIndex(
                            getHBKSessionTable(),
                            "EXP_DATE",
                            "IDX_HBK_SESSION_EXP");

    TableUtils.requireTable(getHBKRoleTable());
    TableUtils.requireTable(getHBKRoleAdminTable());
    TableUtils.requireIndex(
                            getHBKRoleAdminTable(),
                            "ACCOUNT_ID",
                            "IDX_HBK_ROLE_ADMIN_1");
    TableUtils.requireTable(getHBKAuthorityTable());
    TableUtils.requireTable(getHBKRoleAuthorityTable());
    TableUtils.requireTable(getHBKRoleMemberTable());
    TableUtils.requireIndex(
                            getHBKRoleMemberTable(),
                            "ACCOUNT_ID",
                            "IDX_HBK_ROLE_MEMBER_1");

    TableUtils.requireTable(getHBKIndexerQueueTable());
    // Both column orders are indexed so that a lookup by INDEX_KEY alone or by INDEX_TYPE alone
    // has an index led by that column.
    TableUtils.requireIndex(
                            getHBKIndexerQueueTable(),
                            new String[] {
                              "INDEX_KEY", "INDEX_TYPE" }, "IDX_HBK_INDEXER_QUEUE_1");
    TableUtils.requireIndex(
                            getHBKIndexerQueueTable(),
                            new String[] {
                              "INDEX_TYPE", "INDEX_KEY" }, "IDX_HBK_INDEXER_QUEUE_2");
    TableUtils.requireTable(getHBKIndexerSaveQueueTable());

    TableUtils.requireTable(getHBKSessionTokenTable());

    DiscussionBoard.requireTable();
    // DiscussionBoard.requireTable returns a TableDefinition and is called anew for each
    // TableUtils call.
    TableUtils.requireTable(DiscussionBoard.requireTable());
    TableUtils.requireIndex(
                            DiscussionBoard.requireTable(),
                            "LAST_POST_DATE",
                            "IDX_HBK_DISCUSSION_POST");

    // The 18-digit bound 999999999999999999 exceeds int and so needs the L suffix, but stays below
    // Long.MAX_VALUE, about 9.22e18.
    SequentialNumber.requireSequence(
                                     "discussionboard_id",
                                     1L,
                                     999999999999999999L,
                                     1,
                                     false);
    // session_id and liaison_id get identical arguments; the bound of 999999 has six digits, well
    // within the NUMBER(10) SESSION_ID columns.
    SequentialNumber.requireSequence("session_id", 1L, 999999, 20, true);
    SequentialNumber.requireSequence("liaison_id", 1L, 999999, 20, true);
    // Both bounds of sa_account_id, 11001001 and 19999999, have eight digits, so they fit the
    // NUMBER(10) account columns.
    SequentialNumber.requireSequence(
                                     "sa_account_id",
                                     11001001L,
                                     19999999L,
                                     1,
                                     false);

    // session關係
    new SessionAttributesDAO().init();
  }

}
