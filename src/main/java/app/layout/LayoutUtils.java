package app.layout;

/**
 * Placement of item images on a larger image.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * The start of an item of the given size centred at position, kept within a base of
     * baseSize: for example position 100, size 40 and base 400 give 80.
     */
    public static int centerOffset(int position, int baseSize, int size) {
        int start = position - size / 2;
        return Math.max(0, Math.min(start, baseSize - size));
    }
}
