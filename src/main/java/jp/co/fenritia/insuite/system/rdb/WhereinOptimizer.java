/*
 * Rewrites SQL for Oracle connections so that a parenthesised IN list of '?' placeholders, such as
 * "(t.id IN (?, ?))", becomes a single bind of an Oracle number collection read back through
 * table(cast(...)). optimizeSqlAndParams unwraps pooled or traced connections, picks an Optimizer
 * by connection type and returns either a rewritten SQL/params pair or a shared result that marks
 * why nothing changed. WhereinMatcher walks the regex matches in order and keeps a cursor into the
 * original parameters, so the binds before, inside and after each IN list stay aligned with the
 * SQL text. init creates the collection type that the rewritten SQL casts to.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.system.Application;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * SQL文の
 * 
 * <pre>
 * e.g.
 * table.field IN (?)
 * hoge.aaa IN (?, ?)
 * t2.xxx IN (?, ?, ?)
 * </pre>
 * 
 * <p>
 * を分析して最適化する。
 * 
 */
public class WhereinOptimizer {

	/**
	 * Stateful single-use walker over one SQL string and its binds; callers must call find, then
	 * copyBeforeWhereinToOptimized, then either copy the IN list or consume it via
	 * arraycopyWhereinParamsTo and incrementOptimizedCounter, and finally copyRemainsToOptimized,
	 * or the params cursor drifts from the SQL.
	 */
	static class WhereinMatcher {

		private final static Pattern PETTERN_WHEREIN;

