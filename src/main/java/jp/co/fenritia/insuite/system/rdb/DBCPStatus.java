/*
 * Serializable snapshot of a connection pool: its name, JDBC URL, maximum size, idle and active
 * counts, and a list of entries for connections currently lent out. Each entry records when the
 * connection was borrowed, the borrower's stack trace and account, the request URI and the last
 * SQL, and entries sort by borrow time. The class only holds values; whoever fills it uses the
 * setters and adds entries to the list returned by getBorrowedConnections.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * 
 * DBCP 接続プールのステータス情報格納するオブジェクトです
 *
 */
public class DBCPStatus implements Serializable {

	private static final long serialVersionUID = -6607400679804668671L;

	private String dbcpName = null;
	/** 接続先JDBC URL */
	private String jdbcUrl = null;
	/** プール内最大接続数 */
	private int maxConnections = 0;
	/** 現在アイドル状態（プールされている）の接続の数 */
	private int numPooledConnections = 0;
	/** 現在アクティブ状態（プールされていない）の接続の数 */
	private int numActiveConnections = 0;
	/** 貸出中の個々の接続情報*/
	private List<Connection> borrowedConnections = new ArrayList<Connection>();

	public String getDbcpName() {
		return dbcpName;
	}

	public void setDbcpName(String dbcpName) {
		this.dbcpName = dbcpName;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String connUrl) {
		this.jdbcUrl = connUrl;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getNumActiveConnections() {
		return numActiveConnections;
	}

	public void setNumActiveConnections(int connections) {
		this.numActiveConnections = connections;
	}

	public int getNumPooledConnections() {
		return numPooledConnections;
	}

	public void setNumPooledConnections(int numPooledConnections) {
		this.numPooledConnections = numPooledConnections;
	}

	/**
	 * Returns the field itself rather than a copy, so entries are added to this list directly;
	 * there is no setter for it.
	 */
	public List<Connection> getBorrowedConnections() {
		return borrowedConnections;
	}

	/**
	 * 
	 * 貸出中の個々の接続情報を表現します
	 *
	 */
	public static class Connection implements Serializable, Comparable<Connection> {
		private static final long serialVersionUID = 1835870502860125264L;

		/** 取得日時 */
		private Date borrowDate = null;
		/** スタックトレース */
		private StackTraceElement[] stackTrace = null;
		/** この接続をリクエストしたアカウント */
		private Account requestAccount = null;
		/** リクエストされたURI */
		private String requestedURI = null;
		/** 最後に実行したSQL */
		private String lastSQL = null;

		public Date getBorrowDate() {
			return borrowDate;
		}

		public void setBorrowDate(Date borrowDate) {
			this.borrowDate = borrowDate;
		}

		public Account getRequestAccount() {
			return requestAccount;
		}

		public void setRequestAccount(Account requestAccount) {
			this.requestAccount = requestAccount;
		}

		public String getRequestedURI() {
			return requestedURI;
		}

		public void setRequestedURI(String requestedURI) {
			this.requestedURI = requestedURI;
		}

		public StackTraceElement[] getStackTrace() {
			return stackTrace;
		}

		public void setStackTrace(StackTraceElement[] stackTrace) {
			this.stackTrace = stackTrace;
		}

		/**
		 * Orders by borrowDate ascending, so sorting puts the longest-held connection first; both
		 * entries need a borrowDate, since a null one makes the comparison throw
		 * NullPointerException.
		 */
		@Override
		public int compareTo(Connection cmp) {
			return this.borrowDate.compareTo(cmp.borrowDate);
		}

		public String getLastSQL() {
			return lastSQL;
		}

		public void setLastSQL(String lastSQL) {
			this.lastSQL = lastSQL;
		}
	}
}
