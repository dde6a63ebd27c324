/*
 * Opens a new SQLite JDBC connection on every call; nothing is pooled here, so the caller owns and
 * closes it.
 */
package DAO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionFactory {

	// Base SQLite antiga do cadastro: <local>\baseNFe<documento>.db
	public Connection getConnection(String local, String documento) throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + local + "\\baseNFe" + documento + ".db");
	}
}
