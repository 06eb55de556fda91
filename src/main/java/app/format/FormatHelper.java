/*
 * Appends parts to a caller's StringBuilder and returns the whole text; appendAndBuild only
 * forwards to build.
 */
package app.format;

/**
 * Finishes a message that a StringBuilder has begun.
 */
public final class FormatHelper {
    private FormatHelper() {
    }

    /** The builder's text followed by value and tail. */
    public static String build(StringBuilder builder, Object value, String tail) {
        // The builder itself grows, so the caller's builder keeps the appended parts after the
        // call.
        return builder.append(value).append(tail).toString();
    }

    /** The builder's text followed by both parts. */
    public static String appendAll(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /** The builder's text followed by value and tail. */
    public static String appendAndBuild(StringBuilder builder, Object value, String tail) {
        return build(builder, value, tail);
    }
}
