package jp.co.fenritia.insuite.system.rdb;

import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import oracle.jdbc.driver.OracleConnection;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ResultSetHandlerを用いてSQLクエリ・SQLアップデートを実行するためのクラスです。 The class executes SQL queries or SQL updates via the JDBC
 * interface, using ResultSetHandlers to use the result set.
 */
public class DatabaseSessionQueryRunner extends QueryRunner
{
  private static Log default_log = LogFactory.getLog(
      DatabaseSessionQueryRunner.class);
  private final Log log;
  private DatabaseSession session;
  private HibikiApplication application;
  /**
   * Threshold in milliseconds. A call taking strictly longer is logged at warn level, otherwise
   * only at trace level.
   */
  private int tooLongQuery = 5000;

  public DatabaseSessionQueryRunner(final DatabaseSession session)
  {
    this(session, default_log);
  }

  public DatabaseSessionQueryRunner(final DatabaseSession session,
      final Log log)
  {
    this.session = session;
    this.log = log;
    // The pool configuration's limit is read only when warn logging is enabled; otherwise the 5000
    // ms default stays.
    if (this.log.isWarnEnabled())
    {
      if (session != null)
      {
        final DBConnectionPoolConfig conf = session.getPoolConfig();
        if (conf != null)
        {
          final Integer l = conf.getQueryWarningTimelimit();
          if (l != null)
          {
            tooLongQuery = l;
          }
        }
      }
    }
  }

  /**
   * Takes the limit as given and ignores any limit in the session's pool configuration.
   */
  public DatabaseSessionQueryRunner(final DatabaseSession session,
      final Log log, final int queryWarningTimeLimit)
  {
    this.session = session;
    this.log = log;
    tooLongQuery = queryWarningTimeLimit;
  }

  /**
   * Obtains the connection from the DatabaseSession, the HibikiApplication or the DataSource, in this order.
   */
  @Override
  protected Connection prepareConnection() throws SQLException
  {
    if (this.session != null)
    {
      return this.session.getConnection();
    }
    else if (this.application != null)
    {
      return this.application.getDatabaseSession().getConnection();
    }
    else if (this.ds != null)
    {
      return this.ds.getConnection();
    }
    else
    {
      throw new SQLException("no DatabaseSession, HibikiApplication, "
          + "or DataSource specified to get a Connection from.");
    }
  }

  /**
   * QueryRunnerを構築し、HibkiApplicationのDatabaseSessionを用いてコネクションを取得します。 Constructor for
   * QueryRunnerThe QueryRunner will get database connections from the
   * HibikiApplication's DatabaseSession.
   */
  public DatabaseSessionQueryRunner()
  {
    // No session is kept, so every call gets a connection from the application's session, and
    // close(Connection) closes it afterwards.
    application = Application.getHibikiApplication();
    log = default_log;
  }

  /**
   * QueryRunnerを構築し、HibkiApplicationのDatabaseSessionを用いてコネクションを取得します。 Constructor for
   * QueryRunnerThe QueryRunner will get database connections from the
   * HibikiApplication's DatabaseSession.
   */
  public DatabaseSessionQueryRunner(final Log log)
  {
    application = Application.getHibikiApplication();
    this.log = log;
  }

  /**
   * Wrap the closing of a connection to allow for DbUtils classes to work in
   * HibikiApplication environment.
   */
  @Override
  protected void close(final Connection conn)
  {
    if (conn == null)
    {
      return;
    }

    // a connection from a given DatabaseSession is left open
    if (this.session != null)
    {
      return;
    }

    // Connections from the application or a DataSource are closed here. A failure to close is
    // logged as a warning and not rethrown.
    try
    {
      conn.close();
    } catch (final Exception e)
    {
      this.log.warn("failed to close Connection", e);
    }
  }

  /**
   * Wrap the closing of a statement to allow for DbUtils classes to work in
   * HibikiApplication environment.
   */
  @Override
  protected void close(final Statement st)
  {
    if (st == null)
    {
      return;
    }
    try
    {
      st.close();
    } catch (final Exception e)
    {
      this.log.warn("failed to close Statement", e);
    }
  }

