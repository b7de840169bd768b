package jp.co.fenritia.insuite.system.rdb;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

public interface DatabaseSession extends Closeable{

    /**
     * Closes this stream and releases any system resources associated with
     * it. If the stream is already closed then invoking this method has no
     * effect.
     */
    public void close() throws DAOException;

    /**
     * With 50 retries at 500 ms each, a retry loop sleeps up to 25000 ms in total.
     */
    public static final int SERIALIZE_FAIL_RETRY_LIMIT = 50;
    public static final long RETRY_SLEEP_MILLSECOND = 500;
    /**
     * begin transaction
     * ・connection.setAutoCommit(false)
     * ・inTransaction = true;
     * ・begin date/time log
     */
    public void beginTransaction() throws DAOException;
    public boolean getAutoCommit();
    public void commit() throws DAOException;
    public void rollback() throws DAOException;
    public Connection getConnection() throws DAOException;
    public boolean isSerializeError(SQLException e);
    /**
     * データベースのデータ型に対応した文字列を返す。
     * 例)noteTypeがboolean、DBTypeがPostgresの場合、booleanを文字列に変換して返す
     * @param noteType データ型
     * @return 無変換の場合は同値。変換の場合は変換後の文字列を返す
     */
    public String getTypeString(String noteType) throws DAOException;

    public DBConnectionPoolConfig getPoolConfig();

    /**
     * Actions to run after a successful commit. Only available while a transaction is open.
     */
    Collection<Runnable> getOnCommitActions();
    /**
     * Null when no transaction has been begun or after it ended.
     */
    Date getBeginTransactionDate();
}
