package app.script;

import connection.ConnectionRoute;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds either a string whose characters are taken from its end, or a set of routes.
 */
public class TextBuffer {

	public Object value = null;

	/**
	 * Creates a buffer holding the decimal digits of the absolute value.
	 */
	public TextBuffer(long value) {
		super();
		// For example, -42 gives "42". Math.abs(Long.MIN_VALUE) stays negative, so that input
		// keeps its leading minus.
		this.value = "" + Math.abs(value);
	}

	@SuppressWarnings("unchecked")
	public synchronized void removeRoute(ConnectionRoute route) {
		((Set<ConnectionRoute>) value).remove(route);
	}

	/**
	 * Valid only in string mode; a route-set buffer fails the cast. Returns null once the string
	 * is empty.
	 */
	public String popLastChar() {
		if ((String)value == null || ((String)value).length() == 0) {
			return null;
		}

		String result = ((String)value).substring(((String)value).length() - 1, ((String)value).length());

		value = ((String)value).substring(0, ((String)value).length() - 1);

		return result;
	}

	public TextBuffer() {
		super();

		value = new LinkedHashSet<ConnectionRoute>();
	}
}