  private static void tracelog(final Log log, final long start, final long end,
      final long tooLongQuery, final String sql, final Object binds, final Object result)
  {
    // Without warn level, neither the slow-query warning nor the trace output is written.
    if (!log.isWarnEnabled())
    {
      return;
    }

    final long time = end - start;

    // Strictly greater: with the 5000 ms default, a 5001 ms query warns and a 5000 ms one goes to
    // trace.
    if (time > tooLongQuery)
    {
      log.warn("query took a long time [" + time + " ms]:" + sql + " "
          + ArrayUtils.toString(binds));

      if (result != null)
      {
        // Numbers and strings are printed by value. Any other result is shown only by class name,
        // plus a size for collections and maps, so large results are not written out.
        if ((result instanceof Number) || (result instanceof String))
        {
          log.warn("Returned '" + result.toString() + "'");
        }
        else
        {
          log.warn("Returned " + result.getClass().toString());

          if (result instanceof Collection)
          {
            final Collection<?> collection = (Collection<?>) result;
            log.warn("with " + collection.size() + " elements");
          }
          else
            if (result instanceof Map)
            {
              final Map<?, ?> map = (Map<?, ?>) result;
              log.warn("with " + map.size() + " entries");
            }
        }
      }
      else
      {
        log.warn("Returned nothing");
      }
    }
    else
    {
      if (!log.isTraceEnabled())
      {
        return;
      }

      log.trace("Completed query '" + sql + "' " + ArrayUtils.toString(binds));

      log.trace("Query took " + time + " [ms].");

      if (result != null)
      {
        if ((result instanceof Number) || (result instanceof String))
        {
          log.trace("Returned '" + result.toString() + "'");
        }
        else
        {
          log.trace("Returned " + result.getClass().toString());

          if (result instanceof Collection)
          {
            final Collection<?> collection = (Collection<?>) result;
            log.trace("with " + collection.size() + " elements");
          }
          else
            if (result instanceof Map)
            {
              final Map<?, ?> map = (Map<?, ?>) result;
              log.trace("with " + map.size() + " entries");
            }
        }
      }
      else
      {
        log.trace("Returned nothing");
      }
    }
  }

  private static void tracelog(final Log log, final long start, final long end,
      final long tooLongQuery, final String sql, final Object binds, final int result)
  {
    final long time = end - start;

    if (time > tooLongQuery)
    {
      log.warn("update took a long time [" + time + " ms]:" + sql + " "
          + ArrayUtils.toString(binds));
      log.warn(result + " rows affected");
    }
    else
    {
      if (!log.isTraceEnabled())
      {
        return;
      }

      log.trace("completed update " + sql);
      log.trace(ArrayUtils.toString(binds));
      log.trace("Update took " + time + " ms ");
      log.trace(result + " rows affected");
    }
  }

  private static void tracelog(final Log log, final long start, final long end,
      final long tooLongQuery, final String sql, final Object binds, final int[] result)
  {
    if (!log.isWarnEnabled())
    {
      return;
    }

    final long time = end - start;

    if (time > tooLongQuery)
    {
      log.warn("batch update took a long time [" + time + " ms]:" + sql);
      if (binds instanceof Object[])
      {
        if (binds != null)
        {
          final int length = ((Object[]) binds).length;
          log.warn("with " + length + " sets of bind data");
        }
      }
    }
    else
    {
      if (!log.isTraceEnabled())
      {
        return;
      }

      log.trace("completed batch update " + sql);

      if (binds instanceof Object[])
      {
        if (binds != null)
        {
          final int length = ((Object[]) binds).length;
          // Bind data is written out only for fewer than 10 records. From 10 records upwards only
          // the count is logged.
          if (length < 10)
          {
            log.trace(ArrayUtils.toString(binds));
          }
          else
          {
            log.trace("with " + length + " sets of bind data");
          }
        }
      }

      log.trace("Update took " + time + " ms ");

      if (result != null)
      {
        // Counts are omitted when the driver reports SUCCESS_NO_INFO, judged by the first element
        // only.
        if ((result.length > 0) && (result[0] != Statement.SUCCESS_NO_INFO))
        {
          log.trace("rows affected: " + ArrayUtils.toString(result));
        }
      }
    }
  }

