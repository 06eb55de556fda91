/*
 * Range checks for optional relative sizes; the result is an error message rather than an
 * exception.
 */
package app.sizing;

/**
 * Checks the relative width and height (0 to 5) that a script sets on an answer.
 */
public final class RelativeSizeRules {
    /**
     * The upper bound is inclusive, so 5 passes and 6 fails.
     */
    public static final byte MAX_SIZE = 5;

    private RelativeSizeRules() {
    }

    /**
     * The error text for the given sizes, or null when they are valid. A null size is not given
     * and is not checked.
     */
    public static String validate(byte valueCode, Byte width, Byte height) {
        // Width is checked before height, so only one message is returned; for example, width 6
        // with height 9 gives only the relativeWidth error.
        if (width != null && (width.byteValue() < 0 || width.byteValue() > MAX_SIZE)) {
            return "relativeWidth must be between 0 and " + MAX_SIZE + " (value code " + valueCode + ")";
        }
        if (height != null && (height.byteValue() < 0 || height.byteValue() > MAX_SIZE)) {
            return "relativeHeight must be between 0 and " + MAX_SIZE + " (value code " + valueCode + ")";
        }
        return null;
    }
}
