/*
 * Stores and reads one integer per player, world, namespace and key in a database table, with an
 * optional expiry time in seconds since the epoch. The first instance built prepares four
 * statements that all instances then share, so the static db connector must be assigned before any
 * instance is created. Reads treat an expired row as absent and delete it, and isSet and Inc are
 * built on getValue. Write results come back as PF values, while read failures raise
 * NoValueException.
 */
package moc.Registry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import moc.MOCDBLib.DBConnector;

public class RegistryValue {

	/**
	 * Writes return pass when the connector reports more than zero affected rows, and fail
	 * otherwise or after an SQLException.
	 */
	public static enum PF {
		pass,
		fail
	};
	
	/**
	 * Used by the first constructor call to prepare the shared statements, so it must already be
	 * set by then.
	 */
	public static DBConnector db;
	protected int playerid;
	protected int worldid;
	protected String namespace;
	protected String rkey;
	
	/**
	 * Each method binds all four key parameters again before it runs one of these statements,
	 * because the same statement object serves every instance.
	 */
	protected static PreparedStatement ps_setValue = null;
	protected static PreparedStatement ps_clearValue = null;
	protected static PreparedStatement ps_getValue = null;
	protected static PreparedStatement ps_getExpires = null;
	
	public RegistryValue(String _player, String _world, String _namespace, String _key) {
		// Turns names into ids through MOCRegistry, then hands them to the id constructor.
		this(MOCRegistry.getPlayerId(_player), MOCRegistry.getWorldId(_world), _namespace, _key);
	}
	
	public RegistryValue(int _playerid, int _worldid, String _namespace, String _key) {
		playerid = _playerid;
		worldid = _worldid;
		namespace = _namespace;
		// Goes through changeKey so the stored key is cut to MOCRegistry.keysize.
		changeKey(_key);
		
		// Only ps_setValue is tested because all four statements are created together in this
		// block.
		if(ps_setValue == null) {
			ps_setValue = db.prepareStatement("REPLACE INTO " + MOCRegistry.TBL_VALS_N + " ("
					+ MOCRegistry.TBL_VALS_.player_id + ","
					+ MOCRegistry.TBL_VALS_.world_id + ","
					+ MOCRegistry.TBL_VALS_.namespace + ","
					+ MOCRegistry.TBL_VALS_.rkey + ","
					+ MOCRegistry.TBL_VALS_.val + ","
					+ MOCRegistry.TBL_VALS_.expires
					+ ") VALUES (?,?,?,?,?,?);");
			
			ps_clearValue = db.prepareStatement("DELETE FROM " + MOCRegistry.TBL_VALS_N + " WHERE "
					+ MOCRegistry.TBL_VALS_.player_id + "=? AND "
					+ MOCRegistry.TBL_VALS_.world_id + "=? AND "
					+ MOCRegistry.TBL_VALS_.namespace + "=? AND "
					+ MOCRegistry.TBL_VALS_.rkey + "=?;");
			
			ps_getValue = db.prepareStatement("SELECT "
					+ MOCRegistry.TBL_VALS_.val + "," + MOCRegistry.TBL_VALS_.expires + " FROM " + MOCRegistry.TBL_VALS_N + " WHERE "
					+ MOCRegistry.TBL_VALS_.player_id + "=? AND "
					+ MOCRegistry.TBL_VALS_.world_id + "=? AND "
					+ MOCRegistry.TBL_VALS_.namespace + "=? AND "
					+ MOCRegistry.TBL_VALS_.rkey + "=?;");
			
			ps_getExpires = db.prepareStatement("SELECT "
					+ MOCRegistry.TBL_VALS_.expires + " FROM " + MOCRegistry.TBL_VALS_N + " WHERE "
					+ MOCRegistry.TBL_VALS_.player_id + "=? AND "
					+ MOCRegistry.TBL_VALS_.world_id + "=? AND "
					+ MOCRegistry.TBL_VALS_.namespace + "=? AND "
					+ MOCRegistry.TBL_VALS_.rkey + "=?;");
		}
	}
	
	public PF setValue(int _val) {
		return setValue(_val, -1L);
	}
	