  private void infoLogDefaultRowPrefetch(final Connection conn)
  {
    if (this.log.isInfoEnabled())
    {
      // The default row prefetch can only be read from the Oracle driver connection, so pool and
      // tracing wrappers are unwrapped first. Any other wrapper type logs nothing.
      if (DatabaseSessionJDBC.isOracle(conn))
      {
        OracleConnection oracleConn = null;
        if (conn instanceof DelegatingConnection)
        {
          oracleConn = (OracleConnection) ((DelegatingConnection) conn).getInnermostDelegate();
        }
        else if (conn instanceof TraceableConnection)
        {
          oracleConn = (OracleConnection) ((TraceableConnection) conn).getInnermostDelegate();
        }
        if (oracleConn != null)
        {
          this.log.info("DBConnection using defaultRowPrefetch:"
              + oracleConn.getDefaultRowPrefetch());
        }
      }
    }
  }

  /**
   * A null or 0 fetch size leaves the driver default. A positive value is set on the statement
   * before it runs.
   */
  public <T> T queryWithFetchSize(final Integer fetchSize, final String sql,
      final ResultSetHandler<T> rsh, final Object... params) throws SQLException
  {
    return _query(fetchSize, sql, rsh, params);
  }

  @Override
  public <T> T query(final String sql, final ResultSetHandler<T> rsh) throws SQLException
  {
    return _query(Integer.valueOf(0), sql, rsh, (Object[]) null); // 指定しない場合ならFetchなし
  }

  /**
   * Unlike the other query methods, this never applies the WhereinOptimizer rewrite and never sets
   * a fetch size. The connection is still closed afterwards unless it belongs to the given
   * session.
   */
  public <T> T queryNoOtimize(final String sql, final Object[] params,
      final ResultSetHandler<T> rsh) throws SQLException
  {
    // 通常のIN条件のSqlやパラメータの最適化を行わないquery
    final long start = System.currentTimeMillis();

    Connection conn = null;
    T result;
    try
    {
      // connと一緒に渡すとWHEREINOptimizerがスキップされる
      conn = prepareConnection();
      result = super.query(conn, sql, rsh, params);
    } finally
    {
      close(conn);
    }

    final long end = System.currentTimeMillis();
    tracelog(this.log, start, end, this.tooLongQuery, sql, params, result);

    return result;
  }

  @Override
  public <T> T query(final String sql, final ResultSetHandler<T> rsh, final Object... params)
      throws SQLException
  {
    return _query(Integer.valueOf(0), sql, rsh, params); // 指定しない場合ならFetchなし
  }

  public <T> T query(final Connection conn, final String sql,
      final ResultSetHandler<T> rsh) throws SQLException
  {
    return _query(Integer.valueOf(0), conn, sql, rsh, (Object[]) null); // Fetchサイズを指定しない場合Fetchなし
  }

  /**
   * Uses the caller's connection, which is not closed here. The IN-condition rewrite still
   * applies.
   */
  @Override
  public <T> T query(final Connection conn, final String sql, final ResultSetHandler<T> rsh,
      final Object... params) throws SQLException
  {
    return _query(Integer.valueOf(0), conn, sql, rsh, params); // Fetchサイズを指定しない場合Fetchなし
  }

  /**
   * Executes the given SQL statement (type of executions such as INSERT,
   * UPDATE, or DELETE) with a single replacement parameter.
   * 
   * @param sql
   *          The SQL statement to execute.
   * @param param
   *          The single replacement parameter.
   * @throws SQLException
   *           If updating the database fails.
   * @return The number of rows updated.
   */
  public int update(final String sql, final Object param) throws SQLException
  {
    return update(sql, new Object[] { param });
  }

  /**
   * Executes an insert, update or delete statement. If the connection is to MySQL, supplementary characters in string
   * parameters are replaced before the statement is executed.
   * 
   * @param sql
   *          An insert, update or delete SQL statement.
   * @param params
   *          The query replacement parameters.
   * 
   * @return The number of rows updated.
   * @throws SQLException
   */
  @Override
  public int update(final String sql, final Object... params) throws SQLException
  {
    int result = 0;
    final long start = System.currentTimeMillis();

    Connection c = null;
    try
    {
      c = prepareConnection();

      // mysqlの場合は追加補助文字をエンコードする
      if ((params != null) && DatabaseSessionJDBC.isMysql(c))
      {
        for (int i = 0; i < params.length; i++)
        {
          if (params[i] instanceof String)
          {
            params[i] = SqlUtil.replaceSupplementary(((String) params[i]));
          }
        }
      }

      result = super.update(c, sql, params);
    } finally
    {
      close(c);
    }

    final long end = System.currentTimeMillis();
    tracelog(this.log, start, end, this.tooLongQuery, sql, params, result);

    return result;
  }

