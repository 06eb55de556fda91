/*
 * Every method returns first + second through Java string concatenation; the several names only
 * describe different uses. A null part becomes the text "null", so concat("a", null) gives
 * "anull". The private constructor keeps the class from being instantiated.
 */
package callback;

/**
 * Joins two strings into one: database file names (prefix and suffix), messages and their
 * subjects, values and their units.
 */
public final class DbNames {

    private DbNames() {
    }

    public static String concat(String first, Object second) {
        // For example, databaseName("app", ".db") gives "app.db".
        return first + second;
    }

    public static String databaseName(String prefix, String suffix) {
        return concat(prefix, suffix);
    }

    public static String buildName(String prefix, String suffix) {
        return concat(prefix, suffix);
    }

    public static String fileName(String prefix, String suffix) {
        return concat(prefix, suffix);
    }

    public static String normalize(String text, String suffix) {
        return concat(text, suffix);
    }

    public static String formatWithUnit(String value, String unit) {
        return concat(value, unit);
    }
}