	public PF setValue(int _val, long _expires) {
		// a negative value does not expire.
		PF retval = PF.fail;
		
		// A negative expiry, such as -1 from the one-argument overload, becomes Long.MAX_VALUE,
		// which no current time in seconds can exceed.
		if(_expires < 0L) {
			_expires = Long.MAX_VALUE;
		}
		
		try {
			ps_setValue.setInt(1, playerid);
			ps_setValue.setInt(2, worldid);
			ps_setValue.setString(3, namespace);
			ps_setValue.setString(4, rkey);
			ps_setValue.setInt(5, _val);
			ps_setValue.setLong(6, _expires);
			
			MOCRegistry.DLOG("setting string is '" + ps_setValue.toString() + "'");
			
			if(db.insertQuery(ps_setValue) > 0) {
				retval = PF.pass;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return retval;
	}
	
	public PF clearValue() {
		PF retval = PF.fail;
		
		try {
			ps_clearValue.setInt(1, playerid);
			ps_clearValue.setInt(2, worldid);
			ps_clearValue.setString(3, namespace);
			ps_clearValue.setString(4, rkey);
			
			// A key that has no row deletes nothing, so clearing it returns fail.
			if(db.insertQuery(ps_clearValue) > 0) {
				retval = PF.pass;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return retval;
	}
	
	/**
	 * Throws NoValueException when no row exists or its row has expired, which is then deleted,
	 * and when the row cannot be read.
	 */
	public int getValue() throws NoValueException {
		int retval = -1;
		
		try {
			ps_getValue.setInt(1, playerid);
			ps_getValue.setInt(2, worldid);
			ps_getValue.setString(3, namespace);
			ps_getValue.setString(4, rkey);
			
			ResultSet rs = db.sqlQuery(ps_getValue);
			if(rs != null && rs.next()) {
				// expires is in seconds since epoch
				if(rs.getLong(2) < (System.currentTimeMillis() / 1000L)) {
					// value has expired.
					clearValue();
					// Expiry is compared in whole seconds. For example, expires 1000 against a
					// current time of 1000500 ms gives 1000 < 1000, which is false, so the value
					// is still returned.
					throw new NoValueException(playerid, worldid, namespace, rkey);
				} else {
					retval = rs.getInt(1);
				}
			} else {
				throw new NoValueException(playerid, worldid, namespace, rkey);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// A database error looks the same to callers as a missing value.
			throw new NoValueException(playerid, worldid, namespace, rkey);
		}
		
		return retval;
	}
	
	/**
	 * Read then write with no lock between them; the new value keeps the value's expiry.
	 */
	public int Inc() throws NoValueException {
		int retval = getValue() + 1;
		// If the value is 4, this writes 5 with the stored expiry. If the row disappears between
		// the two reads, getExpires returns -1, and the new value then never expires.
		setValue(retval, getExpires());
		
		return retval;
	}
	
	public long getExpires() {
		long retval = -1L;
		
		try {
			ps_getExpires.setInt(1, playerid);
			ps_getExpires.setInt(2, worldid);
			ps_getExpires.setString(3, namespace);
			ps_getExpires.setString(4, rkey);
			
			ResultSet rs = db.sqlQuery(ps_getExpires);
			// With no row the result stays -1. A row written without an expiry returns
			// Long.MAX_VALUE.
			if(rs.next()) {
				retval = rs.getLong(1);
			}
		} catch(SQLException e) {
			e.printStackTrace();
		}
		
		return retval;
	}
	
	public void changeKey(String _newkey) {
		// Keys longer than keysize are cut, so two long keys that share that prefix point to the
		// same row.
		if(_newkey.length() <= MOCRegistry.keysize) {
			rkey = _newkey;
		} else {
			rkey = _newkey.substring(0, MOCRegistry.keysize);
		}
	}
	
	/**
	 * True when a row exists that has not expired; getValue deletes an expired one during this
	 * check.
	 */
	public boolean isSet() {
		boolean retval = true;
		
		try {
			getValue();
		} catch(NoValueException _e) {
			retval = false;
		}
		
		return retval;
	}
}
