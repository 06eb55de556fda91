/*
 * A mutable pair of a width and a height in pixels, set at construction.
 */
package app.ui.util;

/** The width and height in pixels that a screen or a part of it has to lay out in. */
public class ScreenSize {
    public int width;
    public int height;

    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
