/*
 * Pairs two byte values with an int colour; the two-argument constructor sets the colour to -1.
 * Each setter keeps the old value unless its CustomizationManager check accepts the new one.
 */
package app.style;

import app.customization.CustomizationManager;

public class Point2 {
    public static final Point2 DEFAULT_BLACK = new Point2((byte)0, (byte)1, -16777216);
    public static final Point2 ALTERNATE_BLACK = new Point2((byte)2, (byte)0, -16777216);
    /**
     * POINT_A and DEFAULT are the same object as DEFAULT_BLACK, and POINT_B is ALTERNATE_BLACK, so
     * writing a field through any alias changes all of them.
     */
    public static final Point2 POINT_A = DEFAULT_BLACK;
    public static final Point2 DEFAULT = DEFAULT_BLACK;
    public static final Point2 POINT_B = ALTERNATE_BLACK;
    public byte x;
    public byte y;
    public int color;

    public Point2(byte x, byte y) {
        this.x = x;
        this.y = y;
        this.color = -1;
    }

    public void setY(byte style) {
        if (CustomizationManager.isValidCoordinate(style)) {
            this.y = style;
        }

    }

    public void setX(byte colorId) {
        if (CustomizationManager.isValidFontStyle(colorId)) {
            this.x = colorId;
        }

    }

    public Point2(byte x, byte y, int color) {
        this.x = x;
        this.y = y;
        this.color = color;
    }
}
