/*
 * A server plugin that keeps integer values keyed by player id, world id, namespace and key in a
 * database reached through the MOCDBLib plugin, and serves them through the "mocr" command.
 * onEnable must run first: it checks the library version, loads config, creates the tables and a
 * joined view, and sets log and RegistryValue.db. Every later step relies on those two fields,
 * including the static id lookups and the RegistryValue objects built by onCommand. The id lookups
 * cache prepared statements in static fields, so one statement object is reused across calls.
 */
package moc.Registry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Logger;

import moc.MOCDBLib.DBConnector;
import moc.MOCDBLib.MOCDBLib;
import moc.MOCDBLib.MySQLLib;
import moc.Registry.Interpreter.RLInterpreter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MOCRegistry extends JavaPlugin {

	/**
	 * Stays null until onEnable runs, and LOG, WLOG, ELOG and DLOG dereference it, so logging
	 * before enable throws NullPointerException.
	 */
	public static Logger log = null; // need this for any static method logging
	protected static MOCRegistry pt; // the running instance of the plugin
	/**
	 * Cleared by any failed startup step; while false, onCommand answers every command with an
	 * error and does nothing else.
	 */
	boolean isvalid = true;

	public DBConnector dbconnector;

	// minimum MOCDBLib version needed
	protected int mocdblibreqver = 8; // 8 is the minimum
	/**
	 * Holds the MOCDBLib plugin instance, which supplies the database connection for this plugin's
	 * name.
	 */
	protected MOCDBLib dbplugin;

	/**
	 * Column type fragments that are paired with column names in the *_COLS arrays below to build
	 * CREATE TABLE and add-column statements.
	 */
	protected static String DB_INIT_INTEGER = "integer DEFAULT 0";
	protected static String DB_INIT_LONG = "bigint DEFAULT 0";
	protected static String DB_INIT_VARCHAR_16 = "varchar(16) NOT NULL";
	protected static String DB_INIT_VARCHAR_50 = "varchar(50) NOT NULL";
	protected static String DB_INIT_TIME = "TIMESTAMP NULL default NULL";
	protected static String DB_INIT_KEY = "int(10) NOT NULL AUTO_INCREMENT";
	protected static String DB_INIT_DOUBLE = "double DEFAULT 0.0";
	protected static String DB_INIT_BOOL = "int(1) default 0";

	public static String TBL_VALS_N = "reg_vals";
	/**
	 * The constant order must match the row order of TBL_VALS_COLS, because the MySQL column check
	 * in onEnable uses one index i into both.
	 */
	public enum TBL_VALS_ { player_id,world_id,namespace,rkey, val,expires };
	/**
	 * Key column list handed to createTableIfNotExistsString with the table name and columns.
	 */
	public static String TBL_VALS_KEYS = "player_id,world_id,rkey,namespace";
	public static String[][] TBL_VALS_COLS = {
		{ TBL_VALS_.player_id.toString(),DB_INIT_INTEGER },
		{ TBL_VALS_.world_id.toString(),DB_INIT_INTEGER },
		{ TBL_VALS_.namespace.toString(),DB_INIT_VARCHAR_16 },
		{ TBL_VALS_.rkey.toString(),DB_INIT_VARCHAR_16 },
		{ TBL_VALS_.val.toString(), DB_INIT_INTEGER },
		{ TBL_VALS_.expires.toString(), DB_INIT_LONG }
	};
	/**
	 * Matches the varchar(16) width given to the namespace and rkey columns.
	 */
	public static int keysize = 16; // size of the value

	public static String TBL_WORLDS_N = "reg_worlds";
	public enum TBL_WORLDS_ { id,name };
	public static String TBL_WORLDS_KEYS = "id";
	/**
	 * id is auto-increment, so getWorldId can insert only a name and read the new id back as a
	 * generated key.
	 */
	public static String[][] TBL_WORLDS_COLS = {
		{ TBL_WORLDS_.id.toString(),DB_INIT_KEY },
		{ TBL_WORLDS_.name.toString(),DB_INIT_VARCHAR_50 }
	};

	/** a separate view is easier to read */
	public static String TBL_VALS_V_N = TBL_VALS_N+"_v";

	// plugin functions
	public void onEnable() {

		// get the plugin manager
		PluginManager pm = this.getServer().getPluginManager();

		// get the mocdblib
		// make sure we have a database
		dbplugin = (MOCDBLib)pm.getPlugin("MOCDBLib");


		pt = this;
		log = Logger.getLogger("Minecraft");

		// check for dbplugin
		if( dbplugin == null ) {
			// Missing library: later steps are skipped because isvalid becomes false.
			ELOG("Failed to find MOCDBLib.jar in plugins. We need this so go to bukkit and download it.");
			ELOG("See http://dev.bukkit.org/server-mods/mocdblib/");
			isvalid = false;
		} else {
			PluginDescriptionFile pdf = dbplugin.getDescription();
			// check for old versions
			try {
				// The version string must parse as a whole integer; a value such as "8.1" throws
				// NumberFormatException and is handled the same as a version below 8.
				if( Integer.valueOf(pdf.getVersion()) < mocdblibreqver ) {
					ELOG("Requires MOCDBLib.jar of at least version "+mocdblibreqver+". Download the new one.");
					ELOG("See http://dev.bukkit.org/server-mods/mocdblib/");
					isvalid = false;
				}
			} catch (NumberFormatException e) {
				ELOG("Requires MOCDBLib.jar of at least version "+mocdblibreqver+". Download the new one.");
				ELOG("See http://dev.bukkit.org/server-mods/mocdblib/");
				isvalid = false;
			}

		} 

		// load my config.yml file
		if( isvalid ) {
		
			// The bundled default config is copied out only when no config.yml exists yet, so an
			// edited file is kept.
			final File f = new File(this.getDataFolder(),
						"config.yml");
			if( !f.exists() ) {
				LOG("Creating default config file.");
				saveDefaultConfig();
			}
			getConfig();
			// The "debug" setting decides whether DLOG writes anything.
			indebugmode = getConfig().getBoolean("debug");
			saveDefaultConfig();

			// create a database
			dbconnector = dbplugin.getMineCraftDB(this.getName(), log);
	
			// create our own database
			if( dbconnector != null ) {
	
				// get and or update the last version of the table added
				dbconnector.getProperty("tableid");
	
				// creates the db if it does not exist
				dbconnector.updateSafeQuery(dbconnector.
							    createTableIfNotExistsString(TBL_VALS_N, TBL_VALS_COLS, TBL_VALS_KEYS));
				// Both tables are created only if absent, so existing data survives a restart; the
				// users table and the view follow because the view joins all three.
				dbconnector.updateSafeQuery(dbconnector.
							    createTableIfNotExistsString(TBL_WORLDS_N, TBL_WORLDS_COLS, TBL_WORLDS_KEYS));
				// make sure the users table exists
				dbconnector.updateSafeQuery("CREATE TABLE IF NOT EXISTS `wp_users` (`id` bigint(20) unsigned NOT NULL AUTO_INCREMENT,`user_login` varchar(60) DEFAULT '',`user_pass` varchar(145) DEFAULT NULL,`user_nicename` varchar(50) DEFAULT '',`user_email` varchar(100) DEFAULT '',`user_url` varchar(100) DEFAULT '',`user_registered` datetime NOT NULL DEFAULT '0000-00-00 00:00:00',`user_activation_key` varchar(60) DEFAULT '',`user_status` int(11) NOT NULL DEFAULT '0',`last_login` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,`display_name` varchar(250) DEFAULT '',`profile_img_src_big` text,`profile_img_src` text,`profile_img_src_small` text,`profile_path` text,`pass_reset` tinyint(4) NOT NULL DEFAULT '0',PRIMARY KEY (`id`),KEY `user_login_key` (`user_login`),KEY `user_nicename` (`user_nicename`))"                                          );


				// one more though, we want to create a view here to make
				// the queries easier for others
				dbconnector.updateSafeQuery("CREATE OR REPLACE "+
							    "ALGORITHM=UNDEFINED "+
							    "DEFINER=`root`@`localhost` SQL SECURITY DEFINER "+
							    "VIEW `"+TBL_VALS_V_N+"` AS "+
							    " SELECT `r`.`player_id`, `r`.`world_id`, `p`.`user_login`, `w`.`name` as `worldname`, namespace, rkey, val, expires "+
							    " FROM (`reg_vals` `r` left join `wp_users` `p` on(`r`.`player_id` = `p`.`id`)) "+
							    " LEFT JOIN `reg_worlds` `w` on((`r`.`world_id` = `w`.`id`)); "
					);

				// MySQL only: each enum column is looked up in the live table and added with its
				// type from the matching *_COLS row, so tables built with fewer columns gain the
				// missing ones.
				if( dbconnector.getDBType() == DBConnector.DBType.MySQL ) {
	
					TBL_VALS_[] valsColumns = TBL_VALS_.values();
					TBL_WORLDS_[] worldsColumns = TBL_WORLDS_.values();
					// The cast relies on a MySQL-typed connector being a MySQLLib instance.
					MySQLLib mysqldb = (MySQLLib)dbconnector;
					for( int i=0;i< valsColumns.length;i++ ) {
						if( !mysqldb.checkForColumnInTable(valsColumns[i].toString(), TBL_VALS_N) ) {
							WLOG("column '"+valsColumns[i]+"' in table '"+TBL_VALS_N+"' does not exists, so creating.");
							mysqldb.createColumnInTable(TBL_VALS_COLS[i][0],TBL_VALS_COLS[i][1],TBL_VALS_N);
						}
					}
	
					for( int i=0;i< worldsColumns.length;i++ ) {
						if( !mysqldb.checkForColumnInTable(worldsColumns[i].toString(), TBL_WORLDS_N) ) {
							WLOG("column '"+worldsColumns[i]+"' in table '"+TBL_WORLDS_N+"' does not exists, so creating.");
							mysqldb.createColumnInTable(TBL_WORLDS_COLS[i][0],TBL_WORLDS_COLS[i][1],TBL_WORLDS_N);
						}
					}
				} else {
					// With SQLite, an existing table that lacks a newer column is left as it is.
					WLOG("Warning: not checking individual tables with SQLITE databases. This _may_ present issues for upgraders.");
				}

				// Only reached on a working connection, so getPlayerId, getWorldId and
				// RegistryValue get a non-null db only after a successful start.
				RegistryValue.db = dbconnector;
	
	
			} else {
				ELOG("Could not create database connection");
				isvalid = false;
			}
		}

		if( isvalid ) {
			pt = this;
			LOG("has been enabled! v" + this.getDescription().getVersion());
		} else {
			ELOG("is not enabled!");
		}
	}

	/**
	 * The connection is closed only if one was opened during enable.
	 */
	public void onDisable() {
		if( dbconnector != null ) {
			LOG("is now disabled!");
			dbconnector.closeConnection();
		}
	}
    

	/**
	 * Each subcommand sets retval to true on success; otherwise errtext, which may be empty, is
	 * sent after a generic error line at the end.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

		boolean retval = false;
		String msg = "";
		String errtext = "";
		boolean stillgood = true;
		DLOG("command "+cmd.getName()+" "+args.length+" "+Arrays.toString(args));

		if( !isvalid ) {
			sender.sendMessage("ERROR: MOCRegistry is not enabled");
		} else if( cmd.getName().equalsIgnoreCase("mocr") ) {

			if( args.length == 0 ) {
				sender.sendMessage("hi");
				retval = true;
			} else if( args[0].equalsIgnoreCase("set") ) {
				// set takes namespace, key and value, plus optional expires, player and world, so
				// 4 to 7 arguments including "set".
				if( args.length < 4 || args.length > 7 ) {
					errtext = "bad 'set' command\nmocr set [namespace] [key] [value] {expires} {player} {world}\nSets a register entry where player and world are assumed to be self and NULL world. Expires is seconds from now, or -1 for no expiration.";
				} else {

					String namespace = args[1];
					String key = args[2];
					int value = 0;
					String player =  sender.getName();
					String world = null; // default to null worlds
					long expires = -1; // never expires

					try {
						value = Integer.valueOf(args[3]);
					} catch (NumberFormatException e ) {
						stillgood = false;
						sender.sendMessage("Bad number for value '"+args[3]+"'");
					}
					// A non-negative expires is a number of seconds from now turned into epoch
					// seconds: "60" at a clock of 1,000,000 seconds stores 1,000,060, while -1 is
					// stored unchanged.
					if( args.length > 4 ) {
						try {
							expires = Long.valueOf(args[4]);
						} catch (NumberFormatException e ) {
							stillgood = false;
							sender.sendMessage("Bad number for expires '"+args[4]+"'");
						}
						// was it a negative number, and if not then perform the translation
						if( expires >= 0 ) {
							// expires is in seconds since epoch
							expires = expires + (System.currentTimeMillis()/1000);
						}
					}

					if( args.length > 5 ) {
						player =  args[5];
					}
					if( args.length > 6 ) {
						world =  args[6];
					}
					DLOG("set "+namespace+" "+key+" "+value+" "+expires+" "+player+" "+world);

					// -1 means no row in wp_users matched the name, and it blocks the write.
					int pid = getPlayerId( player );
					if( pid == -1 ) {
						// invalid user
						stillgood = false;
					}
					// The world name is resolved to an id, and an unknown name is inserted as a
					// new world row; null or "null" gives -1.
					int wid = getWorldId( world );

					if( stillgood) {
						RegistryValue rv =  new RegistryValue(pid,wid,namespace,key);
						if( rv.setValue(value,expires) == RegistryValue.PF.pass ) {
							retval = true;
							sender.sendMessage("Value '"+key+"' set to '"+value+"'");
						} else {
							sender.sendMessage("Error: could not set value");
						}
					} else if( pid == -1 ) {
						sender.sendMessage("Error: unknown player name: '"+player+"'");
					}

				}
			} else if( args[0].equalsIgnoreCase("get") ) {
				if( args.length < 3 || args.length > 5 ) {
					errtext = "bad 'get' command\nmocr get [namespace] [key] {player} {world}\nGets a register entry where player and world are assumed to be self and NULL world.";
				} else {
					String namespace = args[1];
					String key = args[2];
					String player =  sender.getName();
					String world = null; // default to null worlds

					if( args.length > 3 ) {
						player =  args[3];
					}
					if( args.length > 4 ) {
						world =  args[4];
					}


					// Unlike set, get does not stop on an unknown player; the lookup runs with
					// player id -1.
					int pid = getPlayerId(player);
					int wid = getWorldId(world);
					DLOG("get "+namespace+" "+key+" "+" '"+player+":"+pid+"' '"+world+":"+wid+"'");

					RegistryValue rv =  new RegistryValue(pid,wid,namespace,key);
					try {
						// RegistryValue signals a missing entry by throwing NoValueException
						// instead of returning a sentinel.
						int ret = rv.getValue();

						sender.sendMessage("value is '"+ret+"'");

					} catch (NoValueException e) {
						sender.sendMessage("value is undefined");
					}

					// A missing value still counts as a successful command, so no usage error is
					// printed.
					retval = true;
				}
			} else if( args[0].equalsIgnoreCase("clear") ) {
				if( args.length < 3 || args.length > 5 ) {
					errtext = "bad 'clear' command\n";
				} else {
					String namespace = args[1];
					String key = args[2];
					String player =  sender.getName();
					String world = null; // default to null worlds

					if( args.length > 3 ) {
						player =  args[3];
					}
					if( args.length > 4 ) {
						world =  args[4];
					}


					
					DLOG("clear "+namespace+" "+key+" "+" "+player+" "+world);

					// Same resolution as get: an unknown player is not rejected here.
					int pid = getPlayerId(player);
					int wid = getWorldId(world);

					RegistryValue rv =  new RegistryValue(pid,wid,namespace,key);
					if( rv.clearValue() == RegistryValue.PF.pass ) {
						sender.sendMessage("cleared value");
						retval = true;

					} else {
						sender.sendMessage("failed to clear value");
					}
				}

			} else if( args[0].equalsIgnoreCase("namespaces") ) {
				// Reads through the view so names are shown instead of ids, with one line per
				// distinct player, world and namespace.
				String qu = "select user_login, worldname, namespace from reg_vals_v "+
					"group by user_login,worldname,namespace;";
				ResultSet rs = dbconnector.sqlSafeQuery(qu);
				try {
					sender.sendMessage("player, world, namespace");
					while( rs != null && rs.next() ) {
						sender.sendMessage(rs.getString(1)+", "+rs.getString(2)+", "+rs.getString(3));
					}
					retval = true;
				} catch (SQLException e) {
					e.printStackTrace();
					errtext = "could not read namespaces: "+e.getMessage();
				}

			} else if( args[0].equalsIgnoreCase("run") ) {
				// The program text is every argument from index 4 on, each followed by a space;
				// args 1 to 3 are namespace, player and world.
				String daString = "";
				for( int i=4;i<args.length;i++) {
					daString += args[i]+" ";
					
				}
				DLOG("daString is '"+daString+"'");
				try {
					@SuppressWarnings("deprecation")
					RLInterpreter rli = new RLInterpreter(new ByteArrayInputStream(daString.getBytes("UTF-8")));
					// With fewer than four arguments the array index fails inside the try, and the
					// catch reports the usage text.
					int result = rli.call(args[1],args[2],args[3]);
					sender.sendMessage(""+result);
					retval = true;
				} catch (Exception e) {
					e.printStackTrace();
					errtext = "bad 'run' command: "+e.getMessage()+"\nmocr run [namespace] [player] [world] [program]";
				}

			} else if( args[0].equalsIgnoreCase("list") ) {
				if( args.length < 1 || args.length > 4 ) {
					errtext = "bad 'list' command: list {namespace} {player} {world}\n";
				} else {
					String namespace = null;
					String player = null;
					String world = null;
					if( args.length > 1 ) {
						namespace =  args[1];
					}
					if( args.length > 2 ) {
						player =  args[2];
					}
					if( args.length > 3 ) {
						world =  args[3];
					}
					
					DLOG("clear "+namespace+" "+" "+player+" "+world);

					String qu = "SELECT * from "+TBL_VALS_V_N;
					if( namespace != null ) {
						qu += " WHERE "+TBL_VALS_.namespace+"=? ";
					}
					if( player != null ) {
						qu += " AND user_login=?";
					}
					if( world != null ) {
						qu += " AND worldname=?";
					}                                        
					// Rows are sorted by player login and then key.
					qu += " ORDER BY user_login, rkey;";                     
					PreparedStatement ps = dbconnector.prepareStatement(qu);
					try {
						if( namespace != null ) {
							ps.setString(1, namespace);
						}
						if( player != null ) {
							ps.setString(2, player);
						}
						if( world != null ) {
							ps.setString(3, world);
						}
						ResultSet rs = dbconnector.sqlQuery(ps);
						retval = true;
						if( rs == null ) {
							sender.sendMessage("empty");
						}
						sender.sendMessage("player, world, namespace, key, value, expires");

						// Column positions follow the view's select list: 3 user_login, 4
						// worldname, 5 namespace, 6 rkey, 7 val, 8 expires.
						while( rs != null && rs.next() ) {
							long expval = rs.getLong(8);
							String expnote;
							// Long.MAX_VALUE is shown as no expiry; otherwise the seconds
							// remaining are shown, e.g. 1,000,060 read at 1,000,000 gives
							// "(exp:60)", and a past time gives a negative number.
							if( expval == Long.MAX_VALUE ) {
								expnote = " (no exp)";
							} else {
								expnote = " (exp:"+(expval - (System.currentTimeMillis()/1000))+")";
							}
							sender.sendMessage(rs.getString(3)+", "+rs.getString(4)+", "+rs.getString(5)+", "+
									   rs.getString(6)+":" +rs.getString(7)+expnote);
						}
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
						errtext = "could not read the list: "+e.getMessage();
					}
				}
			}

			// Shared failure path for all subcommands; usage or SQL error text is appended when a
			// branch set it.
			if( ! retval ) {
				sender.sendMessage("ERROR: in command use\n"+errtext);
			}
		}

		return retval;
	}

	/**
	 *  prepared statement 
	 */
	static PreparedStatement ps_getPlayerId = null;

	/**
	 * Prepares its query on first use and reuses it afterwards, so RegistryValue.db must already
	 * be set; returns the first matching user id, or -1 when there is no match or an SQLException
	 * is caught.
	 */
	public static int getPlayerId( String name ) {
		int retval = -1;

		if( ps_getPlayerId == null ) {
			ps_getPlayerId = RegistryValue.db.prepareStatement("SELECT id FROM wp_users WHERE user_login=?;");
		}
		try {
			ps_getPlayerId.setString(1, name );
			ResultSet rs = RegistryValue.db.sqlQuery(ps_getPlayerId);
			if( rs.next() ) {
				retval = rs.getInt(1);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Both world statements are prepared lazily on the first call with a non-null world name and
	 * reused afterwards.
	 */
	static PreparedStatement ps_getWorldId = null;
	static PreparedStatement ps_createWorldId = null; // needs id generated back from this

	/**
	 * A null, empty or "null" name in any case maps to -1 without touching the database; any other
	 * name is looked up, and if absent it is inserted and its auto-increment id returned, so a
	 * second call with the same name finds the stored row.
	 */
	public static int getWorldId( String name ) {
		int retval = -1;

		if( name == null || name.equalsIgnoreCase("") || name.equalsIgnoreCase("null") ) {
			// just return null world
			retval = -1; 
		} else {
			if( ps_getWorldId == null ) {
				ps_getWorldId = RegistryValue.db.
					prepareStatement("SELECT "+TBL_WORLDS_.id+" FROM "+TBL_WORLDS_N+
							 " WHERE "+TBL_WORLDS_.name+"=?;");
			}
			if( ps_createWorldId == null ) {
				ps_createWorldId = RegistryValue.db.
					prepareStatementAndKeys("INSERT INTO "+TBL_WORLDS_N+
								" (name) VALUES (?);");
			}

			try {
				ps_getWorldId.setString(1, name );
				ResultSet rs = RegistryValue.db.sqlQuery(ps_getWorldId);
				if( rs != null && rs.next() ) {
					retval = rs.getInt(1);
				} else {
					// this is a new world, save it and read back the id
					try {
						ps_createWorldId.setString(1,name);
						// Generated keys are read only when the insert reports at least one
						// affected row; if the insert fails, the result stays -1 and the world is
						// handled as the null world.
						if( RegistryValue.db.insertQuery(ps_createWorldId) > 0 ) {

							rs = ps_createWorldId.getGeneratedKeys();
							if( rs != null && rs.next() ) {
								retval = rs.getInt(1);
							}
						}
					} catch (SQLException ex ) {
						ex.printStackTrace();                    
						// Logs the statement text to show which insert failed.
						ELOG("sql used '"+ps_createWorldId.toString()+"'");
					} 
				}
			} catch (SQLException e) {
				e.printStackTrace();
				ELOG("sql used '"+ps_getWorldId.toString()+"'");
			}
		}
		return retval;
	}


	/** simplified logging so I can just type LOG("hi") legacy C syntax */
	public static void DLOG( String s ) {
		// Prints only when the config enabled debug.
		if( indebugmode ) {
			LOG(s);
		}
	}
	/**
	 * Every log line carries the plugin prefix so it can be told apart in the shared server log.
	 */
	public static void LOG( String s )
	{
		log.info("[MOCRegistry] "+s);
	}
	public static void WLOG( String s )
	{
		log.warning("[MOCRegistry] "+s);
	}
	public static void ELOG( String s )
	{
		log.severe("[MOCRegistry] "+s);
	}    

	/**
	 * Filled from the config in onEnable and read, unboxed, by DLOG; it stays false if enable
	 * stopped before reading the config.
	 */
	protected static Boolean indebugmode = false;




}
