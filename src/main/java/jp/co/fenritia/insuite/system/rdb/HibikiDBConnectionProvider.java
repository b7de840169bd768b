/*
 * Supplies JDBC connections by asking the given HibikiApplication for one on each call.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.fenritia.insuite.system.HibikiApplication;

public class HibikiDBConnectionProvider implements DBConnectionProvider {

	private final HibikiApplication provider;

	public HibikiDBConnectionProvider(HibikiApplication provider) {
		this.provider = provider;
	}

	public Connection getDBConnection() throws SQLException {
		return provider.getDBConnection();
	}

}
