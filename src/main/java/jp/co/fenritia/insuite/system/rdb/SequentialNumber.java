/*
 * Hands out numbers from a named counter row in TBL_HBK_SEQUENCE, reserving them in blocks so that
 * most calls need no database access. The constructor reads the row's range, step, cycle flag and
 * block size. nextVal steps through the reserved block in memory and calls fetchCachedStock when
 * the block runs out; that method locks the row with SELECT ... FOR UPDATE, advances CUR_NUM by
 * one block and commits. requireSequence registers a sequence in SequentialNumberMap, inserting
 * its row under a named lock from the lock manager if the table has none yet. Block state is
 * guarded by the synchronized nextVal, and registration by the class-level lock.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * [名称] ハイビキ連番クラスです。<br>
 * [説明] 1. スレッド安全<br>
 * [備考] ハイビキ連番クラスは連番を作ります。<br>
 */

public class SequentialNumber {
  private static Log log = LogFactory.getLog(SequentialNumber.class);
  private final String mSeqName;
  /**
   * Last number handed out; it stays -1 until the first block is reserved, and nextVal uses that
   * as its first-call marker.
   */
  private long mCurrentNumber;
  private long mCachedStock; // キャッシュストックにある最大の値を示す。
  /**
   * Numbers reserved per database round trip; the constructor raises it to at least mStep.
   */
  private long mCacheSize;
  private long mMin;
  private long mMax;
  private long mStep;
  private boolean mCycle;

  // NUMBER(18) の列に収まる最大値。
  public static final long MAX_MAX = 999999999999999999L;

