package moc.MOCDBLib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Replacement for MOCDBLib's database connection, doing its work over JDBC. The query calls log an
 * SQLException and return null (or -1 for a count), as their callers expect.
 */
public abstract class DBConnector {

	public enum DBType { MySQL, SQLite };

	protected String name;
	protected Logger log;
	protected Properties properties = new Properties();
	protected Connection connection;

	protected DBConnector(String _name, Logger _log, String url, String user, String password) throws SQLException {
		name = _name;
		log = _log;
		properties.setProperty("url", url);
		properties.setProperty("user", user);
		properties.setProperty("password", password);
		connection = DriverManager.getConnection(url, user, password);
	}

	public abstract DBType getDBType();

	/** a setting of this connection: url, user or password */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	protected void ELOG(String sql, SQLException e) {
		log.severe("[MOCDBLib] " + name + ": " + e.getMessage() + " in '" + sql + "'");
	}

	public String createTableIfNotExistsString(String table, String[][] columns, String keys) {
		String sql = "CREATE TABLE IF NOT EXISTS `" + table + "` (";
		for( String[] column : columns ) {
			sql += "`" + column[0] + "` " + column[1] + ", ";
		}
		return sql + "PRIMARY KEY (" + keys + "))";
	}

	public int updateSafeQuery(String sql) {
		try( Statement st = connection.createStatement() ) {
			return st.executeUpdate(sql);
		} catch (SQLException e) {
			ELOG(sql, e);
			return -1;
		}
	}

	public ResultSet sqlSafeQuery(String sql) {
		try {
			return connection.createStatement().executeQuery(sql);
		} catch (SQLException e) {
			ELOG(sql, e);
			return null;
		}
	}

	public PreparedStatement prepareStatement(String sql) {
		return prepareStatement(sql, Statement.NO_GENERATED_KEYS);
	}

	/** a statement whose generated keys can be read back after it runs */
	public PreparedStatement prepareStatementAndKeys(String sql) {
		return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	protected PreparedStatement prepareStatement(String sql, int keys) {
		try {
			return connection.prepareStatement(sql, keys);
		} catch (SQLException e) {
			ELOG(sql, e);
			return null;
		}
	}

	public ResultSet sqlQuery(PreparedStatement ps) {
		try {
			return ps.executeQuery();
		} catch (SQLException e) {
			ELOG(ps.toString(), e);
			return null;
		}
	}

	/** runs an INSERT, REPLACE, UPDATE or DELETE and gives the rows it affected */
	public int insertQuery(PreparedStatement ps) {
		try {
			return ps.executeUpdate();
		} catch (SQLException e) {
			ELOG(ps.toString(), e);
			return -1;
		}
	}

	public void closeConnection() {
		try {
			connection.close();
		} catch (SQLException e) {
			ELOG("close", e);
		}
	}
}
