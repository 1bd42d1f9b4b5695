/*
 * Runs the mocr subcommands, RegistryValue and RLInterpreter against MariaDB through one
 * TestServer, enabled once for the class. Each test makes its own players with player, so rows
 * from other tests and earlier runs do not meet its checks. mocr returns what the sender was sent,
 * one line per message.
 */
package moc.Registry;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.text.ParseException;

import moc.Registry.Interpreter.RLInterpreter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mocr command and RegistryValue on MariaDB, through one stand-in server for the class. */
class MOCRegistryTest {

	static TestServer server = new TestServer();
	static MOCRegistry plugin;

	@BeforeAll
	static void enable() throws Exception {
		server.enableMOCDBLib("8");
		plugin = (MOCRegistry)server.enablePlugin();
	}

	@AfterAll
	static void disable() {
		server.getPluginManager().disablePlugins();
	}

	/** a new WordPress user, as the plugin never adds them */
	static String player(String name) throws Exception {
		// The nanoTime suffix gives each call a fresh name, since nothing here deletes the
		// inserted users.
		name += System.nanoTime();
		PreparedStatement ps = plugin.dbconnector.prepareStatement("INSERT INTO wp_users (user_login) VALUES (?)");
		ps.setString(1, name);
		ps.executeUpdate();
		return name;
	}

	String mocr(String sender, String args) {
		return server.command(sender, "mocr " + args);
	}

	@Test
	void greet() {
		assertEquals("hi\n", mocr("CONSOLE", ""));
	}

	@Test
	void setStoresForTheSenderOrTheNamedPlayerAndWorld() throws Exception {
		String alice = player("alice"), bob = player("bob");
		assertEquals("Value 'visits' set to '3'\n", mocr(alice, "set quests visits 3"));
		assertEquals(3, new RegistryValue(alice, null, "quests", "visits").getValue());
		mocr(alice, "set quests visits 5 100 " + bob + " nether");
		RegistryValue rv = new RegistryValue(bob, "nether", "quests", "visits");
		assertEquals(5, rv.getValue());
		// Expires is in epoch seconds, now + 100; the delta of 2 allows for the clock turning over
		// between the command and this line.
		assertEquals(System.currentTimeMillis() / 1000 + 100, rv.getExpires(), 2);
	}

	@Test
	void setErrors() throws Exception {
		String alice = player("alice");
		assertTrue(mocr(alice, "set quests visits").contains("mocr set [namespace] [key] [value] {expires} {player} {world}"));
		assertEquals("Bad number for expires 'soon'\nERROR: in command use\n\n", mocr(alice, "set quests visits 3 soon"));
		assertEquals("Error: unknown player name: 'nobody'\nERROR: in command use\n\n", mocr(alice, "set quests visits 3 -1 nobody"));
		// None of the three failing calls stored a value for alice.
		assertFalse(new RegistryValue(alice, null, "quests", "visits").isSet());
	}

	@Test
	void get() throws Exception {
		String alice = player("alice");
		new RegistryValue(alice, "nether", "quests", "visits").setValue(7);
		assertEquals("value is '7'\n", mocr("CONSOLE", "get quests visits " + alice + " nether"));
		// The value lives in world nether, so a get with no world finds nothing.
		assertEquals("value is undefined\n", mocr(alice, "get quests visits"));
	}

	@Test
	void clear() throws Exception {
		String alice = player("alice");
		new RegistryValue(alice, null, "quests", "visits").setValue(7);
		assertEquals("cleared value\n", mocr(alice, "clear quests visits"));
		assertEquals("value is undefined\n", mocr(alice, "get quests visits"));
		// Clearing a value that is already gone reports failure.
		assertEquals("failed to clear value\nERROR: in command use\n\n", mocr(alice, "clear quests visits"));
	}

	@Test
	void namespacesInTheHeadersOrder() throws Exception {
		String alice = player("alice");
		new RegistryValue(alice, "nether", "quests", "visits").setValue(7);
		String out = mocr("CONSOLE", "namespaces");
		assertTrue(out.startsWith("player, world, namespace\n"));
		// Only contains is checked, as other tests' rows share the output.
		assertTrue(out.contains("\n" + alice + ", nether, quests\n"), out);
	}

	@Test
	void listShowsValuesAndExpiry() throws Exception {
		String alice = player("alice");
		new RegistryValue(alice, null, "quests", "visits").setValue(7);
		new RegistryValue(alice, "nether", "quests", "kills").setValue(2, System.currentTimeMillis() / 1000 + 100);
		String out = mocr("CONSOLE", "list quests " + alice);
		assertTrue(out.startsWith("player, world, namespace, key, value, expires\n"));
		assertTrue(out.contains(alice + ", null, quests, visits:7 (no exp)\n"), out);
		// Expiry shows as seconds left: set at now + 100, it reads 100, or 99 once a second has
		// passed.
		assertTrue(out.matches("(?s).*" + alice + ", nether, quests, kills:2 \\(exp:(100|99)\\)\n.*"), out);
	}

