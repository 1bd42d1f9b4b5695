package moc.MOCDBLib;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Replacement for MOCDBLib's MySQL connection, on MariaDB: the column checks that only it offers.
 */
public class MySQLLib extends DBConnector {

	public MySQLLib(String _name, Logger _log, String url, String user, String password) throws SQLException {
		super(_name, _log, url, user, password);
	}

	public DBType getDBType() {
		return DBType.MySQL;
	}

	public boolean checkForColumnInTable(String column, String table) {
		PreparedStatement ps = prepareStatement("SELECT 1 FROM information_schema.COLUMNS"
				+ " WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND COLUMN_NAME=?");
		try {
			ps.setString(1, table);
			ps.setString(2, column);
			ResultSet rs = sqlQuery(ps);
			return rs != null && rs.next();
		} catch (SQLException e) {
			ELOG(ps.toString(), e);
			return false;
		}
	}

	public void createColumnInTable(String column, String definition, String table) {
		updateSafeQuery("ALTER TABLE `" + table + "` ADD COLUMN `" + column + "` " + definition);
	}
}