  /**
   * Executes the given SQL statement with no replacement parameters.
   * 
   * @param sql
   *          An SQL statement.
   * @throws SQLException
   *           If updating the database fails.
   * @return The number of rows updated.
   */
  @Override
  public int update(final String sql) throws SQLException
  {
    return update(sql, (Object[]) null);
  }

  /**
   * Will run the ResultSetHandler on the prepared statement given and will try to close the ResultSet afterwards.
   */
  public static Object query(final PreparedStatement query,
      final ResultSetHandler<Object> rsh) throws SQLException
  {
    final long start = System.currentTimeMillis();

    ResultSet rset = null;
    Object result;
    try
    {
      // Only the result set is closed; the statement stays open and belongs to the caller. Timing
      // always uses the default log and a fixed 5000 ms limit.
      rset = query.executeQuery();
      result = rsh.handle(rset);
    } finally
    {
      if (rset != null)
      {
        rset.close();
      }
    }

    final long end = System.currentTimeMillis();
    tracelog(default_log, start, end, 5000, "[prepared statement]", null, result);

    return result;
  }

  public static RowProcessor getLongProcessor(final String columnName) {
    return new BasicRowProcessor() {
      @Override
      public Long toBean(final ResultSet rs, @SuppressWarnings("unchecked") final Class type)
          throws SQLException{
        // The bean type is ignored. Every row becomes the long value of the named column, and JDBC
        // reads SQL NULL as 0.
        return rs.getLong(columnName);
      }
    };
  }

  public static RowProcessor getLongProcessor() {
    return new BasicRowProcessor() {
      @Override
      public Long toBean(final ResultSet rs, @SuppressWarnings("unchecked") final Class type)
          throws SQLException{
        // The bean type is ignored. Every row becomes the long value of the first column, and JDBC
        // reads SQL NULL as 0.
        return rs.getLong(1);
      }
    };
  }

  @Override
  public int[] batch(final Connection conn, final String sql, final Object[][] params)
      throws SQLException
  {
    final long start = System.currentTimeMillis();
    // Overrides QueryRunner's batch only to time it. The caller keeps ownership of the connection.
    final int[] rows = super.batch(conn, sql, params);
    final long end = System.currentTimeMillis();
    tracelog(this.log, start, end, this.tooLongQuery, sql, params, rows);
    return rows;
  }

  /**
   * Will do a bulk update for the given bind-data using the given SQL string.
   * Each element of `variableParams` is either an array or a Collection holding the values of one bind variable for all
   * records; all of them must have the same size. `fixedParams` are bound once and are the same for every record.
   * 
   * @param sql
   *          the SQL statement to execute
   * @param fixedParams
   *          the subset of SQL bind variables identique between records (can be NULL)
   * @param variableParams
   *          the subset of SQL bind variables varying between records (replacement for the 'params' of
   *          {@link QueryRunner#batch})
   * @return an array of update counts containing one element for each executed statement.
   * @throws SQLException
   *           in case of a problem
   */
  public int[] batch(final String sql, final Object[] fixedParams, final Object[] variableParams)
      throws SQLException
  {
    // Most basic trivial case - will not actually do a 'batch' at all, it's just a frontend for update
    if (variableParams.length == 0)
    {
      return new int[] { update(sql, fixedParams) };
    }

    final long start = System.currentTimeMillis();

    PreparedStatement stmt = null;
    int[] rows = null;

    int amount = 0;
    // Checks that all variable columns hold the same number of records. Any Collection is turned
    // into an array inside the caller's variableParams, so the binding loop can cast each entry to
    // Object[]. Example: columns of sizes 3 and 4 fail with "expected 3 but got 4".
    for (int i = 0; i < variableParams.length; i++)
    {
      final Object o = variableParams[i];
      int size;
      if (o instanceof Object[])
      {
        size = ((Object[]) o).length;
      }
      else
      {
        size = ((Collection<?>) o).size();
        variableParams[i] = ((Collection<?>) o).toArray();
      }
      if ((amount > 0) && (size != amount))
      {
        throw new SQLException("unexpected number of sets of variable parameters "
            + "for batch update: expected " + amount + " but got " + size);
      }
      amount = size;
    }

    // Validation runs before a connection is taken, so a size mismatch never opens one.
    final Connection conn = prepareConnection();

    try
    {
      stmt = prepareStatement(conn, sql);
      // Fixed values are bound only once. JDBC keeps parameter values across addBatch until they
      // are cleared, so every record reuses them.
      fillStatement(stmt, fixedParams);

      // Variable columns are bound after the fixed ones, with 1-based indices. With 2 fixed
      // parameters, variable column j goes to index j + 3.
      final int offset = (fixedParams != null ? fixedParams.length + 1 : 1);
      for (int i = 0; i < amount; i++)
      {
        for (int j = 0; j < variableParams.length; j++)
        {
          final Object[] o = (Object[]) variableParams[j];
          if (o[i] != null)
          {
            stmt.setObject(j + offset, o[i]);
          }
          else
          {
            stmt.setNull(j + offset, Types.VARCHAR);
          }
        }
        stmt.addBatch();
      }
      rows = stmt.executeBatch();
    } catch (final SQLException e)
    {
      // Bind data appears in the error only for fewer than 10 records; otherwise a count message
      // stands in for it.
      rethrow(e, sql, ArrayUtils.addAll(fixedParams,
          amount < 10 ? variableParams : new Object[] { amount
              + " sets of bulk bind data" }));
    } finally
    {
      close(stmt);
      // Closed only when it was not taken from the given session; see close(Connection).
      close(conn);
    }

    final long end = System.currentTimeMillis();
    tracelog(this.log, start, end, this.tooLongQuery, sql, ArrayUtils.addAll(fixedParams,
        variableParams), rows);

    return rows;
  }

