/*
 * Declares one source of JDBC connections whose opening may throw SQLException.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DBConnectionProvider
 *
 */
public interface DBConnectionProvider {
    Connection getDBConnection() throws SQLException;
}