  /**
   * [名称] DB上の現在の CUR_NUM を読み込み、内部キャッシュにセットします。<br>
   * <br>
   */
  private void fetchCachedStock() throws SQLException {
    if (log.isTraceEnabled()) {
      log.trace("fetchCachedStock mSeqName='" + mSeqName + "', mCurrentNumber="
          + String.valueOf(mCurrentNumber));
    }
    Connection conn = null;
    int tries = 0;
    boolean retry = false;
    // Repeats the whole transaction on a serialization failure: one first attempt plus up to 50
    // retries, 500 ms apart, with the connection closed after every attempt.
    do {
      retry = false;
      DatabaseSession db = null;
      try {
        db = Application.getHibikiApplication().getDatabaseSession(
            "hibikiseq");
        conn = db.getConnection();
        conn.setAutoCommit(false);
        // 1. トランザクション開始
        if (conn.getAutoCommit())
          conn.setAutoCommit(false);

        Long cur = null;
        String sql;
        QueryRunner q = new DatabaseSessionQueryRunner();
        try {
          // 1. 該当テーブル(TBL_HBK_SEQUENCE)をロックします。
          sql = "SELECT CUR_NUM FROM TBL_HBK_SEQUENCE WHERE SEQ_NAME=? FOR UPDATE";
          // FOR UPDATE holds the row lock until commit or rollback, so two nodes cannot read the
          // same CUR_NUM and reserve the same block.
          cur = q.query(
              conn,
              sql,
              ImprovedScalarHandler.longHandler,
              new Object[] { mSeqName });

          // CUR_NUM is the first number not yet reserved by any node; a missing row or a negative
          // value stops the sequence.
          if (cur == null || cur < 0) {
            String err = "table 'TBL_HBK_SEQUENCE' has some invalid fields.";
            log.error(err);
            throw new DAOException(err);
          }

          // 2. 現在のキャッシュストックを算出します。
          long left = mMax - cur + 1;
          // left counts the numbers from cur to mMax inclusive. In the normal case this node
          // reserves cur..cur+mCacheSize-1 and stores cur+mCacheSize as the new CUR_NUM; e.g.
          // cur=10 with a block of 10 stores 20.
          long upd = mMax;
          // With mMax=100 and cur=95, left is 6; for a block of 10 the block is cut short to
          // 95..100 with upd=101, so the next fetch finds left=0.
          if (left < mCacheSize) {
            if (left > 0) {
              upd = mMax + 1;
            } else {
              if (!mCycle) {
                String err = "'" + mSeqName + "' has reached max value";
                log.error(err);
                throw new DAOException(err);
              } else {
                // サイクルがONの場合は最初に戻す。
                upd = mMin + mCacheSize;
                // E.g. with mMin=1 and a block of 10, this node takes 1..10 and CUR_NUM becomes
                // 11.
                cur = mMin;
              }
            }
          } else {
            // 2. DB 上の値にキャッシュサイズを加算して更新します。
            upd = cur + mCacheSize;
          }
          // 4. DB を更新を行います。
          sql = "UPDATE TBL_HBK_SEQUENCE SET CUR_NUM=? WHERE SEQ_NAME=?";
          // The new CUR_NUM is written inside the transaction that holds the row lock, and this
          // node's fields change only after the commit succeeds.
          q.update(conn, sql, new Object[] { upd, mSeqName });
          // 5. コミットします。
          conn.commit();
          // 6. 取得したキャッシュストックを更新する。
          mCurrentNumber = cur;
          mCachedStock = upd - 1; // 次にインクリメントされるとまずい値なので、-1
        } catch (SQLException e) {
          log.error("fetchCachedStock : " + e);
          // The rollback releases the row lock before the code decides whether to retry.
          conn.rollback();
          // Only serialization conflicts are retried; any other SQL error is logged with its stack
          // trace and escapes as an unchecked RuntimeException.
          if (!DatabaseSessionJDBC.isSerializeError(e, db.getConnection())) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw new RuntimeException(e);
          }
          if (log.isTraceEnabled())
            log.trace("Serialization Retry. Attempt: " + tries);
          retry = true;
          try {
            Thread.sleep(500);
          } catch (java.lang.InterruptedException e1) {
            // The interrupt flag is restored before giving up, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new SQLException("fetchCachedStock interrupted: " + mSeqName, e1);
          }
        }
      } finally {
        if (conn != null) {
          conn.close();
        }
      }
    } while (retry && tries++ < 50);
    // Arriving here with retry set means every attempt hit a serialization conflict.
    if (retry) {
      throw new SQLException("fetchCachedStock could not reserve a block: " + mSeqName);
    }
  }

  /**
   * [名称] キャッシュから連番を一つ新しいものを取得します。<br>
   * <br>
   * [引数]<br>
   * なし<br>
   * [戻り値] <br>
   * 新しく振り出した連番を返します。<br>
   * [備考] 1. synchronized <br>
   */
  public synchronized long nextVal() throws SQLException {
    // The first call returns the start of the first reserved block without adding mStep.
    if (mCurrentNumber == -1) {
      // first
      fetchCachedStock();
    } else {
      // second,etc
      mCurrentNumber += mStep;
      // Past the end of the block, the new block's start replaces the stepped value; e.g. with
      // step 1 and a block ending at 19, 19 is returned, and the next call computes 20 and fetches
      // a new block.
      if (mCachedStock < mCurrentNumber) {
        fetchCachedStock();
      }
    }
    return mCurrentNumber;
  }

  /**
   * [名称] インスタンス作成の為にコンストラクタを用意します。<br>
   * <br>
   * [引数] <br>
   * seqname - シーケンスの名前を指定します。<br>
   * [戻り値] <br>
   * なし<br>
   */
  protected SequentialNumber(String seqname) throws Exception {
    mSeqName = seqname;
    Connection conn = null;
    try {
      conn = Application.getHibikiApplication().getDBConnection(
          "hibikiseq");
      String sql = "SELECT * FROM TBL_HBK_SEQUENCE WHERE SEQ_NAME=?";
      PreparedStatement st = conn.prepareStatement(sql);
      st.setString(1, mSeqName);
      ResultSet rset = st.executeQuery();
      // A missing row raises IllegalArgumentException, which checkSequence treats as a sequence
      // not yet created.
      if (!rset.next()) {
        throw new IllegalArgumentException("could not find the sequence called "
            + seqname);
      }
      mMin = rset.getLong("MIN_NUM");
      mMax = rset.getLong("MAX_NUM");
      mStep = rset.getLong("STEP");
      mCycle = (rset.getLong("CYCLE") != 0);
      mCacheSize = rset.getLong("CACHE_SIZE");
      rset.close();
      st.close();
    } finally {
      if (conn != null)
        conn.close();
    }
    // Makes every reserved block hold at least one full step.
    if (mCacheSize < mStep)
      mCacheSize = mStep;
    // -1 can never be a fetched value, because fetchCachedStock rejects a negative CUR_NUM.
    mCurrentNumber = -1;
  }

  /**
   * Returns null on a missing row; other exceptions are rethrown. Mismatched settings only log warnings
   * and the instance is still returned.
   */
  private static SequentialNumber checkSequence(String seqname, long min,
      long max, long cache_size, boolean cycle) {
    try {
      SequentialNumber test = new SequentialNumber(seqname);
      checkSequence(test, min, max, cache_size, cycle);
      return test;
    } catch (IllegalArgumentException e) {
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return null;
  }

  private static boolean checkSequence(SequentialNumber test, long min,
      long max, long cache_size, boolean cycle) {
    boolean result = true;
    String seqname = test.mSeqName;
    if (test.mMin != min) {
      log.warn("sequence " + seqname + " has unexpected MIN_NUM, expected "
          + min + ", got " + test.mMin);
      result = false;
    }
    if (test.mMax != max) {
      log.warn("sequence " + seqname + " has unexpected MAX_NUM, expected "
          + max + ", got " + test.mMax);
      result = false;
    }
    // STEP is always compared with 1 rather than with a parameter, matching the fixed STEP of 1
    // that initializeDatabase inserts.
    if (test.mStep != 1) {
      log.warn("sequence " + seqname + " has unexpected STEP, expected 1"
          + ", got " + test.mStep);
      result = false;
    }
    if (test.mCacheSize != cache_size) {
      log.warn("sequence " + seqname + " has unexpected CACHE_SIZE, expected "
          + cache_size + ", got " + test.mCacheSize);
      result = false;
    }
    if (test.mCycle != cycle) {
      log.warn("sequence " + seqname + " has unexpected CYCLE, expected "
          + cycle + ", got " + test.mCycle);
      result = false;
    }
    return result;
  }

  /**
   * [名称] シーケンス(SequentialNumber)の存在を要求します。<br>
   * もしsequence が存在しない場合は作成します。<br>
   * <br>
   * [引数] <br>
   * seqname - シーケンスの名前を指定します。 min,max - シーケンス番号の範囲を指定します。
   * cycle - シーケンス番号の範囲を超えた場合、最小値に戻すかどうかを指定します。 ( max
   * を突破すると何れのモジュールで取得しようとしてもエラーになります。取扱注意。) <br>
   */
  public static synchronized void requireSequence(String seqname, long min,
      long max, long cache_size, boolean cycle) throws Exception {
    // Three paths: a sequence already registered is only checked; a row already in the table is
    // loaded and registered; otherwise the row is inserted and then loaded.
    SequentialNumberMap map = SequentialNumberMap.getInstance();
    SequentialNumber test = map.getSequentialNumberObject(seqname);
    if (test != null) {
      checkSequence(test, min, max, cache_size, cycle);
      return;
    }
    // 同期をとる。（+データ取得。他のノードにおいて既に INSERT されて居た場合）
    test = checkSequence(seqname, min, max, cache_size, cycle);
    if (test != null) {
      map.putSequence(seqname, test);
      return;
    }
    // シーケンスのテーブルレコード作成
    initializeDatabase(seqname, min, max, cache_size, cycle);
    // If this lookup still returns null, putSequence ignores it and nothing is registered.
    map.putSequence(seqname, checkSequence(seqname, min, max, cache_size, cycle));
  }

  private static void initializeDatabase(String seqname, long min, long max,
      long cache_size, boolean cycle) throws Exception {
    // The lock name includes the sequence name, so different sequences initialize independently.
    Lock lock = Application.getHibikiApplication().getLockManager().getLock(
        "SEQUENTIAL_NUMBER_INIT_" + seqname);
    try {
      lock.lock();
      // Rechecked under the lock, since another holder of the same lock may have inserted the row
      // after requireSequence looked.
      SequentialNumber test = checkSequence(seqname, min, max, cache_size,
          cycle);
      if (test != null)
        return;
      QueryRunner q = new DatabaseSessionQueryRunner();
      String sql = "INSERT INTO TBL_HBK_SEQUENCE(SEQ_NAME,CUR_NUM,MIN_NUM,MAX_NUM,"
          + "STEP,CACHE_SIZE,CYCLE) VALUES(?,?,?,?,1,?,?)";
      // CUR_NUM starts at min, so the first reserved block begins there.
      q.update(sql, new Object[] { seqname, min, min, max, cache_size, cycle ? 1 : 0, });
      log.info("initialized sequence " + seqname);
    } catch (Exception e) {
      // The exception is logged and rethrown unchanged; the finally block releases the lock either
      // way.
      log.fatal("failed to initialize sequence " + seqname, e);
      throw e;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Table layout passed to TableUtils.requireTable by SequentialNumberMap; CUR_NUM and the range
   * columns are NUMBER(18), while CYCLE and CACHE_SIZE are NUMBER(5).
   */
  protected static TableDefinition defineSequenceTable() {
    TableDefinition def = new TableDefinition("TBL_HBK_SEQUENCE");
    def.addColumn("SEQ_NAME", "VARCHAR2(120)", false);
    def.setPrimaryKey("SEQ_NAME");
    def.addColumn("CUR_NUM", "NUMBER(18)", false);
    def.addColumn("MIN_NUM", "NUMBER(18)", false);
    def.addColumn("MAX_NUM", "NUMBER(18)", false);
    def.addColumn("STEP", "NUMBER(18)", false);
    def.addColumn("CYCLE", "NUMBER(5)", false);
    def.addColumn("CACHE_SIZE", "NUMBER(5)", false);
    return def;
  }

}
