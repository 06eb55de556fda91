/*
 * Turns loosely typed values, such as numbers or their text, into an int, and gives the caller's
 * default instead of throwing.
 */
package app.text;

/**
 * Reads whole numbers leniently.
 */
public final class NumberParser {
    private NumberParser() {
    }

    /**
     * The value as an int: a Number is narrowed, anything else is parsed from its trimmed text;
     * null, or text that is not a whole number, gives fallback.
     */
    public static int toInt(Object value, int fallback) {
        // Checked before the null test and before parsing, so a Double 3.9 is narrowed to 3 rather
        // than failing to parse as "3.9".
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
