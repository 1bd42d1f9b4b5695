/*
 * Runs whole enable and disable cycles of the plugin and checks the log, config.yml and the
 * database. Each test gets a fresh plugin list, but config.yml and the MariaDB tables outlive a
 * test, so tests that depend on them set them up first.
 */
package moc.Registry;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Enabling and disabling the plugin on the stand-in server, each test with a server of its own. */
class LifecycleTest {

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty plugin list and
	 * log.
	 */
	TestServer server = new TestServer();

	@Test
	void enableWritesConfigAndCreatesTables() throws Exception {
		File config = new File("plugins/MOCRegistry/config.yml");
		config.delete();
		server.enableMOCDBLib("8");
		MOCRegistry plugin = (MOCRegistry)server.enablePlugin();
		// Replaces reg_vals with a table lacking rkey and expires, so the second enable has to add
		// both columns.
		plugin.dbconnector.updateSafeQuery("DROP TABLE reg_vals");
		plugin.dbconnector.updateSafeQuery("CREATE TABLE reg_vals (player_id integer, world_id integer, namespace varchar(16), val integer)");
		server.getPluginManager().disablePlugins();

		server.enableMOCDBLib("8");
		plugin = (MOCRegistry)server.enablePlugin();
		// config.yml was deleted above, so this is the default the plugin wrote on enabling.
		assertEquals("debug: false", Files.readString(config.toPath()).trim());
		assertTrue(server.log.contains("[MOCRegistry] column 'expires' in table 'reg_vals' does not exists, so creating."));
		assertTrue(server.log.contains("[MOCRegistry] has been enabled! v1.0"));
		assertTrue(server.log.contains("[MOCRegistry] column 'rkey' in table 'reg_vals' does not exists, so creating."));
		// sqlSafeQuery gives null on an SQL error, so a result shows that the view and these
		// columns exist.
		assertNotNull(plugin.dbconnector.sqlSafeQuery("SELECT player_id, user_login, worldname, rkey, expires FROM reg_vals_v"));
		plugin.dbconnector.updateSafeQuery("DROP TABLE reg_vals"); // the next enable creates it with its key
		server.getPluginManager().disablePlugins();
	}

	@Test
	void disableClosesTheConnection() throws Exception {
		server.enableMOCDBLib("8");
		MOCRegistry plugin = (MOCRegistry)server.enablePlugin();
		server.getPluginManager().disablePlugins();
		assertTrue(server.log.contains("[MOCRegistry] is now disabled!"));
		// The query fails on the closed connection, is logged and gives null.
		assertNull(plugin.dbconnector.sqlSafeQuery("SELECT 1"));
	}

	@Test
	void missingOrOldMOCDBLibLeavesThePluginDisabled() throws Exception {
		for( String version : new String[] { null, "7", "eight" } ) {
			// The server is shared by the loop's rounds, so earlier messages are dropped before
			// each check.
			server.log.clear();
			if( version != null ) {
				server.enableMOCDBLib(version);
			}
			MOCRegistry plugin = (MOCRegistry)server.enablePlugin();
			assertTrue(server.log.contains(version == null
					? "[MOCRegistry] Failed to find MOCDBLib.jar in plugins. We need this so go to bukkit and download it."
					: "[MOCRegistry] Requires MOCDBLib.jar of at least version 8. Download the new one."), version);
			assertTrue(server.log.contains("[MOCRegistry] is not enabled!"));
			assertNull(plugin.dbconnector);
			// disablePlugins also empties the plugin list, so the next round starts without this
			// round's MOCDBLib.
			server.getPluginManager().disablePlugins();
		}
	}

	@Test
	void debugConfigLogsTheDebugLines() throws Exception {
		new File("plugins/MOCRegistry").mkdirs();
		// Written before enabling, so debug: true is in place when the plugin reads its config.
		Files.writeString(new File("plugins/MOCRegistry/config.yml").toPath(), "debug: true\n");
		server.enableMOCDBLib("8");
		server.enablePlugin();
		server.command("alice", "mocr");
		assertTrue(server.log.contains("[MOCRegistry] command mocr 0 []"));
		server.getPluginManager().disablePlugins();
	}
}
