package moc.MOCDBLib;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Replacement for the MOCDBLib plugin, which is not to be had: it hands each plugin that asks a connection to
 * the MariaDB database that the settings below name (system properties, with defaults for stubs/mariadb.sh).
 */
public class MOCDBLib extends JavaPlugin {

	public MySQLLib getMineCraftDB(String name, Logger log) {
		try {
			return new MySQLLib(name, log,
					System.getProperty("mocdblib.url", "jdbc:mariadb://localhost:3306/minecraft"),
					System.getProperty("mocdblib.user", "minecraft"),
					System.getProperty("mocdblib.password", "minecraft"));
		} catch (SQLException e) {
			log.severe("[MOCDBLib] " + name + ": could not connect: " + e.getMessage());
			return null;
		}
	}
}
