package com.lorvitec.common.remote;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a SQLite database file through the sqlite-jdbc driver.
 */
public class SQLiteHelper {

	private final String path;
	private final boolean autoCommit;
	private Connection connection;

	public SQLiteHelper(String path, boolean autoCommit) {
		this.path = path;
		this.autoCommit = autoCommit;
	}

	public Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection("jdbc:sqlite:" + path);
			connection.setAutoCommit(autoCommit);
		}
		return connection;
	}

	/**
	 * Closes the connection; a failure to close is ignored, the connection being dropped anyway.
	 */
	public void closeConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// already closed or broken
			}
			connection = null;
		}
	}
}
