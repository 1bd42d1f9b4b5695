package moc.Registry.Interpreter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import moc.Registry.NoValueException;
import moc.Registry.RegistryValue;

/**
 * RL, the registry's language, interpreted over one player's registry keys in a namespace and world.
 *
 *   program   := statement { ';' statement } [ ';' ]
 *   statement := key '=' expr | expr
 *   expr      := term { ( '+' | '-' ) term }
 *   term      := factor { ( '*' | '/' ) factor }
 *   factor    := number | key | '-' factor | '(' expr ')'
 *
 * A key reads its registry value, key=expr stores one with no expiry; the program is worth its last
 * statement.
 */
public class RLInterpreter {

	protected StreamTokenizer st;
	protected List<String> tokens = new ArrayList<String>();
	protected int pos = 0;
	protected String namespace;
	protected String player;
	protected String world;

	@Deprecated
	public RLInterpreter(InputStream in) {
		st = new StreamTokenizer(in);
		st.resetSyntax();
		st.wordChars('a', 'z');
		st.wordChars('A', 'Z');
		// Digits are word characters and no number parsing is set, so "12" and "2x" each arrive as
		// one word for factor to sort out.
		st.wordChars('0', '9');
		st.wordChars('_', '_');
		st.whitespaceChars(0, ' ');
	}

	/** runs the program for the player in that namespace and world ("null" is the null world) */
	public int call(String _namespace, String _player, String _world) throws IOException, ParseException, NoValueException {
		namespace = _namespace;
		player = _player;
		world = _world;
		while( st.nextToken() != StreamTokenizer.TT_EOF ) {
			// Every other character is a token of its own, so "==" gives two "=" tokens.
			tokens.add(st.ttype == StreamTokenizer.TT_WORD ? st.sval : String.valueOf((char)st.ttype));
		}

		// An empty program fails here with "unexpected end".
		int retval = statement();
		while( pos < tokens.size() && tokens.get(pos).equals(";") ) {
			pos++;
			// Allows one trailing ';': "1;2;" is worth 2.
			if( pos < tokens.size() ) {
				retval = statement();
			}
		}
		if( pos < tokens.size() ) {
			throw new ParseException("RL: unexpected '" + tokens.get(pos) + "'", pos);
		}
		return retval;
	}

	protected int statement() throws ParseException, NoValueException {
		if( pos + 1 < tokens.size() && isKey(tokens.get(pos)) && tokens.get(pos + 1).equals("=") ) {
			String key = tokens.get(pos);
			pos += 2;
			int value = expr();
			// Stored only after the right side is worked out, so "x = x + 1" reads the old x.
			new RegistryValue(player, world, namespace, key).setValue(value);
			return value;
		}
		return expr();
	}

	protected int expr() throws ParseException, NoValueException {
		int retval = term();
		while( pos < tokens.size() && (tokens.get(pos).equals("+") || tokens.get(pos).equals("-")) ) {
			if( tokens.get(pos++).equals("+") ) {
				retval += term();
			} else {
				retval -= term();
			}
		}
		return retval;
	}

	protected int term() throws ParseException, NoValueException {
		int retval = factor();
		while( pos < tokens.size() && (tokens.get(pos).equals("*") || tokens.get(pos).equals("/")) ) {
			if( tokens.get(pos++).equals("*") ) {
				retval *= factor();
			} else {
				// Int arithmetic: overflow wraps, division truncates toward zero, and a zero
				// divisor throws ArithmeticException out of call.
				retval /= factor();
			}
		}
		return retval;
	}

	protected int factor() throws ParseException, NoValueException {
		if( pos >= tokens.size() ) {
			throw new ParseException("RL: unexpected end", pos);
		}
		String t = tokens.get(pos++);
		if( t.equals("-") ) {
			// Unary minus binds tighter than '*': "-(1+1)*--2" is -2 * 2 = -4.
			return -factor();
		} else if( t.equals("(") ) {
			int retval = expr();
			if( pos >= tokens.size() || !tokens.get(pos++).equals(")") ) {
				throw new ParseException("RL: ')' expected", pos);
			}
			return retval;
		} else if( t.matches("[0-9]+") ) {
			// A number above 2147483647 throws NumberFormatException, not ParseException.
			return Integer.parseInt(t);
		} else if( isKey(t) ) {
			return new RegistryValue(player, world, namespace, t).getValue();
		}
		throw new ParseException("RL: unexpected '" + t + "'", pos);
	}

	protected static boolean isKey(String t) {
		return t.matches("[A-Za-z_][A-Za-z0-9_]*");
	}
}
