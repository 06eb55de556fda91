/*
 * Immutable pair of a width and a height.
 */
package app.ui3;

public class Dimensions {
    public final int width;
    public final int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
