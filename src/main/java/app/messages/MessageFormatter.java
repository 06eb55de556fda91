/*
 * Static string helpers joining message pieces; the class has no instances.
 */
package app.messages;

/**
 * Builds the text of an error or QoS message.
 */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    /** The builder's text, then the cause, then the tail: "failed (" + e + ")". */
    public static String format(Object cause, StringBuilder builder, String tail) {
        // Appends into the caller's builder, so reusing that builder carries this text forward.
        return builder.append(cause).append(tail).toString();
    }

    /** The title followed by the detail. */
    public static String format(String title, String detail) {
        return title + detail;
    }
}