		static {
			// Matches " IN (" followed by one or more comma-separated '?' and ")"; the possessive
			// quantifiers keep the matcher from backtracking into the list.
			String REG_IN = "\\s+IN\\s*\\(\\s*\\?(?:\\s*\\,\\s*\\?)*+\\s*\\)";
			// The whole match must be wrapped in parentheses; group 1 captures the field, and
			// further "OR field IN (...)" parts are accepted only for the same field because of
			// the \1 backreference.
			String REG = "\\(\\s*([\\w.]+)" + REG_IN + "(?:\\s+OR\\s+\\1" + REG_IN + ")*+\\s*\\)";
			PETTERN_WHEREIN = Pattern.compile(REG, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		/** パラメータの反復処理で使用する。 */
		private int counter = 0;

		/** 最適化前のSQL準備文 */
		private String sql = null;

		/** 最適化前のパラメータ */
		private Object[] params = null;

		/**
		 * Created once in create, so successive find calls continue from the previous match.
		 */
		private Matcher matcher = null;

		/** 前回のマッチ終了位置から今回の IN 句までの SQL */
		private String beforeSql = null;

		/**
		 * IN 句の開始位置
		 */
		private int inStart = 0;

		/**
		 * IN 句の終了位置
		 */
		private int inEnd = 0;

		/**
		 * find partial XXX in "xxx IN(?, ?)"
		 */
		private String inFieldName = null;

		/**
		 * IN 句の中の '?' の個数
		 */
		private int inCount = 0;

		/**
		 * マッチした IN 句全体
		 */
		private String inSql = null;

		/** 最適化後SQL */
		private StringBuilder optimizedSql = null;

		/** 最適化後パラメータ */
		private List<Object> optimizedParams = null;

		private WhereinMatcher() {
		}

		static WhereinMatcher create(String sql, Object[] params) {
			WhereinMatcher ins = new WhereinMatcher();
			ins.sql = sql;
			ins.params = params;
			// WHERE IN のマッチングを取得する
			ins.matcher = PETTERN_WHEREIN.matcher(sql);
			return ins;
		}

		/**
		 * 文字列パターンをマッチングする。
		 * 
		 * @return マッチング成功可否
		 */
		boolean find() {

			// 前回マッチングした位置を取得
			int sqlStart = inEnd;

			// IN のマッチング
			boolean isFound = matcher.find();

			if (isFound) {
				// IN *found* !!!
				inFieldName = matcher.group(1);
				inCount = 0;
				inSql = matcher.group(0);
				inStart = matcher.start();
				inEnd = matcher.end();
				beforeSql = sql.substring(sqlStart, inStart);
				// Counts every '?' in the matched text; the search starts at index 1, which works
				// here because inSql always begins with '('. For "(a IN (?, ?) OR a IN (?))" the
				// count is 3.
				for (int pos = 0; (pos = inSql.indexOf('?', pos + 1)) > -1; inCount++)
					;
				// Buffers are allocated only on the first match, so getOptimizedSql and
				// getOptimizedParams return null when nothing matched.
				if (optimizedSql == null) {
					optimizedSql = new StringBuilder(sql.length());
					optimizedParams = new ArrayList<Object>(params.length);
				}

			} else {
				// inEnd is deliberately left at the last match end, so copyRemainsToOptimized
				// copies only the SQL after the final IN list.
				inFieldName = null;
				inCount = 0;
				inSql = null;
				inStart = 0;
			}
			return isFound;
		}

		String getWhereinFieldName() {
			return inFieldName;
		}

		int getWhereinQuestionCount() {
			return inCount;
		}

		String getBeforeSql() {
			return beforeSql;
		}

		String getWhereinSql() {
			return inSql;
		}

		Object getCurrentParam() {
			return params[counter];
		}

		void copyBeforeWhereinToOptimized() {
			// Moves the cursor past every '?' in the SQL before the IN list and copies those binds
			// unchanged, so that getCurrentParam then points at the first value of the IN list.
			for (int pos = 0; (pos = beforeSql.indexOf('?', pos + 1)) > -1; counter++) {
				optimizedParams.add(params[counter]);
			}
			optimizedSql.append(beforeSql);
		}

		void copyWhereinToOptimized() {
			for (int i = 0; i < inCount; i++) {
				optimizedParams.add(params[counter + i]);
			}
			counter += inCount;
			optimizedSql.append(inSql);
		}

		void copyRemainsToOptimized() {
			// Does nothing when find never matched.
			if (optimizedSql == null || optimizedParams == null) {
				return;
			}
			String remains = sql.substring(inEnd);
			optimizedSql.append(remains);
			for (int i = counter; i < params.length; i++) {
				optimizedParams.add(params[i]);
			}
		}

		void appendOptimizedSql(String sql) {
			optimizedSql.append(sql);
		}

		void addOptimizedParam(Object value) {
			optimizedParams.add(value);
		}

		<T> T arraycopyWhereinParamsTo(T newParamsArray) {
			// Copies inCount binds starting at the cursor without moving it; if the target is a
			// Number[] and a value is not a Number, System.arraycopy throws ArrayStoreException.
			System.arraycopy(params, counter, newParamsArray, 0, inCount);
			return newParamsArray;
		}

		void incrementOptimizedCounter(int count) {
			counter += count;
		}

		String getOptimizedSql() {
			if (optimizedSql == null) {
				return null;
			}
			return optimizedSql.toString();
		}

		Object[] getOptimizedParams() {
			if (optimizedParams == null) {
				return null;
			}
			return optimizedParams.toArray();
		}
	}

	/**
	 * Result of one optimisation attempt. The static instances are shared non-optimised results
	 * whose identity tells the reason; only the two-argument constructor sets isOptimized to true.
	 */
	static class OptimizedSqlAndParams {
		static final OptimizedSqlAndParams PARAMS_IS_NULL = new OptimizedSqlAndParams();
		static final OptimizedSqlAndParams UNINTERESTING_CONN = new OptimizedSqlAndParams();
		static final OptimizedSqlAndParams NO_REPLACEMENT = new OptimizedSqlAndParams();
		static final OptimizedSqlAndParams DISABLED = new OptimizedSqlAndParams();
		static final OptimizedSqlAndParams TOO_FEW = new OptimizedSqlAndParams();
		static final OptimizedSqlAndParams ERROR = new OptimizedSqlAndParams();
		private String sql = null;
		private Object[] params = null;
		private boolean isOptimized = false;

		private OptimizedSqlAndParams(String sql, Object[] params) {
			this.sql = sql;
			this.params = params;
			this.isOptimized = true;
		}

		private OptimizedSqlAndParams() {
			this.isOptimized = false;
		}

		public boolean isOptimized() {
			return this.isOptimized;
		}

		public String getOptimizedSql() {
			return this.sql;
		}

		public Object[] getOptimizedParams() {
			return this.params;
		}
	}

	/**
	 * Returns PARAMS_IS_NULL, UNINTERESTING_CONN for non-Oracle connections, or the optimizer's
	 * result. Any exception, including an ArrayStoreException from a mixed-type IN list, is logged
	 * and turned into ERROR, so callers can always fall back to the original SQL.
	 */
	static OptimizedSqlAndParams optimizeSqlAndParams(Connection conn, String sql, Object[] params, Log log) {
		try {
			if (params == null) {
				return OptimizedSqlAndParams.PARAMS_IS_NULL;
			}
			// Unwraps pool or trace wrappers so that the instanceof OracleConnection test and the
			// Oracle ARRAY constructors see the driver connection.
			if (conn instanceof DelegatingConnection) {
				conn = ((DelegatingConnection) conn).getInnermostDelegate();
			} else if (conn instanceof TraceableConnection) {
				conn = ((TraceableConnection) conn).getInnermostDelegate();
			}
			Optimizer optimizer = Optimizer.getInstance(conn);
			if (optimizer == null) {
				return OptimizedSqlAndParams.UNINTERESTING_CONN;
			}
			return optimizer.optimize(conn, sql, params, log);
		} catch (Exception e) {
			log.warn("Failed to optimize " + sql + "\n" + Arrays.toString(params), e);
			return OptimizedSqlAndParams.ERROR;
		}
	}

	private static final String DA_TYPE_TABLE_OF_NUMBER = "DA_TYPE_TABLE_OF_NUMBER";

	/** 未使用 */
	private static Map<String, Integer> borderCountMap = new HashMap<>();

	private static abstract class Optimizer {

		/**
		 * Checked in insertion order; getInstance returns the first optimizer whose canUse accepts
		 * the connection, or null.
		 */
		private static List<Optimizer> optimizers = new ArrayList<Optimizer>();
		static {
			optimizers.add(new OracleOptimizer());
		}

		static Optimizer getInstance(Connection conn) {
			for (Optimizer optimizer : optimizers) {
				boolean canUse = optimizer.canUse(conn);
				if (canUse) {
					return optimizer;
				}
			}
			return null;
		}

		public abstract boolean canUse(Connection conn);

		public abstract OptimizedSqlAndParams optimize(Connection conn, String sql, Object[] params, Log log)
				throws SQLException;

		public abstract void init(Connection conn, Log log) throws SQLException;

	}

	public static class OracleOptimizer extends Optimizer {

		public OracleOptimizer() {
			super();
		}

		@Override
		public boolean canUse(Connection conn) {
			return conn instanceof OracleConnection;
		}

		@Override
		public OptimizedSqlAndParams optimize(Connection conn, String sql, Object[] params, Log log)
				throws SQLException {

			int numBorder = 0;
			try {
				// Threshold defaults to 2. If reading it fails and there is no S2 container, only
				// a digits-only system property is used, otherwise the value stays 0; with a
				// container present it is forced to 0, which disables the optimisation.
				numBorder = Application.getHibikiApplication().getSystemDefault()
						.getInteger("hibiki.rdb.OracleWhereinTableOfNumber", 2);
			} catch (Exception e) {
				// DI コンテナが無い場合はシステムプロパティから再取得を試みる
				if (!SingletonS2ContainerFactory.hasContainer()) {
					// システムプロパティから再取得を試みる
					String limit = System.getProperty("hibiki.rdb.OracleWhereinTableOfNumber");
					if (StringUtils.isNotEmpty(limit) && StringUtils.isNumeric(limit)) {
						numBorder = Integer.valueOf(limit);
					}
				} else {
					log.warn("Failed to get hibiki.rdb.OracleWhereinTableOfNumber.OptimizedSqlAndParams OFF.", e);
					numBorder = 0;
				}
			}

			// パラメータの個数が指定個数以上の場合のみ最適化
			if (log.isTraceEnabled()) {
				log.trace(String.format("hibiki.rdb.OracleWhereinTableOfNumber = %d, binds size = %d", numBorder,
						params.length));
			}
			// A threshold of 0 or less disables rewriting, and a statement with fewer binds than
			// the threshold is left alone.
			if (numBorder < 1) {
				return OptimizedSqlAndParams.DISABLED;
			}
			if (params.length < numBorder) {
				return OptimizedSqlAndParams.TOO_FEW;
			}

			WhereinMatcher finder = WhereinMatcher.create(sql, params);
			boolean isReplaced = false;

			while (finder.find()) {
				finder.copyBeforeWhereinToOptimized();

				// inSqlの中の'?'の個数を調べる
				int inCount = finder.getWhereinQuestionCount();

				String tableOfTypeName = null;
				// Only the first value of the IN list decides the collection type; lists starting
				// with a non-Number, or shorter than the threshold, are copied unchanged.
				Object sample = finder.getCurrentParam();
				if (sample instanceof Number) {
					tableOfTypeName = DA_TYPE_TABLE_OF_NUMBER;
				}
				if (tableOfTypeName == null || numBorder > inCount) {
					finder.copyWhereinToOptimized();
					continue;
				}

				// 最適化対象!
				ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor(tableOfTypeName, conn);
				Number[] ids = finder.arraycopyWhereinParamsTo(new Number[inCount]);
				finder.incrementOptimizedCounter(inCount);

				Array sqlArray = new ARRAY(descriptor, conn, ids);

				// table(cast(? as DA_TYPE_TABLE_OF_XXX)), rownum < n の n を求める
				int rowNumLimit;
				try {
					// Any failure or a value below 1 falls back to a starting limit of 5.
					rowNumLimit = Application.getHibikiApplication().getSystemDefault()
							.getInteger("hibiki.rdb.OracleWhereinTableOfNumber.minRowNumLimit", 0);
				} catch (Exception e) {
					rowNumLimit = 0;
				}
				if (rowNumLimit < 1) {
					rowNumLimit = 5;
				}

				/*
				 * rownum の上限を倍々にして、inCount より大きい値に切り上げる。
				 */
				while (rowNumLimit <= inCount) {
					rowNumLimit *= 2;
				}

				// The array goes into the single '?' of the replacement text. For "(t.id IN (?, ?,
				// ?))" with binds 1, 2, 3 and the defaults, this yields "(t.id in (select * from
				// table(cast(? as DA_TYPE_TABLE_OF_NUMBER)) where rownum < 5))" with one ARRAY
				// bind.
				finder.addOptimizedParam(sqlArray);
				finder.appendOptimizedSql("(");
				finder.appendOptimizedSql(finder.getWhereinFieldName());
				finder.appendOptimizedSql(" in (select * from table(cast(? as ");
				finder.appendOptimizedSql(tableOfTypeName);
				finder.appendOptimizedSql(")) where rownum < ");
				finder.appendOptimizedSql(String.valueOf(rowNumLimit));
				finder.appendOptimizedSql("))");
				isReplaced = true;
			}

			// Trailing SQL and binds are appended only when at least one list was rewritten;
			// otherwise callers get NO_REPLACEMENT and keep their own SQL and params.
			if (isReplaced) {
				finder.copyRemainsToOptimized();
				return new OptimizedSqlAndParams(finder.getOptimizedSql(), finder.getOptimizedParams());
			} else {
				return OptimizedSqlAndParams.NO_REPLACEMENT;
			}
		}

		/**
		 * 値の配列から Oracle の SQL 配列を生成する。
		 */
		public static Array getOracleSqlArray(Connection conn, String tableOfTypeName, Object[] values)
				throws SQLException {
			// Public helper that builds the same kind of Oracle collection as optimize for any
			// type name; it unwraps the connection the same way and rejects non-Oracle
			// connections.
			if (values == null) {
				throw new IllegalArgumentException("'values' is null!");
			}
			if (conn instanceof DelegatingConnection) {
				conn = ((DelegatingConnection) conn).getInnermostDelegate();
			} else if (conn instanceof TraceableConnection) {
				conn = ((TraceableConnection) conn).getInnermostDelegate();
			}
			if (!(conn instanceof OracleConnection)) {
				throw new IllegalArgumentException("'conn' is not Oracle!");
			}
			ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor(tableOfTypeName, conn);
			Array sqlArray = new ARRAY(descriptor, conn, values);
			return sqlArray;
		}

		@Override
		public void init(Connection conn, Log log) throws SQLException {
			// Uses the same threshold key as optimize; when it is disabled or unreadable, the
			// collection type is never checked or created.
			int numBorder;
			try {
				numBorder = Application.getHibikiApplication().getSystemDefault()
						.getInteger("hibiki.rdb.OracleWhereinTableOfNumber", 2);
			} catch (Exception e) {
				numBorder = 0;
			}

			// NOTE 最適化が無効の場合は終了
			if (numBorder < 1) {
				return;
			}

			DatabaseSessionQueryRunner runner = new DatabaseSessionQueryRunner();
			try {
				String querySql = String.format("select type_name from user_types where type_name = '%s'",
						DA_TYPE_TABLE_OF_NUMBER);
				String updateSql = String.format("create or replace type %s as table of number", DA_TYPE_TABLE_OF_NUMBER);

				// Looks the type up in user_types first, so the CREATE TYPE statement runs only
				// when the type is missing from the current schema.
				String type = runner.query(conn, querySql, new ImprovedScalarHandler<>(String.class));
				// すでに存在する場合は無視
				if (type != null) {
					return;
				}

				runner.update(conn, updateSql);
				log.info("Create " + DA_TYPE_TABLE_OF_NUMBER + " successful.");

			} catch (SQLException e) {
				// Logs a hint about the CREATE TYPE privilege and rethrows, so the failure reaches
				// the caller of init.
				log.error(String.format("Failed on check/create %s, granted CREATE TYPE privilege?",
						DA_TYPE_TABLE_OF_NUMBER), e);
				throw e;
			}
		}
	}

	/**
	 * table of type objectを登録する。 NOTE: connectionはcommitしない。
	 */
	public static void init(Log log) throws SQLException {
		// The unwrapped connection is used only to choose the optimizer; the wrapped connection is
		// what gets passed on and is always closed in finally.
		Connection connection = Application.getHibikiApplication().getDBConnection();
		try {
			Connection conn;
			if (connection instanceof DelegatingConnection) {
				conn = ((DelegatingConnection) connection).getInnermostDelegate();
			} else if (connection instanceof TraceableConnection) {
				conn = ((TraceableConnection) connection).getInnermostDelegate();
			} else {
				conn = connection;
			}
			Optimizer o = Optimizer.getInstance(conn);
			if (o != null) {
				o.init(connection, log);
			}
		} finally {
			connection.close();
		}
	}

}
