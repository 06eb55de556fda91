/*
 * Both methods concatenate the same way and write the number in decimal: ("id=", 3, " failed.")
 * gives "id=3 failed.".
 */
package app.format;

/**
 * Joins a message around a number, as in "connectionID=" + 3 + " failed.".
 */
public final class KeyFormatter {

	private KeyFormatter() {
	}

	public static String format(String before, long value, String after) {
		return before + value + after;
	}

	public static String concat(String before, long value, String after) {
		return before + value + after;
	}
}
