package app.text;

/**
 * Starts a StringBuilder with a text and what follows it; a null text adds nothing, so that a mark
 * after a caption that is not there stands alone.
 */
public final class StringBuilders {
    private StringBuilders() {
    }

    public static StringBuilder newBuilder(String text, String next) {
        StringBuilder builder = new StringBuilder();
        if (text != null) {
            builder.append(text);
        }
        return builder.append(next);
    }
}