  /**
   * Executes a bulk update like {@link #batch(String, Object[], Object[])}, but sends the records to the database in
   * batches of the given `batchSize`. The connection must not be in auto-commit mode; use
   * {@link #smallBatchesAtomically(int, String, Object[], Object[])} to have the transaction handled by this class.
   * 
   * @param batchSize
   *          the desired amount of records in each actual batch.
   * @see QueryRunner#batch
   * @see #batch
   */
  public void smallBatches(final int batchSize, final String sql,
      final Object[] fixedParams, final Object[] variableParams) throws SQLException
  {
    final Connection conn = this.prepareConnection();
    try
    {
      smallBatches(conn, batchSize, sql, fixedParams, variableParams);
    } finally
    {
      close(conn);
    }
  }

  /**
   * See {@link #smallBatches(int, String, Object[], Object[]) this function} for explanation
   */
  public void smallBatches(final Connection conn, final int batchSize,
      final String sql, final Object[] fixedParams, final Object[] variableParams)
      throws SQLException
  {
    // Without variable columns, a single update runs instead of a batch.
    if ((variableParams == null) || (variableParams.length == 0))
    {
      update(conn, sql, fixedParams);
      return;
    }

    final long start = System.currentTimeMillis();
    // batchSize must be at least 1 for the modulo below. Example: batchSize 3 with 7 records
    // executes after records 2 and 5 (0-based), then once more for the last record.
    final int batchEnd = batchSize - 1;

    PreparedStatement stmt = null;

    int amount = 0;
    for (int i = 0; i < variableParams.length; i++)
    {
      final Object o = variableParams[i];
      int size;
      if (o instanceof Object[])
      {
        size = ((Object[]) o).length;
      }
      else
      {
        size = ((Collection<?>) o).size();
        variableParams[i] = ((Collection<?>) o).toArray();
      }
      if ((amount > 0) && (size != amount))
      {
        throw new SQLException("unexpected number of sets of variable parameters "
            + "for batch update: expected " + amount + " but got " + size);
      }
      amount = size;
    }

    int[] totalRows = new int[0];

    try
    {
      // Refused in auto-commit mode, so that all partial batches belong to one transaction that
      // the caller commits or rolls back.
      if (conn.getAutoCommit())
      {
        throw new SQLException("cannot break up batch because the connection "
            + "is in auto-commit mode");
      }
      stmt = prepareStatement(conn, sql);
      fillStatement(stmt, fixedParams);

      final int offset = (fixedParams != null ? fixedParams.length + 1 : 1);
      for (int i = 0; i < amount; i++)
      {
        for (int j = 0; j < variableParams.length; j++)
        {
          final Object[] o = (Object[]) variableParams[j];
          if (o[i] != null)
          {
            stmt.setObject(j + offset, o[i]);
          }
          else
          {
            stmt.setNull(j + offset, Types.VARCHAR);
          }
        }
        stmt.addBatch();
        if ((i % batchSize) == batchEnd)
        {
          final int[] rows = stmt.executeBatch();
          // Counts from all partial batches are appended in record order.
          totalRows = Ints.concat(totalRows, rows);
        }
      }
      // execute the records left over after the last full batch
      if ((amount % batchSize) != 0)
      {
        final int[] rows = stmt.executeBatch();
        totalRows = Ints.concat(totalRows, rows);
      }
    } catch (final SQLException e)
    {
      rethrow(e, sql, ArrayUtils.addAll(fixedParams,
          amount < 10 ? variableParams : new Object[] {
              amount + " sets of bulk bind data" }));
    } finally
    {
      close(stmt);
      // No close connection here, it's made responsibility of caller!
    }

    final long end = System.currentTimeMillis();
    tracelog(this.log, start, end, this.tooLongQuery, sql, ArrayUtils.addAll(fixedParams,
        variableParams), totalRows);
  }

