/*
 * Builds SQL fragments that depend on the database product: LIKE clauses with escaped wildcards,
 * string concatenation, and replacement of characters a MySQL utf8 charset cannot store. init
 * should run first. It narrows the wildcard set on Oracle and caches the MySQL server charset in
 * static fields, which escapeSqlConditionalString and replaceSupplementary later read.
 */
package jp.co.fenritia.insuite.system.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SQLに関するユーティリティクラス。
 * 
 */
public class SqlUtil {
  public static final char ESCAPING_CHAR = '$';

  /**
   * Characters escaped inside LIKE values are the escape char itself, % and _, plus fullwidth %
   * and _ unless init removes them.
   */
  private static String specialChars = ESCAPING_CHAR + "%_" + "\uff05\uff3f";

  private static String mysqlCharset = null;
  private static String replaceChar = "?";

  private static final Log log = LogFactory.getLog(SqlUtil.class);

  /**
   * On Oracle the fullwidth wildcards are dropped unless
   * system.oracle-wildcards.include-fullwidth-chars is true. Other products keep all five
   * characters.
   */
  public static void init(Configuration systemDefault) throws Exception {
    boolean isOracleDB = DatabaseSessionJDBC.isOracle(Application.getHibikiApplication().getDatabaseProductName());
    if (isOracleDB) {
      boolean includeFullwidthChars = systemDefault.defaultBoolean("system.oracle-wildcards.include-fullwidth-chars", false);
      if (!includeFullwidthChars) {
        specialChars = ESCAPING_CHAR + "%_";
      }
    }
    log.info("use " + specialChars + " as wildcard chars");

    if (isMySQL()) {
      DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
      try {
        mysqlCharset = q.query("show variables like 'character_set_server'", new ResultSetHandler<String>() {
          @Override
          public String handle(ResultSet rs) throws SQLException {
            if (rs.next()) {
              // This statement returns name/value rows, so column 2 holds the charset name, such
              // as utf8mb4.
              return rs.getString(2);
            } else {
              // このルートは通らないはず
              return "utf8";
            }
          }
        });
      } catch (SQLException e) {
        // utf8固定にしておく
        mysqlCharset = "utf8";
        // With the fallback utf8, replaceSupplementary will replace supplementary characters.
        log.error("failed to get MySQL charset, use default charset: utf8.", e);
      }
    }

  }

  /**
   * ワイルドカード文字 (specialChars) が含まれていた場合、 ESCAPING_CHAR つきでエスケープする。
   * 
   * @param text エスケープ対象の文字列
   * @return エスケープ済みの文字列。エスケープ対象の文字が含まれていない場合は引数のtextをそのまま返す。
   */
  public static String escapeSqlConditionalString(String text) {
    // Runs in two passes. Text with no special char is returned as the same instance, and
    // otherwise each special char gets a $ prefix, so 50%_a becomes 50$%$_a.
    if (text==null) return null;
    boolean needEscaping = false;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (specialChars.indexOf(ch) >= 0) {
        needEscaping = true;
        break;
      }
    }
    if (!needEscaping) {
      return text; // no escaping
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (specialChars.indexOf(ch) >= 0) {
        sb.append(ESCAPING_CHAR).append(ch);
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * SQLのLIKE関数の構文を追加する。
   * 
   * @param columnName DB項目
   * @param binds SQL実行時にバインド変数に展開されるデータの集合
   * @param unescapedPrefix プレフィックス
   * @param escapedPart エスケープの対象
   * @param unescapedSuffix サフィックス
   * @return SQLのLIKE関数の構文文字列
   */
  public static String addLike(String columnName, List<? super String> binds, String unescapedPrefix, String escapedPart, String unescapedSuffix) {
    // Adds exactly one bind value, so binds must be added in the same order as the ? placeholders
    // appear in the SQL. The prefix and suffix are left unescaped so they still act as wildcards.
    binds.add(StringUtils.defaultString(unescapedPrefix) + escapeSqlConditionalString(escapedPart) + StringUtils.defaultString(unescapedSuffix));
    return new StringBuilder().append(columnName).append(" LIKE ? ESCAPE '").append(SqlUtil.ESCAPING_CHAR).append("' ").toString();
  }

  /**
   * SQLのLIKE関数の構文を追加する (部分一致文字列検索で提供)。
   * 
   * @param columnName DB項目
   * @param binds SQL実行時にバインド変数に展開されるデータの集合
   * @param substring エスケープの対象文字列
   * @return SQLのLIKE関数の構文文字列
   */
  public static String addLike_substring(String columnName, List<? super String> binds, String substring) {
    // For example, column name and text a_b add the bind %a$_b% and return name LIKE ? ESCAPE '$'
    // .
    return addLike(columnName, binds, "%", substring, "%");
  }

  public static String concat(String separator, String... params) {
    // With no params the result is empty, and a single param is returned as is, without the MySQL
    // ifnull wrapping. A failed product lookup also returns an empty string.
    if (params.length > 0) {
      if (params.length == 1) {
        return params[0];
      }
      try {
        boolean isMysql = DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName());
        return SqlUtil.concat(isMysql, separator, params);
      } catch (SQLException e) {
        e.printStackTrace();
        return "";
      }
    } else {
      return "";
    }
  }

  public static String concat(boolean isMysql, String separator, String... params) {
    List<String> sqlParams = (List<String>)CollectionUtils.collect(Arrays.asList(params), new Transformer() {
      @Override public Object transform(Object input) {
        String param = (String)input;
        // MySQL's concat returns null if any argument is null, so each operand is wrapped in
        // ifnull; || operands are left as they are.
        if (isMysql) {
          // concat() 関数は、引数のいずれかがnullの場合に結果もnullになる
          return "ifnull(" + param + ", '')";
        } else {
          return param;
        }
      }
    });
    if (isMysql) {
      // concat(p1, p2)
      separator = (separator==null? ", " : ", '" + separator + "', ");
      return " concat(" + StringUtils.join(sqlParams.iterator(), separator) + ") ";
    } else {
      // p1 || p2
      separator = (separator==null? "||" : " || '" + separator + "' || ");
      return " " + StringUtils.join(sqlParams.iterator(), separator) + " ";
    }
  }
  
  public static String replaceSupplementary(String source) {
    if (StringUtils.isEmpty(source) || !isMySQL()) {
      return source;
    }
    // 文字コードが utf8mb4 の場合、そのまま返す
    if ("utf8mb4".equalsIgnoreCase(mysqlCharset)) {
      return source;
    }
    // 以降は文字コードが utf8 の場合の処理を書く

    char[] sourceChars = source.toCharArray();
    final int length = sourceChars.length;
    if (length == Character.codePointCount(sourceChars, 0, length)) {
      // 補助文字なし
      return source;
    }

    int codePoint = 0;
    StringBuilder result = new StringBuilder();
    // The loop steps by the width of the code point just read, which is 2 chars for a
    // supplementary one. For example, a, U+1F600, b (4 chars) becomes a?b, and a lone surrogate is
    // copied unchanged.
    for (int i = 0; i < length; i += Character.charCount(codePoint)) {
      codePoint = Character.codePointAt(sourceChars, i);

      if (Character.isSupplementaryCodePoint(codePoint)) {
        result.append(replaceChar);
      } else {
        result.append(Character.toChars(codePoint));
      }
    }

    return result.toString();
  }

  public static boolean isMySQL() {
    try {
      return DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName());
    } catch (SQLException e) {
      // A failed lookup is treated as not MySQL.
      log.fatal("failed to get database type. " + e);
      return false;
    }
  }

}
