/*
 * Plain string concatenation, so a null text or value appears as "null".
 */
package app.text;

/**
 * Joins a text and a value.
 */
public final class StringConcat {
    private StringConcat() {
    }

    public static String concat(String text, Object value) {
        return text + value;
    }
}