  public void fillStatement(final PreparedStatement stmt, final Object... params)
      throws SQLException
      {
    // A null array binds nothing. Null elements are bound as SQL NULL of type VARCHAR, and indices
    // are 1-based.
    if (params == null)
    {
      return;
    }

    for (int i = 0; i < params.length; i++)
    {
      if (params[i] != null)
      {
        stmt.setObject(i + 1, params[i]);
      }
      else
      {
        // NULL さしあたりVARCHARでいいんでねの？
        final int sqlType = Types.VARCHAR;
        stmt.setNull(i + 1, sqlType);
      }
    }
      }

  /**
   * Executes an update inside a transaction. If the connection is in auto-commit mode, auto-commit is disabled for the
   * update, which is then committed or rolled back.
   */
  public void updateAtomically(final String sql, final Object... args) throws SQLException
  {
    final Connection c = prepareConnection();

    try
    {
      // Without auto-commit the update simply takes part in the current transaction.
      if (!c.getAutoCommit())
      {
        // This calls QueryRunner.update(Connection, ...), which is not overridden here. Neither
        // the MySQL supplementary-character replacement nor the timing log of update(String,
        // Object...) applies.
        update(c, sql, args);
      }
      else
      {
        try
        {
          // Disable auto commit mode.
          c.setAutoCommit(false);

          // Execute the new SQL statement.
          update(c, sql, args);

          // No errors, commit the result.
          c.commit();
        } catch (final SQLException e)
        {
          // The rollback happens before the rethrow. If the rollback itself fails, its exception
          // replaces the original one.
          c.rollback();
          throw e;
        } catch (final Exception e)
        {
          c.rollback();
          // Runtime exceptions are also rolled back and then wrapped, so callers only ever see
          // SQLException.
          throw new SQLException("unexpected runtime exception during transaction", e);
        } finally
        {
          try
          {
            // Restore auto commit mode.
            c.setAutoCommit(true);
          } catch (final Exception e)
          { // NOOP
          }
        }
      }
    } finally
    {
      close(c);
    }
  }

  /**
   * Runs the batch through batch(Connection, ...). In auto-commit mode it is committed as one
   * transaction; otherwise it joins the caller's transaction and is left uncommitted.
   */
  public int[] batchAtomically(final String sql, final Object[][] params)
      throws SQLException
  {
    int[] rows;
    final Connection c = prepareConnection();

    try
    {
      // Without auto-commit the batch simply takes part in the current transaction.
      if (!c.getAutoCommit())
      {
        rows = batch(c, sql, params);
      }
      else
      {
        try
        {

          // Disable auto commit mode.
          c.setAutoCommit(false);

          // Execute the new SQL statement.
          rows = batch(c, sql, params);

          // No errors, commit the result.
          c.commit();

        } catch (final SQLException e)
        {
          c.rollback();
          throw e;
        } catch (final Exception e)
        {
          c.rollback();
          throw new SQLException("unexpected runtime exception during transaction", e);
        } finally
        {
          try
          {
            // Restore auto commit mode.
            c.setAutoCommit(true);
          } catch (final Exception e)
          { // NOOP
          }
        }
      }
    } finally
    {
      close(c);
    }

    return rows;
  }

