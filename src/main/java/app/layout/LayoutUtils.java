/*
 * Places and sizes items in pixels: centerOffset clamps an item's start within a base, and
 * toPixels measures a run of digits through ValueFormatter.
 */
package app.layout;

import android.content.Context;

import app.format.ValueFormatter;
import app.style.Point2;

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
        // Position 10 with size 40 starts at 0, and an item wider than the base also starts at 0.
        return Math.max(0, Math.min(start, baseSize - size));
    }

    /**
     * The width in pixels of a column chars characters wide in the text style (a digit's width a
     * character), as the main menu's table sizes its fixed-width columns.
     */
    public static int toPixels(int chars, Point2 style, Context context) {
        // Zero chars give empty text and a width of 0; a negative count makes the StringBuilder
        // constructor throw.
        StringBuilder text = new StringBuilder(chars);
        for (int i = 0; i < chars; i++) {
            text.append('0');
        }
        return ValueFormatter.measureTextWidth(text.toString(), style, context);
    }
}