	@Test
	void runInterpretsRL() throws Exception {
		String alice = player("alice");
		new RegistryValue(alice, null, "quests", "visits").setValue(3);
		// Program words follow namespace, player and world, where "null" picks the null world; 3 +
		// 1 is stored as visits and printed.
		assertEquals("4\n", mocr("CONSOLE", "run quests " + alice + " null visits = visits + 1"));
		// bonus = 4 * 2 = 8 is stored, and the last statement, 8 - 1 = 7, is printed.
		assertEquals("7\n", mocr("CONSOLE", "run quests " + alice + " null bonus = visits * 2; bonus - 1"));
		assertEquals(8, new RegistryValue(alice, null, "quests", "bonus").getValue());
		assertEquals("ERROR: in command use\nbad 'run' command: / by zero\nmocr run [namespace] [player] [world] [program]\n",
				mocr("CONSOLE", "run quests " + alice + " null 1/0"));
		// the words stay apart, so two numbers are no number 12
		assertTrue(mocr("CONSOLE", "run quests " + alice + " null 1 2").contains("RL: unexpected '2'"));
	}

	@Test
	void registryValueCalls() throws Exception {
		String alice = player("alice");
		String world = "world" + System.nanoTime();
		RegistryValue rv = new RegistryValue(alice, world, "quests", "a_key_longer_than_16");
		assertFalse(rv.isSet());
		assertThrows(NoValueException.class, rv::getValue);
		assertEquals(RegistryValue.PF.pass, rv.setValue(1));
		assertTrue(rv.isSet());
		// A value set without expiry reports Long.MAX_VALUE.
		assertEquals(Long.MAX_VALUE, rv.getExpires());
		assertEquals(2, rv.Inc());
		// by ids: the new world was given one, and the key was cut to 16 characters
		int wid = MOCRegistry.getWorldId(world);
		assertTrue(wid > 0);
		assertEquals(2, new RegistryValue(MOCRegistry.getPlayerId(alice), wid, "quests", "a_key_longer_tha").getValue());
		rv.changeKey("other");
		// After changeKey the object names "other", which was never set, so clearing fails.
		assertEquals(RegistryValue.PF.fail, rv.clearValue());
	}

	@Test
	void expiredValuesAreGoneAndIncKeepsTheExpiry() throws Exception {
		String alice = player("alice");
		long later = System.currentTimeMillis() / 1000 + 100;
		RegistryValue rv = new RegistryValue(alice, null, "quests", "visits");
		rv.setValue(4, later);
		assertEquals(5, rv.Inc());
		assertEquals(later, rv.getExpires());
		// An expiry one second past counts as not set.
		rv.setValue(4, System.currentTimeMillis() / 1000 - 1);
		assertFalse(rv.isSet());
		assertThrows(NoValueException.class, rv::getValue);
		assertEquals("value is undefined\n", mocr(alice, "get quests visits"));
		// when the value cannot be read, Inc stops and leaves it as it was
		rv.setValue(4);
		// Closing the shared statement makes the next read fail.
		RegistryValue.ps_getValue.close();
		assertThrows(NoValueException.class, rv::Inc);
		RegistryValue.ps_setValue = null; // the next RegistryValue prepares them again
		assertEquals(4, new RegistryValue(alice, null, "quests", "visits").getValue());
	}

	/**
	 * Runs program in namespace quests and the null world; "nobody" serves where no key is read or
	 * written.
	 */
	static int rl(String player, String program) throws Exception {
		@SuppressWarnings("deprecation")
		RLInterpreter rli = new RLInterpreter(new ByteArrayInputStream(program.getBytes("UTF-8")));
		return rli.call("quests", player, "null");
	}

	@Test
	void rlPrecedenceParenthesesAndUnaryMinus() throws Exception {
		assertEquals(7, rl("nobody", "1+2*3"));
		assertEquals(9, rl("nobody", "(1+2)*3"));
		// Minus groups to the left and division binds first: (9 - 4) - 3 = 2.
		assertEquals(2, rl("nobody", "9-4-6/2"));
		// Unary minus takes one factor: -(2) * -(-2) = -2 * 2 = -4.
		assertEquals(-4, rl("nobody", "-(1+1)*--2"));
	}

	@Test
	void rlStatementsAndAssignment() throws Exception {
		String alice = player("alice");
		// A trailing ';' is allowed, and the program is worth its last statement, 2.
		assertEquals(2, rl(alice, "1;2;"));
		assertEquals(7, rl(alice, "x_1 = 2 * 3; x_1 + 1"));
		assertEquals(6, new RegistryValue(alice, null, "quests", "x_1").getValue());
	}

	@Test
	void rlErrors() throws Exception {
		// unset was never stored for the new player, so reading it throws.
		assertThrows(NoValueException.class, () -> rl(player("alice"), "unset + 1"));
		// '1+' runs out, '(1' lacks ')', '1 2' leaves a token over, and '2x' is one word that is
		// neither number nor key.
		for( String program : new String[] { "1+", "(1", "1 2", "2x" } ) {
			assertThrows(ParseException.class, () -> rl("nobody", program), program);
		}
		// Division by zero escapes as ArithmeticException, not ParseException.
		assertThrows(ArithmeticException.class, () -> rl("nobody", "1/0"));
	}
}