  /**
   * See {@link #smallBatches(int, String, Object[], Object[]) smallBatches}. The pertaining transaction is initiated from this
   * method.
   */
  public void smallBatchesAtomically(final int batchSize, final String sql,
      final Object[] fixedParams, final Object[] variableParams) throws SQLException
  {
    // Same transaction handling as batchAtomically. In auto-commit mode, auto-commit is switched
    // off first, which smallBatches requires.
    final Connection c = this.prepareConnection();

    try
    {
      if (!c.getAutoCommit())
      {
        smallBatches(c, batchSize, sql, fixedParams, variableParams);
      }
      else
      {
        try
        {
          // Disable auto commit mode.
          c.setAutoCommit(false);

          smallBatches(c, batchSize, sql, fixedParams, variableParams);

          c.commit();

        } catch (final SQLException e)
        {
          c.rollback();
          throw e;
        } catch (final Exception e)
        {
          c.rollback();
          throw new SQLException("unexpected runtime exception during transaction", e);
        } finally
        {
          try
          {
            // Restore auto commit mode.
            c.setAutoCommit(true);
          } catch (final Exception e)
          { // NOOP
          }
        }
      }
    } finally
    {
      close(c);
    }
  }

  /**
   * sqlとparamListを指定し、batchSize件数ごとに、一括でレコードを更新します。
   * 
   * sqlにはプレースホルダを含むクエリを指定します。
   * 
   * paramListにはBindしたいパラメータをList<Object[]>形式で指定します。
   * 
   * @throws SQLException
   */
  public void smallBatch(final int batchSize, final String sql, final List<Object[]> paramList) throws SQLException
  {

    // Each chunk from Lists.partition is a separate batchAtomically call, so under auto-commit
    // every chunk commits on its own and a failure keeps earlier chunks. Example: 250 rows with
    // batchSize 100 run as 100, 100 and 50. A batchSize of 0 or less sends all rows in one batch.
    if (batchSize > 0)
    {

      for (final List<Object[]> list : Lists.partition(paramList, batchSize))
      {
        int index = 0;
        final Object[][] params = new Object[list.size()][];
        for (final Object[] param : list)
        {
          params[index++] = param;
        }
        this.batchAtomically(sql, params);
      }
    }
    else
    {
      int index = 0;
      final Object[][] params = new Object[paramList.size()][];
      for (final Object[] param : paramList)
      {
        params[index++] = param;
      }
      this.batchAtomically(sql, params);
    }

  }

  /**
   * IN conditions are rewritten only when there are parameters. The rewritten SQL and parameters
   * are then used for execution, error messages and the timing log.
   */
  private <T> T _query(final Integer fetchSize, final Connection conn, String sql,
      final ResultSetHandler<T> rsh, Object[] params) throws SQLException
  {
    final long start = System.currentTimeMillis();
    // IN条件のSqlやパラメータの最適化を行う
    if ((params != null) && (params.length > 0))
    {
      final WhereinOptimizer.OptimizedSqlAndParams optimized = WhereinOptimizer.optimizeSqlAndParams(conn, sql, params, this.log);
      if (optimized.isOptimized())
      {
        // 最適化された
        sql = optimized.getOptimizedSql();
        params = optimized.getOptimizedParams();
      }
    }

    T result = null;

    // A null or 0 fetch size uses QueryRunner's own query path.
    if ((fetchSize == null) || (fetchSize == 0))
    {
      // そのまま処理する
      result = super.query(conn, sql, rsh, params);
    }
    else
    {
      // Fetchサイズをチューニングできるようにした
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
        stmt = prepareStatement(conn, sql);
        // A negative fetch size reaches this path but leaves the statement's fetch size unchanged.
        if ((fetchSize != null) && (fetchSize > 0))
        {
          infoLogDefaultRowPrefetch(conn);
          this.log.info("Query using fetch size:" + fetchSize);
          stmt.setFetchSize(fetchSize);
        }
        fillStatement(stmt, params);
        rs = wrap(stmt.executeQuery());
        result = rsh.handle(rs);

      } catch (final SQLException e)
      {
        rethrow(e, sql, params);

      } finally
      {
        // The result set and statement are closed here; the connection belongs to the caller.
        close(rs);
        close(stmt);
      }
    }

    final long end = System.currentTimeMillis();
    tracelog(this.log, start, end, this.tooLongQuery, sql, params, result);

    return result;
  }

  private <T> T _query(final Integer fetchSize, final String sql,
      final ResultSetHandler<T> rsh, final Object[] params) throws SQLException
  {
    // The connection is closed after the query unless it belongs to the given session.
    final Connection conn = prepareConnection();

    try
    {
      return _query(fetchSize, conn, sql, rsh, params);
    } finally
    {
      close(conn);
    }
  }

}
