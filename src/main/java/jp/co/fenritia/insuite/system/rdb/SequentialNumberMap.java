/*
 * Keeps the process's named SequentialNumber instances and routes next-number requests to them. On
 * construction it makes sure TBL_HBK_SEQUENCE exists, lists every sequence name in it and builds
 * one SequentialNumber per name, dropping names whose rows fail to load. Lookups and registrations
 * share the map's monitor, while each nextVal call synchronizes on its own sequence, so one
 * sequence fetching a block does not hold up the others. getInstance obtains the instance from the
 * Seasar S2 container.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * [説明] シーケンス(SequentialNumber)のリストを持つクラス。<br>
 * 
 */

public class SequentialNumberMap {
  private static Log log = LogFactory.getLog(SequentialNumberMap.class);

  /**
   * Keys are sequence names; a value is null only during construction, before its sequence is
   * built.
   */
  Map<String, SequentialNumber> seqMap = new HashMap<String, SequentialNumber>();
  /**
   * Cached after the first getInstance call.
   */
  private static SequentialNumberMap instance;

  public synchronized SequentialNumber getSequentialNumberObject(String name) {
    return seqMap.get(name);
  }
  
  /**
   * 外部からSequentialNumberObjectを取得し、更新するためにsynchronizedがとられています。
   */
  public synchronized void putSequence(String name, SequentialNumber seqNumber) {
    // A null is ignored, so a failed load never leaves a name mapped to nothing.
    if (seqNumber != null) {
      seqMap.put(name, seqNumber);
    }
  }

  /**
   * [名称]連番号の取得<br>
   * [引数] String seqName ... 連番バケツの名前<br>
   * [戻り値] 次の連番。<br>
   */
  public long getNextSequentialNumber(String seqName) throws SQLException {
    // The map lock is released before nextVal, which may go to the database.
    SequentialNumber seq = getSequentialNumberObject(seqName);
    if (seq != null) {
      return seq.nextVal();
    }
    // An unknown name is both logged and thrown; names enter the map only at construction or
    // through requireSequence.
    log.fatal("Failed to find sequence '" + seqName + "'");
    throw new IllegalArgumentException("Failed to find sequence " + seqName);
  }

  public SequentialNumberMap() throws Exception {
    // TBL_HBK_SEQUENCE テーブルを要求します。
    TableUtils.requireTable(SequentialNumber.defineSequenceTable());

    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rset = null;

    try {
      String sql = "SELECT SEQ_NAME FROM TBL_HBK_SEQUENCE";
      conn = Application.getHibikiApplication().getDBConnection(
          "hibikiseq");
      st = conn.prepareStatement("SELECT SEQ_NAME FROM TBL_HBK_SEQUENCE");
      rset = st.executeQuery();
      while (rset.next()) {
    	  String seqName = rset.getString("SEQ_NAME"); 
        // Null placeholders collect the names first, so this result set and connection are closed
        // before each sequence opens its own connection.
        seqMap.put(seqName, null);
      }
    } catch (SQLException e) {
      // If listing fails, the error is only logged and construction goes on with whatever names
      // were read.
      log.error("SQLException occurs in SequentialNumberMap() constructor", e);
    } finally {
      try {
        if (rset != null)
          rset.close();
        if (st != null)
          st.close();
        if (conn != null)
          conn.close();
      } catch (SQLException sqle) {
        log.fatal("SQLException occurs in finally block", sqle);
      }
    }
    // 各シーケンスのオブジェクトを生成
    Iterator<String> keys = seqMap.keySet().iterator();
    while (keys.hasNext()) {
      String seqName = keys.next();
      SequentialNumber seq = null;
      try {
        seq = new SequentialNumber(seqName);
        seqMap.put(seqName, seq);
      } catch (Exception e) {
        // Removing through the iterator avoids ConcurrentModificationException; the put above
        // replaces the value of an existing key, which is not a structural change, so it is
        // allowed during iteration.
        keys.remove();
        log.error("'" + seqName + "' has invalid data?", e);
      }
    }
  }

  /**
   * [名称] インスタンスを取得します。 [引数]
   * なし。 [戻り値] インスタンス;
   */
  public static SequentialNumberMap getInstance() {
    if (instance != null)
      return instance;
    // The container creates the instance, so the container decides when the constructor's table
    // check and loading run.
    instance = (SequentialNumberMap)SingletonS2ContainerFactory.getContainer().getComponent(SequentialNumberMap.class);
    return instance;
  }

}
