/*
 * Wraps a pooled JDBC connection to record where and for whom it was borrowed, then forwards each
 * Connection call to the wrapped connection. The constructor captures the current call stack, the
 * time, the request account and the request URI, then registers the wrapper with the owning
 * DBConnectionPool. close() unregisters it after closing the delegate. Each statement-preparing
 * overload also stores its SQL text in lastSQL, so dumpStackTrace can report what a still-borrowed
 * connection last prepared. Only the prepareStatement and prepareCall overloads change that state;
 * every other call passes straight through.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.logging.Log;

/**
 * A connection handed out by DBConnectionPool when useTraceableConnection is set. It remembers
 * who borrowed it (stack, time, request account and URI) and the last SQL prepared on it, and
 * stays in the pool's borrowed list from creation until close. Everything else is delegated.
 */
public class TraceableConnection implements Connection {

	/**
	 * The wrapped connection; every JDBC call other than the bookkeeping in this class is
	 * forwarded to it unchanged.
	 */
	private final Connection delegate;
	private final DBConnectionPool pool;
	/**
	 * Captured once at construction and never refreshed, so it shows the borrower's stack rather
	 * than the stack of any later call.
	 */
	private final StackTraceElement[] stackTrace;
	private final Date generatedDate;
	private final Account requestAccount;
	private final String requestedURI;
	/**
	 * Volatile because the borrowing thread writes it while another thread, such as one dumping
	 * borrowed connections, may read it. The other fields are final and are set once.
	 */
	private volatile String lastSQL;

	public TraceableConnection(Connection delegate, DBConnectionPool pool) {
		this.delegate = delegate;
		this.pool = pool;
		// The first frame is this constructor itself; the frames below it lead back to the code
		// that borrowed the connection.
		this.stackTrace = new Throwable().getStackTrace();
		this.generatedDate = new Date();
		this.requestAccount = SessionValidator.getRequestAccount();
		HttpServletRequest request = SessionValidator.getRequestContext();
		// Without a request context there is no URI, so null is kept and dumpStackTrace prints a
		// dash in its place.
		this.requestedURI = (request != null) ? request.getRequestURI() : null;
		// Registration comes last, so every field above is already assigned when the pool can
		// reach this object. Each wrapper is added here once and removed again in close().
		pool.addBorrowedConnectionList(this);
	}

	/**
	 * The driver's own connection under the pool wrappers.
	 */
	public Connection getInnermostDelegate() {
		// Pool layers may nest DelegatingConnection wrappers, and dbcp's getInnermostDelegate
		// strips all of them. Any other connection is returned as it is.
		if (delegate instanceof DelegatingConnection) {
			return ((DelegatingConnection) delegate).getInnermostDelegate();
		}
		return delegate;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public Date getGeneratedDate() {
		return generatedDate;
	}

	public Account getRequestAccount() {
		return requestAccount;
	}

	public String getRequestedURI() {
		return requestedURI;
	}

	public String getLastSQL() {
		return lastSQL;
	}

	/**
	 * Logs the borrowing time, account, URI, last SQL and the stack of the borrower at INFO.
	 */
	public void dumpStackTrace(Log log) {
		// Writes one INFO line for the borrower data, one for the last SQL, then one line per
		// stack frame. Absent values print as a dash, and an account prints as its id followed by
		// its login id in parentheses.
		log.info("  borrowed at: " + generatedDate
				+ ", account: " + (requestAccount != null ? requestAccount.getId() + " (" + requestAccount.getLoginId() + ")" : "-")
				+ ", URI: " + (requestedURI != null ? requestedURI : "-"));
		log.info("  last SQL: " + (lastSQL != null ? lastSQL : "-"));
		for (StackTraceElement element : stackTrace) {
			log.info("    at " + element);
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			// Closing the delegate may throw, yet the finally block still removes this wrapper
			// from the borrowed list, so a failed close never leaves it listed as borrowed. The
			// exception still reaches the caller.
			delegate.close();
		} finally {
			pool.removeFromBorrowedConnectionList(this);
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		// A plain Statement receives its SQL only when it is executed, which this wrapper does not
		// intercept, so lastSQL is left unchanged here.
		return delegate.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Recorded before delegating, so SQL that fails to prepare is still reported as the last
		// SQL.
		lastSQL = sql;
		return delegate.prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		lastSQL = sql;
		return delegate.prepareCall(sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return delegate.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		delegate.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return delegate.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		delegate.commit();
	}

	@Override
	public void rollback() throws SQLException {
		delegate.rollback();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return delegate.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return delegate.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		delegate.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return delegate.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		delegate.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return delegate.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		delegate.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return delegate.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return delegate.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		delegate.clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return delegate.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		lastSQL = sql;
		return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		lastSQL = sql;
		return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return delegate.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		delegate.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		delegate.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return delegate.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return delegate.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return delegate.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		delegate.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		delegate.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		lastSQL = sql;
		return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		lastSQL = sql;
		return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		lastSQL = sql;
		return delegate.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		lastSQL = sql;
		return delegate.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		lastSQL = sql;
		return delegate.prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException {
		return delegate.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return delegate.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return delegate.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return delegate.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return delegate.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		delegate.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		delegate.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return delegate.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return delegate.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return delegate.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return delegate.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		delegate.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return delegate.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		delegate.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		delegate.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return delegate.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// A request for a type this wrapper itself is, such as Connection or TraceableConnection,
		// returns the wrapper. Only other types are unwrapped from the delegate, so
		// unwrap(Connection.class) never reaches the driver's connection.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return delegate.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Kept consistent with unwrap: true for any type this wrapper is an instance of, otherwise
		// whatever the delegate answers.
		return iface.isInstance(this) || delegate.isWrapperFor(iface);
	}

}
