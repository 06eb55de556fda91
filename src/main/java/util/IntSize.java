/*
 * An immutable pair of pixel sizes, with no check on their sign.
 */
package util;

/** A width and a height in whole pixels. */
public final class IntSize {
    public final int width;
    public final int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
