/*
 * Checks, creates and validates database tables, indices and views through JDBC metadata and plain
 * SQL strings, driven by TableDefinition objects. Table and column names pass through
 * getDatabaseIdentifier so that they match the case in which the database stores them, and
 * getSchema chooses the schema used for every metadata lookup. Most public helpers open their own
 * Connection or DatabaseSession from Application and close it with try-with-resources;
 * dropAllForeignKeys uses the caller's session instead. The main path is
 * requireTable(TableDefinition): an existing table is validated by _checkTableSchema and then gets
 * its indices, and a missing one goes through createTable and then requireIndices. Creating a
 * table or an index happens under a lock named after the table, and the existence check is
 * repeated once the lock is held.
 */
package jp.co.fenritia.insuite.system.rdb;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableUtils {

	/**
	 * Gives the 1-based position of each column in the ResultSet that
	 * DatabaseMetaData.getIndexInfo returns, following the JDBC column order; getActualIndices
	 * reads its columns by these positions.
	 */
	public static enum IndexColumn {
		TABLE_CAT(1),
		TABLE_SCHEM(2),
		TABLE_NAME(3),
		NON_UNIQUE(4),
		INDEX_QUALIFIER(5),
		INDEX_NAME(6),
		TYPE(7),
		ORDINAL_POSITION(8),
		COLUMN_NAME(9),
		ASC_OR_DESC(10),
		CARDINALITY(11),
		PAGES(12),
		FILTER_CONDITION(13);

		private final int intValue;

		IndexColumn(final int intValue) {
			this.intValue = intValue;
		}

		public int intValue() {
			return this.intValue;
		}

		/**
		 * Scans the constants in turn and returns null when none has the given position; being an
		 * instance method, it has to be called on some constant.
		 */
		public IndexColumn valueOf(int intValue) {
			for (IndexColumn c : values()) {
				if (c.intValue() == intValue) {
					return c;
				}
			}
			return null;
		}
	}

	static final Log log = LogFactory.getLog(TableUtils.class);

	/**
	 * このデータベースに指定の名前のテーブルが存在するかチェックするメソッド。
	 *
	 * @param tablename テーブル名
	 * @return テーブルが存在すれば true, そうでなければ false
	 * @throws SQLException データベースエラー発生時
	 */
	public static boolean tableExists(final String tablename) throws SQLException {

		// Uses the application's default connection, which the try block closes after the metadata
		// query.
		try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
			return tableExists(conn.getMetaData(), tablename);
		}
	}

	/**
	 * DataSourceのConnectionを使って、テーブルの存在確認をする。
	 *
	 * @param tablename テーブル名
	 * @param dataSource データソース名
	 * @return テーブルが存在すれば true, そうでなければ false
	 * @throws SQLException データベースエラー発生時
	 */
	public static boolean tableExistsInDataSource(final String tablename, final String dataSource) throws SQLException {

		// Same check as tableExists, but against the connection of the named data source.
		try (Connection conn = Application.getHibikiApplication().getDBConnection(dataSource)) {
			return tableExists(conn.getMetaData(), tablename);
		}
	}

	/**
	 * True when getTables returns at least one row; because the name is passed as a pattern
	 * argument, '_' and '%' in it act as JDBC wildcards.
	 */
	private static boolean tableExists(DatabaseMetaData meta, String tablename) throws SQLException {
		final String identifier = getDatabaseIdentifier(meta, tablename);
		try (ResultSet tables = meta.getTables(null, getSchema(meta), identifier, null)) {
			return tables.next();
		}
	}

	/**
	 * Follows the database's stored case for unquoted identifiers: for example "tbl_user" becomes
	 * "TBL_USER" where the database stores upper case, "tbl_user" where it stores lower case, and
	 * stays unchanged otherwise.
	 */
	private static String getDatabaseIdentifier(final DatabaseMetaData meta, final String name) throws SQLException {
		final String identifier;
		if (meta.storesUpperCaseIdentifiers())
			identifier = StringUtils.upperCase(name);
		else if (meta.storesLowerCaseIdentifiers())
			identifier = StringUtils.lowerCase(name);
		else
			identifier = name;
		return identifier;
	}

	/**
	 * 指定のテーブルの指定のカラムで使うインデックスが存在するかを確認する。
	 *
	 * @param tablename テーブル名
	 * @param columnName カラム名
	 * @return インデックスが存在すれば true,そうでなければ false
	 * @throws SQLException データベースエラー発生時
	 */
	public static boolean indexExists(final String tablename, final String columnName) throws SQLException {
		// Wraps the single column in an array and matches against any index, unique or not.
		return indexExists(tablename, new String[] { columnName }, false);
	}

	/**
	 * 指定のテーブルに指定カラムをこの順で含むインデックスが存在するかを確認する。
	 *
	 * @param tablename テーブル名
	 * @param columnNames カラム名のリスト
	 * @return インデックスが存在すれば true,そうでなければ false
	 * @throws SQLException データベースエラー発生時
	 */
	public static boolean indexExists(final String tablename, final String[] columnNames) throws SQLException {
		return indexExists(tablename, columnNames, false);
	}

	/**
	 * 指定のテーブルの指定カラムのすべてを含むユニークインデックスが存在するかを確認する。
	 *
	 * @param tablename テーブル名
	 * @param columnNames カラム名のリスト
	 * @return ユニークインデックスが存在すれば true,そうでなければ false
	 * @throws SQLException データベースエラー発生時
	 */
	public static boolean uniqueIndexExists(final String tablename, final String... columnNames)
			throws SQLException {
		return indexExists(tablename, columnNames, true);
	}

	/**
	 * 指定のテーブルの指定カラムのインデックスが存在するかを確認する。
	 *
	 * @param tablename テーブル名
	 * @param columnNames カラム名のリスト
	 * @param unique ユニークインデックスのみを対象とするかどうか
	 * @return 該当するインデックスが存在すれば true,そうでなければ false
	 * @throws SQLException データベースエラー発生時
	 */
	private static boolean indexExists(final String tablename, String[] columnNames, final boolean unique)
			throws SQLException {
		// A null or empty column list never matches, so the caller treats it as "index missing".
		if (columnNames == null || columnNames.length == 0) {
			return false;
		}

		// Uppercases the caller's array in place, so the caller sees the changed entries
		// afterwards; a null element throws NullPointerException here.
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = columnNames[i].toUpperCase();
		}

		// Fixed-size view over the uppercased array; the comparisons below use List.equals, so
		// both column order and column count must match.
		final List<String> colNames = Arrays.asList(columnNames);
		// With unique true, getIndexInfo returns only unique indices; with false it returns all of
		// them, so a non-unique check is also satisfied by a unique index.
		try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
			final DatabaseMetaData meta = conn.getMetaData();

			// テーブル名とユニーク制約以外は指定する意味がない。
			// インデックス名、カラム名はネイティブクエリーで指定すると
			// 大文字小文字などデータベースの識別子の扱いの問題が出てくるので
			// ResultSetで比較する
			try (ResultSet indices = meta.getIndexInfo(
					null,
					getSchema(meta),
					getDatabaseIdentifier(meta, tablename),
					unique,
					true)) {
				// Holds the columns of the index being read, in row order; it stays null until the
				// first row arrives.
				List<String> current = null;
				while (indices.next()) {
					// 結果は同じインデックスはユニークになるように？順番に並んでいる
					// 比較するのはインデックスに含まれるカラムの名前とインデックスのカラムの順番のみなので
					// ユニーク制約などは条件に加えていない。

					// カラムの順番が1の場合は現在(current)のインデックス定義を検索しているので
					// インデックスに含まれるカラムが指定カラムの順番と同じかどうか見る
					final short ordinal = indices.getShort(8);
					if (ordinal == 1) {
						if (current != null && colNames.equals(current)) {
							return true;
						}

						// まだcurrentが作成されていないか同じ条件が含まれていないので
						// 新しく作成
						current = new ArrayList<>();
					}

					// 取得できるカラム名は引用符で囲まれているようなのでとる
					String idxColumnName = indices.getString(9);

					// カラム名が取れない場合はcurrentを作り直して次へ
					if (idxColumnName == null) {
						// Rows without a column name, such as table statistics rows, discard
						// whatever had been collected for the current index.
						current = new ArrayList<>();
						continue;
					}

					// Drops the first and the last character when the name starts with a double or
					// single quote: "\"name\"" becomes "name".
					if (idxColumnName.indexOf('"') == 0
							|| idxColumnName.indexOf('\'') == 0) {
						idxColumnName = idxColumnName.substring(1,
								idxColumnName.length() - 1);
					}

					// DatabaseMetaDataのメソッドは大文字小文字などの指定も
					// できるので、列名が大文字小文字の違いだけで同じデータベースオブジェクト
					// を指定する可能性もある。
					current.add(idxColumnName.toUpperCase());
				}

				// すべてのインデックスをチェックし終わったあとで残っているcurrentをチャック
				return current != null && colNames.equals(current);
			}
		}
	}

	/**
	 * 指定のテーブルが存在するかを確認し、指定のテーブルが存在しない場合は例外を発行する。
	 *
	 * @param tableName テーブル名
	 * @throws SQLException データベースエラー発生時
	 */
	public static void requireTable(final String tableName) throws SQLException {
		// Logs at fatal level and throws IllegalStateException, so startup code that calls this
		// stops on a missing table.
		if (!tableExists(tableName)) {
			String msg = "\n************* MISSING TABLE ***************\n"
					+ "The table " + tableName
					+ " could not be found in the database. Please check if "
					+ "the database schema has been properly installed."
					+ "\n*******************************************";

			log.fatal(msg);
			throw new IllegalStateException(msg);
		}
	}

	/**
	 * 指定のテーブルとそのインデックスが存在するかを確認し、
	 * テーブルが存在しない場合は作成し、テーブルのスキーマが一致するかどうかを確認する。
	 * また、インデックスが存在しない場合は作成する。
	 *
	 * @param table テーブルの設定
	 * @throws InterruptedException テーブルをロックしている間に中断された場合
	 * @throws SQLException データベースエラー発生時
	 */
	public static void requireTable(final TableDefinition table)
			throws SQLException, InterruptedException {

		// An existing table must pass the full column and primary key check before its indices are
		// ensured.
		if (tableExists(table.getName())) {
			checkTableSchema(table);
			requireIndices(table);

			log.debug("verified table " + table.getName());
			return;
		}

		// createTable checks existence again under its lock, so a table that appears in the
		// meantime is validated rather than created twice.
		createTable(table);
		requireIndices(table);
	}

	/**
	 * Runs exactly the same checks and throws the same exceptions; it only suppresses the fatal
	 * and trace logging.
	 */
	public static void checkTableSchemaWithoutLog(final TableDefinition table) throws SQLException {
		_checkTableSchema(table, false);
	}

	private static void checkTableSchema(final TableDefinition table) throws SQLException {
		_checkTableSchema(table, true);
	}

	/**
	 * 指定のテーブルがデータベースに存在するかを確認し、存在しない場合は例外を発行する。
	 * また、テーブルのスキーマを確認しカラムの定義に不一致がある場合は例外を発行する。
	 * 指定のテーブルとスキーマが一致しているかどうかを確認するためのチェック項目は
	 * 以下のとおりとする。
	 * *存在するカラムのすべてが定義に含まれている
	 * *主キーのカラムのすべてが定義に含まれている
	 *
	 * @param table テーブル定義
	 * @param withLog 不一致をログに出力するかどうか
	 * @throws SQLException データベースエラー発生時
	 */
	private static void _checkTableSchema(final TableDefinition table, final boolean withLog) throws SQLException {
		// Order of the checks: the table exists, each expected column sits at its position, the
		// column counts match, and then the primary key matches. The first failure throws, with
		// the CREATE statement for the current product in the message.
		try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
			final DatabaseMetaData meta = conn.getMetaData();
			final String product = meta.getDatabaseProductName();

			final String[] cols = getColumns(meta, table.getName());
			// A table whose metadata shows no columns is reported as missing.
			if ((cols == null) || (cols.length == 0)) {
				final String msg = "\n************* MISSING TABLE ***************\n"
						+ "The table " + table.getName()
						+ " could not be found in the database. Please check if "
						+ "the database schema has been properly installed.\n"
						+ table.getCreateTableStatement(product)
						+ "\n*******************************************";
				if (withLog) {
					log.fatal(msg);
				}
				throw new IllegalStateException(msg);
			}

			final TableDefinition.ColumnDefinition[] expected = table.getColumns();

			// 既存カラムが存在しなかったり順番が取れてこなかった場合、
			// テーブルの状態を表示するために例外のデータにテーブル定義をつける
			for (int i = 0; i < expected.length; i++) {
				// Compares by position and ignores case. Expected [ID,NAME,AGE] against actual
				// [ID,AGE,NAME] fails at i=1 with MissingColumnException naming NAME at position
				// 2; a table with fewer columns fails at the first position past its end.
				if (i >= cols.length || !expected[i].getName().equalsIgnoreCase(cols[i])) {
					final String msg = "\n************* INCOMPATIBLE TABLE ***************\n"
							+ "The table " + table.getName()
							+ " exists in the database with an incompatible schema.\n"
							+ " Expected to find the column " + expected[i].getName()
							+ " at position " + (i + 1)
							+ "\n Please check if the database schema has been properly installed.\n"
							+ table.getCreateTableStatement(product)
							+ "\n***********************************************";
					if (withLog) {
						log.fatal(msg);
					}
					throw new MissingColumnException(msg, expected[i].getName());
				}
			}

			// カラム数のチェック
			if (cols.length != expected.length) {
				final String msg = "\n************* INCOMPATIBLE TABLE ***************\n"
						+ "The table " + table.getName()
						+ " exists in the database with an incompatible schema.\n"
						+ " Expected to find " + expected.length
						+ " columns, but the table has " + cols.length
						+ "\n Please check if the database schema has been properly installed.\n"
						+ table.getCreateTableStatement(product)
						+ "\n***********************************************";
				if (withLog) {
					log.fatal(msg);
				}
				throw new IllegalStateException(msg);
			}

			// 主キーのチェック
			String[] primaryKey = getPrimaryKeys(meta, table.getName());
			// A definition without a primary key is treated as expecting an empty key.
			String[] exp = table.getPrimaryKey();
			if (exp == null) {
				exp = new String[0];
			}

			// When a PostgreSQL driver reports no key columns, a unique index over the expected
			// key columns is accepted in their place; indexExists uppercases the definition's
			// primary key array in place.
			if ((primaryKey.length == 0) && product.equalsIgnoreCase("postgresql")) {

				if (exp.length == 0) {
					return;
				}

				// Posrgresql ONLY
				// 主キーが取れない場合はユニークインデックスの有無で確認する
				if (indexExists(table.getName(), table.getPrimaryKey(), true)) {
					return;
				}
				final String msg = "\n************* INCOMPATIBLE TABLE ***************\n"
						+ "The table " + table.getName()
						+ " exists in the database with an incompatible schema.\n"
						+ " Expected to find the primary key " + StringUtils.join(exp, "/")
						+ " but could not find it.\n"
						+ " Please check if the database schema has been properly installed.\n"
						+ table.getCreateTableStatement(product)
						+ "\n***********************************************";
				if (withLog) {
					log.fatal(msg);
				}
				throw new IllegalStateException(msg);
			}

			// 主キーのカラム数をチェック
			if (exp.length != primaryKey.length) {
				final String msg = "\n************* INCOMPATIBLE TABLE ***************\n"
						+ "The table " + table.getName()
						+ " exists in the database with an incompatible schema.\n"
						+ " Expected to find the primary key " + StringUtils.join(exp, "/")
						+ " but found the primary key " + StringUtils.join(primaryKey, "/")
						+ "\n Please check if the database schema has been properly installed.\n"
						+ table.getCreateTableStatement(product)
						+ "\n***********************************************";
				if (withLog) {
					log.fatal(msg);
				}
				throw new IllegalStateException(msg);
			}

			// Slots follow primaryKey positions; each expected name marks the first reported key
			// column equal to it ignoring case. Since both lengths are equal, all slots end true
			// only if each reported column was matched: [A,B] against [B,A] passes, while [A,A]
			// against [A,B] leaves slot 1 false and throws.
			boolean[] found = new boolean[exp.length];

			// 期待する主キーがすべて含まれるかを大文字小文字を無視してチェック
			for (String element : exp) {
				for (int keyIndex = 0; keyIndex < primaryKey.length; keyIndex++) {
					if (element.equalsIgnoreCase(primaryKey[keyIndex])) {
						found[keyIndex] = true;
						break;
					}
				}
			}

			for (int k = 0; k < found.length; k++) {
				if (!found[k]) {
					final String msg = "\n************* INCOMPATIBLE TABLE ***************\n"
							+ "The table " + table.getName()
							+ " exists in the database with an incompatible schema.\n"
							+ " Expected to find the primary key " + StringUtils.join(exp, "/")
							+ " but found the primary key " + StringUtils.join(primaryKey, "/")
							+ "\n Please check if the database schema has been properly installed.\n"
							+ table.getCreateTableStatement(product)
							+ "\n***********************************************";
					if (withLog) {
						log.fatal(msg);
					}
					throw new IllegalStateException(msg);
				}
			}
			if (withLog && log.isTraceEnabled()) {
				log.trace("confirmed table: " + table.getCreateTableStatement(product));
			}
		}
	}

	/**
	 * 指定のテーブルを作成する。
	 *
	 * @param table 作成するテーブル
	 * @throws InterruptedException テーブルをロックしている間に中断された場合
	 * @throws SQLException データベースエラー発生時
	 */
	public static void createTable(final TableDefinition table) throws SQLException, InterruptedException {
		// The table named TBL_HBK_LOCK (any case) is created without a lock; every other table
		// takes the lock "CREATE_TABLE_" plus its name.
		if (table.getName().equalsIgnoreCase("TBL_HBK_LOCK")) {
			createTableNoLock(table);
		} else {
			final Lock lock = Application.getHibikiApplication().getLockManager().getLock("CREATE_TABLE_" + table.getName());
			try {
				lock.lock();
				createTableNoLock(table);
			} catch (SQLException e) {
				// The failure has already been logged in createTableNoLock; it is logged again
				// here and then rethrown.
				log.fatal("\n************ FAILED TO CREATE TABLE ************\n "
						+ table.getName()
						+ " could not be created in the database.\n"
						+ "****************************************", e);

				throw e;
			} catch (InterruptedException e) {
				log.fatal("\n************ FAILED TO LOCK ************\n "
						+ table.getName()
						+ " could not be created in the database.\n"
						+ "****************************************", e);

				throw e;
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Runs while the caller holds the table's lock (or, for the lock table, without one).
	 */
	private static void createTableNoLock(TableDefinition table) throws SQLException {
		try {
			// Checking again after taking the lock means a table created by another holder of the
			// same lock is only validated, not created a second time.
			if (tableExists(table.getName())) {
				checkTableSchema(table);

				return;
			}

			try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
				final QueryRunner q = new DatabaseSessionQueryRunner(db);

				// The DDL is produced for the product name of the session's own connection.
				String sql = table.getCreateTableStatement(db.getConnection().getMetaData().getDatabaseProductName());

				q.update(sql);

				log.info("created table " + table.getName());
				log.trace(sql);
			}
		} catch (SQLException e) {
			log.fatal("\n************ FAILED TO CREATE TABLE ************\n "
					+ table.getName()
					+ " could not be created in the database.\n"
					+ "****************************************", e);

			throw e;
		}
	}

	/**
	 * テーブルインデックスを生成。既にインデックス生成済みの場合は何もしない。
	 *
	 * @param table テーブル定義
	 * @param columnNames カラム名のリスト。"カラム名(長さ)"の形式で長さを指定できる
	 * @param idxName インデックス名
	 * @param uniqueIndex ユニークインデックスを作成するかどうか
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	private static void createIndex(TableDefinition table, String[] columnNames, String idxName, boolean uniqueIndex)
			throws SQLException, InterruptedException {
		// Splits entries written as "name(length)": "title(100)" yields the name "TITLE" and the
		// prefix length "100"; entries without a parenthesis keep a null length.
		String[] _columnNames = new String[columnNames.length];
		String[] _columnLengthes = new String[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].indexOf("(") != -1) {
				_columnNames[i] = columnNames[i].split("\\(")[0].toUpperCase();
				_columnLengthes[i] = columnNames[i].split("\\(")[1].split("\\)")[0];
			} else {
				_columnNames[i] = columnNames[i].toUpperCase();
			}
		}
		// One lock per table serializes index creation, so two callers cannot issue the same
		// CREATE INDEX at once.
		Lock lock = Application.getHibikiApplication().getLockManager().getLock("CREATE_INDEX_" + table.getName());

		try {
			try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {

				lock.lock();

				// Repeats the existence check now that the lock is held, using the parsed and
				// uppercased names and the same uniqueness flag.
				if (!indexExists(table.getName(), _columnNames, uniqueIndex)) {

					// Column types and sizes are read only on MySQL 5.5 or later, where the
					// prefix-length rule below applies.
					boolean isMysql55 = isMysql55(db);

					Map<String, String> typeMap = new HashMap<>();
					Map<String, Integer> lengthMap = new HashMap<>();
					if (isMysql55) {
						// カラム情報取得
						DatabaseMetaData meta = db.getConnection().getMetaData();
						try (ResultSet columns = getColumnResultSet(meta, table.getName())) {
							while (columns.next()) {
								// The maps are keyed by COLUMN_NAME as the metadata reports it,
								// but lookups use uppercased names, so a column reported in
								// another case finds no entry and gets no prefix length.
								typeMap.put(columns.getString("COLUMN_NAME"),
										columns.getString("TYPE_NAME"));
								lengthMap.put(columns.getString("COLUMN_NAME"),
										columns.getInt("COLUMN_SIZE"));
							}
						}
					}

					StringBuilder sqlbuf = new StringBuilder();
					sqlbuf.append(uniqueIndex ? "CREATE UNIQUE INDEX " : "CREATE INDEX ")
							.append(idxName).append(" ON ")
							.append(table.getName()).append("(");

					for (int i = 0; i < columnNames.length; i++) {
						// Looks up the definition by the uppercased name and writes the
						// definition's own spelling of the column into the SQL.
						TableDefinition.ColumnDefinition col = table.getColumn(_columnNames[i]);

						if (i > 0)
							sqlbuf.append(",");

						sqlbuf.append(col.getName());

						// An explicit length from the argument is used first; otherwise a VARCHAR
						// column longer than 255, such as VARCHAR(1000), is indexed as "COL(255)".
						if (isMysql55) {
							if (_columnLengthes[i] != null) {
								sqlbuf.append("(").append(_columnLengthes[i]).append(")");
							} else {
								// カラム種別がVARCHARで長さが255を超える場合、インデックス長を255に制限する
								if ("VARCHAR".equals(typeMap.get(_columnNames[i]))
										&& lengthMap.get(_columnNames[i]) > 255) {
									sqlbuf.append("(255)");
								}
							}
						}
					}

					sqlbuf.append(")");

					new DatabaseSessionQueryRunner(db).update(sqlbuf.toString());

					log.info(
							"created index "
									+ idxName
									+ " on table "
									+ table.getName()
									+ "(" + StringUtils.join(columnNames, ",") + ")");
				}
			}
		} catch (SQLException e) {
			// A failed non-unique index is only logged and the method returns normally; a failed
			// unique index rethrows the SQLException.
			log.fatal("\n************ FAILED TO CREATE INDEX ************\n "
					+ idxName + " on table " + table.getName()
					+ " could not be created in the database.\n"
					+ "****************************************", e);

			// exception is thrown only for uniqueIndex, otherwise its just not created
			if (uniqueIndex) {
				throw e;
			}
		} catch (InterruptedException e) {
			// Interruption while waiting for the lock is logged as a warning and rethrown; the
			// finally block still calls unlock.
			log.warn(String.format("Failed lock %s, createIndex() ignored", "CREATE_INDEX_" + table.getName()));

			throw e;
		} finally {
			lock.unlock();
		}
	}

	private static boolean isMysql55(DatabaseSession db) throws SQLException {

		// Whether the database is MySQL is decided from the application's product name, not from
		// this session's connection.
		if (!DatabaseSessionJDBC.isMysql(
				Application.getHibikiApplication().getDatabaseProductName())) {
			return false;
		}

		DatabaseMetaData meta = db.getConnection().getMetaData();
		int major = meta.getDatabaseMajorVersion();
		int minor = meta.getDatabaseMinorVersion();

		// Joins major and minor into a decimal: version 5.7 gives 5.7 and 8.0 gives 8.0, and both
		// pass the 5.5 threshold.
		return Double.parseDouble(major + "." + minor) >= 5.5;
	}

	/**
	 *
	 * Creates the index for the table on the given column if the index doesn't already exist
	 *
	 * @param table the table which column should be indexed
	 * @param columnName the name of the column to index. A column with this name must exist in the table.
	 * @param idxName the name of the index. This name must not exist.
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static void requireIndex(final TableDefinition table, final String columnName, final String idxName)
			throws SQLException, InterruptedException {
		// Any existing index whose only column is this one, unique or not, is enough to skip
		// creation.
		if (indexExists(table.getName(), columnName)) {
			return;
		}

		createIndex(table, new String[] { columnName }, idxName, false);

	}

	/**
	 * Creates an (optionally compound) index for the table on the given columns if the index doesn't already exist.
	 *
	 * @param table the table which column should be indexed
	 * @param columnNames the names of the columns for the index. Columns with these names must exist in the table.
	 * @param idxName the name of the index. This name must not exist.
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static void requireIndex(final TableDefinition table, final String[] columnNames, final String idxName)
			throws SQLException, InterruptedException {
		// Only an index with exactly these columns in exactly this order is enough to skip
		// creation.
		if (indexExists(table.getName(), columnNames)) {
			return;
		}

		createIndex(table, columnNames, idxName, false);
	}

	/**
	 * Creates a unique (optionally compound) index for the table on the given columns if the index doesn't already exist.
	 *
	 * @param table the table which column should be indexed
	 * @param idxName the name of the index. This name must not exist.
	 * @param columnNames the names of the columns for the index. Columns with these names must exist in the table.
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static void requireUniqueIndex(final TableDefinition table, final String idxName, final String... columnNames)
			throws SQLException, InterruptedException {

		// Only a unique index with exactly these columns in this order counts; note that the index
		// name comes before the columns in this signature.
		if (indexExists(table.getName(), columnNames, true)) {
			return;
		}

		createIndex(table, columnNames, idxName, true);
	}

	/**
	 * Creates the indices defined for the table if they don't already exist
	 *
	 * @param table the table which columns should be indexed
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	private static void requireIndices(TableDefinition table) throws SQLException, InterruptedException {
		// Ensures every index listed in the table definition.
		requireIndices(table, table.getIndices());
	}

	/**
	 *
	 * Provides a unique index name based on the table name
	 *
	 * @param tableName the name of the table
	 * @param idx a number to distinguish the index from others based on the same table
	 * @return the name of the index
	 */
	public static String getIndexName(String tableName, int idx) {
		// ("tbl_user", 2) gives "IDX_USER_2" because the "TBL_" prefix is dropped; ("orders", 1)
		// gives "IDX_ORDERS_1".
		String upperName = tableName.toUpperCase();
		if (upperName.startsWith("TBL_")) {
			return "IDX_" + upperName.substring(4) + "_" + String.valueOf(idx);
		} else {
			return "IDX_" + upperName + "_" + String.valueOf(idx);
		}
	}

	/**
	 * This creates a view in an Oracle db; other databases are not supported
	 *
	 * @param viewName
	 * @param viewDefinition
	 * @throws SQLException
	 * @throws InterruptedException
	 * @throws UnsupportedOperationException if the database is not Oracle
	 */
	public static void requireView(String viewName, String viewDefinition) throws SQLException, InterruptedException {
		// Any other product throws before the view code runs; the connection is closed in both
		// cases.
		try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
			if (!DatabaseSessionJDBC.isOracle(conn)) {
				throw new UnsupportedOperationException("requireView is only implemented for Oracle, not for " + DatabaseSessionJDBC.getProduct(conn));
			}

			OracleTableUtils.requireView(conn, viewName, viewDefinition);
		}
	}

	/**
	 * This retrieves the columns of the table sorted by the ordinal position
	 *
	 * @param tableName
	 * @return array of the column names ordered corresponding to their order in the table
	 * @throws SQLException
	 */
	public static String[] getTableColumns(String tableName) throws SQLException {

		// Names come back in the order of DatabaseMetaData.getColumns, which JDBC sorts by ordinal
		// position within one table.
		try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
			return getColumns(conn.getMetaData(), tableName);
		}
	}

	/**
	 * Returns the TABLE_TYPE of the first matching row, such as "TABLE" or "VIEW", or null when
	 * nothing matches.
	 */
	public static String getTableType(String tablename) throws SQLException {
		try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
			final DatabaseMetaData meta = conn.getMetaData();
			final String identifier = getDatabaseIdentifier(meta, tablename);
			try (ResultSet rs = meta.getTables(null, getSchema(meta), identifier, null)) {
				if (rs.next()) {
					return rs.getString("TABLE_TYPE");
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * 指定のテーブルにデータが存在するかを確認する
	 *
	 * @param tableName テーブル名
	 * @return データが存在する場合はtrue,存在しない場合はfalse
	 * @throws SQLException
	 */
	public static boolean dataExistsInTable(final String tableName) throws SQLException {

		// A missing table counts as holding no data instead of causing an SQL error.
		if (!TableUtils.tableExists(tableName)) {
			return false;
		}

		final List<Object> binds = new ArrayList<>();
		binds.add(tableName);

		final String sql;
		List<Long> count = null;
		try {
			try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
				try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
					// The extra connection serves only to detect the product, which picks ROWNUM
					// or LIMIT; the query itself runs on the session.
					if (DatabaseSessionJDBC.isOracle(conn)) {
						sql = "SELECT COUNT(*) FROM " + tableName + " WHERE ROWNUM = 1";
					} else {
						sql = "SELECT COUNT(*) FROM " + tableName + " LIMIT 1";
					}

					final ImprovedScalarListHandler<Long> rset = new ImprovedScalarListHandler<>(long.class);
					count = new DatabaseSessionQueryRunner(db).query(sql, rset);
				}
			}
		} catch (SQLException e) {
			throw e;
		}

		// True only when the first value returned is a positive count.
		if (null != count && count.get(0) != null && (count.get(0) > 0)) {
			return true;
		}
		return false;
	}

	/**
	 * テーブルを削除する
	 *
	 * @param tableNames 削除するテーブル
	 * @param purge true=PURGEオプション付きでオラクルのテーブルを削除する
	 * @throws SQLException
	 */
	public static void dropTables(List<String> tableNames, boolean purge) throws SQLException {
		// All drops run in one session transaction and are committed together at the end; names
		// whose table does not exist are skipped.
		try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
			try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
				db.beginTransaction();
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
				for (String tableName : tableNames) {
					if (TableUtils.tableExists(tableName)) {
						// PURGE is added only on Oracle and only when requested; elsewhere the
						// flag is ignored.
						if (purge && DatabaseSessionJDBC.isOracle(conn)) {
							q.update("DROP TABLE " + tableName + " PURGE");
						} else {
							q.update("DROP TABLE " + tableName);
						}
						log.info("drop table " + tableName);
					}
				}
				db.commit();
			}
		}

	}

	/**
	 * Collects the rows of one index: the uniqueness flag comes from the first row seen, and the
	 * TreeMap keyed by ordinal position returns the columns in index order whatever the row order.
	 */
	private static class IndexRaw {
		boolean unique;
		Map<Short, String> columns;

		public IndexRaw(boolean unique) {
			super();
			this.unique = unique;
			this.columns = Maps.newTreeMap();
		}

	}

	/**
	 * Groups the rows of all indices by INDEX_NAME and skips rows without a name, such as
	 * statistics rows. Because a HashMap is used, the returned list has no defined order, and
	 * column names are kept exactly as reported.
	 */
	public static List<TableDefinition.IndexDefinition> getActualIndices(String tableName) throws SQLException {
		try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
			final DatabaseMetaData meta = conn.getMetaData();
			try (ResultSet rs = meta.getIndexInfo(null, getSchema(meta), getDatabaseIdentifier(meta, tableName), false, true)) {
				Map<String, IndexRaw> map = Maps.newHashMap();
				while (rs.next()) {
					String indexName = rs.getString(IndexColumn.INDEX_NAME.intValue());
					short ordinalPosition = rs.getShort(IndexColumn.ORDINAL_POSITION.intValue());
					String columnName = rs.getString(IndexColumn.COLUMN_NAME.intValue());
					boolean nonUnique = rs.getBoolean(IndexColumn.NON_UNIQUE.intValue());
					if (null == indexName) {
						continue;
					}
					IndexRaw raw = map.get(indexName);
					if (null == raw) {
						raw = new IndexRaw(!nonUnique);
						map.put(indexName, raw);
					}
					raw.columns.put(ordinalPosition, columnName);
				}
				List<TableDefinition.IndexDefinition> indices = Lists.newArrayList();
				for (Map.Entry<String, IndexRaw> entry : map.entrySet()) {
					String indexName = entry.getKey();
					IndexRaw value = entry.getValue();
					String[] columnNames = value.columns.values().toArray(new String[value.columns.size()]);
					indices.add(new TableDefinition.IndexDefinition(indexName, columnNames, value.unique));
				}
				return indices;
			}
		}
	}

	/**
	 * Creates all indices from a list of index definitions, but only if they don't already exist
	 *
	 * @param table
	 * @param indices
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static void requireIndices(TableDefinition table, TableDefinition.IndexDefinition[] indices)
			throws SQLException, InterruptedException {
		// Dispatches on the definition's unique flag; the two callees take the index name and the
		// columns in different argument orders.
		for (TableDefinition.IndexDefinition index : indices) {
			if (index.unique) {
				requireUniqueIndex(table, index.getName(), index.getColumnNames());
			} else {
				requireIndex(table, index.getColumnNames(), index.getName());
			}
		}
	}

	/**
	 * Drops the primary key first, on Oracle together with its index, and then every listed index
	 * except one whose columns equal the key columns. On any product other than Oracle or MySQL,
	 * it throws SQLException as soon as there is a key or an index to drop.
	 */
	public static void dropIndex(String tableName, List<TableDefinition.IndexDefinition> indices) throws SQLException {
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			Connection conn = db.getConnection();
			final DatabaseMetaData meta = conn.getMetaData();
			String productName = meta.getDatabaseProductName();
			final String[] pKeys = getPrimaryKeys(meta, tableName);
			if (pKeys != null && pKeys.length > 0) {
				if (DatabaseSessionJDBC.isOracle(productName)) {
					q.update("alter table " + tableName + " drop primary key drop index");
				} else if (DatabaseSessionJDBC.isMysql(productName)) {
					q.update("alter table " + tableName + " drop primary key");
				} else {
					throw new SQLException("Unsupported Database " + productName);
				}
			}
			for (TableDefinition.IndexDefinition index : indices) {
				// The primary key's own index is skipped because dropping the key above has
				// already handled it.
				if (isSameIgnoreCaseAndOrder(pKeys, index.getColumnNames())) {
					continue;
				}
				if (DatabaseSessionJDBC.isOracle(productName)) {
					q.update("drop index " + index.getName());
				} else if (DatabaseSessionJDBC.isMysql(productName)) {
					q.update("drop index " + index.getName() + " on " + tableName);
				} else {
					throw new SQLException("Unsupported Database " + productName);
				}
			}
		}
	}

	/**
	 * True for the same array (both null included); otherwise both must have equal length and the
	 * same names ignoring case and order, so {"ID","Name"} equals {"name","id"}.
	 */
	private static boolean isSameIgnoreCaseAndOrder(String[] o1, String[] o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		if (o1.length != o2.length) {
			return false;
		}
		TreeSet<String> s1 = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
		for (String s : o1) {
			s1.add(s);
		}
		TreeSet<String> s2 = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
		for (String s : o2) {
			s2.add(s);
		}
		return s1.equals(s2);
	}

	public static List<ColumnInfo> getColumnDefinition(String tableName) throws SQLException {
		try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
			final DatabaseMetaData meta = conn.getMetaData();
			return getColumnDefinition(meta, tableName);
		}

	}

	/**
	 * Maps each metadata row to a ColumnInfo. nullable is true only for NULLABLE 1, so an unknown
	 * nullability counts as not nullable, and getInt returns 0 for a missing DECIMAL_DIGITS.
	 */
	private static List<ColumnInfo> getColumnDefinition(DatabaseMetaData meta, String tableName) throws SQLException {
		try (ResultSet rs = getColumnResultSet(meta, tableName)) {
			List<ColumnInfo> columns = Lists.newArrayList();
			while (rs.next()) {
				final String columnName = rs.getString("COLUMN_NAME");
				final String typeName = rs.getString("TYPE_NAME");
				final int columnSize = rs.getInt("COLUMN_SIZE");
				final int decimalDigits = rs.getInt("DECIMAL_DIGITS");
				final boolean nullable = (rs.getInt("NULLABLE") == 1);
				final String columnDef = rs.getString("COLUMN_DEF");
				final String remarks = rs.getString("REMARKS");

				final ColumnInfo column = new ColumnInfo(columnName, typeName, columnSize, decimalDigits, nullable, columnDef, remarks);

				columns.add(column);
			}
			return columns;
		}

	}

	/**
	 * Returns an open ResultSet; the caller must close it, as both callers here do with
	 * try-with-resources.
	 */
	public static ResultSet getColumnResultSet(DatabaseMetaData meta, String tableName) throws SQLException {
		return meta.getColumns(null, getSchema(meta), getDatabaseIdentifier(meta, tableName), null);
	}

	/**
	 * Returns null, which leaves lookups unfiltered by schema, when the database lacks schema
	 * support in table or index definitions or the support check itself fails.
	 */
	private static String getSchema(DatabaseMetaData meta) {
		try {
			if (!meta.supportsSchemasInTableDefinitions()
					|| !meta.supportsSchemasInIndexDefinitions()) {
				return null;
			}
		} catch (SQLException e) {
			return null;
		}

		String schema;
		try {
			// Throwable is caught so that drivers that fail on Connection.getSchema, including
			// with an Error, fall back to the rules below.
			schema = meta.getConnection().getSchema();
		} catch (Throwable e) {
			try {
				// Connection.getSchema()が使えない場合、Oracleではユーザー名をスキーマとする
				String productName = meta.getDatabaseProductName();

				if ("Oracle".equalsIgnoreCase(productName)) {
					schema = meta.getUserName();
				} else {
					// それ以外はスキーマを指定しない
					schema = null;
				}
			} catch (SQLException sqle) {
				schema = null;
			}
		}
		return schema;
	}

	/**
	 * Column 4 is COLUMN_NAME. JDBC sorts these rows by column name rather than key sequence,
	 * which is why callers compare key columns without regard to order.
	 */
	public static String[] getPrimaryKeys(DatabaseMetaData meta, String tableName) throws SQLException {
		try (ResultSet rs = meta.getPrimaryKeys(null, getSchema(meta), getDatabaseIdentifier(meta, tableName))) {
			ArrayList<String> result = Lists.newArrayList();
			while (rs.next()) {
				result.add(rs.getString(4));
			}
			return result.toArray(new String[result.size()]);
		}
	}

	/**
	 * Keeps only the column names, in the same order as getColumnDefinition.
	 */
	public static String[] getColumns(DatabaseMetaData meta, String tableName) throws SQLException {
		return FluentIterable.from(getColumnDefinition(meta, tableName)).transform(new Function<ColumnInfo, String>() {

			@Override
			public String apply(ColumnInfo input) {
				return input.columnName;
			}
		}).toArray(String.class);
	}

	public static int getNumberOfRecords(String tableName) throws SQLException {
		// Counts every row, and the handler's result is cast to Integer.
		return (Integer) new DatabaseSessionQueryRunner().query(
				"select count(*) from " + tableName,
				ImprovedScalarHandler.integerHandler);
	}

	public static int getNumberOfRecords(String tableName, String whereClause) throws SQLException {
		// The condition is inserted exactly as given after WHERE, so it must be a complete SQL
		// condition, for example "status = 1".
		String sql = String.format("select count(*) from %s where %s", tableName, whereClause);
		return (Integer) new DatabaseSessionQueryRunner().query(sql,
				ImprovedScalarHandler.integerHandler);

	}

	public static void dropPrimaryKeyAndIndices(String tableName) throws SQLException {
		// Reads the live indices first, because dropIndex needs their names and columns.
		List<TableDefinition.IndexDefinition> index = getActualIndices(tableName);
		dropIndex(tableName, index);
	}

	public static void renameTable(String origTableName, String newTableName) throws SQLException {
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// Uses the ALTER TABLE ... RENAME TO form on the session's connection.
			q.update(String.format("alter table %s rename to %s", origTableName, newTableName));
		}
	}

	/**
	 * Works on the caller's session and leaves opening, committing and closing it to the caller.
	 */
	public static void dropAllForeignKeys(DatabaseSession db, List<String> tableNames) throws SQLException {
		Connection conn = db.getConnection();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		for (String tableName : tableNames) {
			Set<String> fkeys = getForeignKeys(conn, tableName);

			for (String fkey : fkeys) {
				// Null and empty names are skipped; StringUtils.isEmpty treats both as empty.
				if (StringUtils.isEmpty(fkey)) {
					continue;
				}
				String sql;
				// Oracle removes a foreign key as a constraint; every other product gets the DROP
				// FOREIGN KEY form.
				if (DatabaseSessionJDBC.isOracle(conn)) {
					sql = String.format("alter table %s drop constraint %s", tableName, fkey);
				} else {
					sql = String.format("alter table %s drop foreign key %s", tableName, fkey);
				}
				q.update(sql);
			}
		}
	}

	private static Set<String> getForeignKeys(final Connection conn, String tableName) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		// getImportedKeys returns one row per column of each foreign key, so the set reduces a
		// multi-column key to a single name.
		try (ResultSet rs = meta.getImportedKeys(null, getSchema(meta), getDatabaseIdentifier(meta, tableName))) {
			Set<String> fkeys = Sets.newHashSet();
			while (rs.next()) {
				fkeys.add(rs.getString("FK_NAME"));
			}
			return fkeys;
		}
	}

}
