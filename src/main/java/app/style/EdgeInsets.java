/*
 * Four byte-sized insets given in top, right, bottom, left order, with shared ZERO, ONE and TWO
 * instances and a helper that tests whether four values match.
 */
package app.style;

import app.dispatch.TextBuilder;

public class EdgeInsets {
    /**
     * These instances are shared and their fields are public and writable, so changing one changes
     * it for every user.
     */
    public static EdgeInsets ZERO = new EdgeInsets((byte)0, (byte)0, (byte)0, (byte)0);
    public static EdgeInsets ONE = new EdgeInsets((byte)1, (byte)1, (byte)1, (byte)1);
    public static EdgeInsets TWO = new EdgeInsets((byte)2, (byte)2, (byte)2, (byte)2);
    public byte right = 0;
    public byte top = 0;
    public byte bottom = 0;
    public byte left = 0;

    public EdgeInsets(byte top, byte right, byte bottom, byte left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    @Override
    public String toString() {
        return TextBuilder.create("[top=").append(this.top).append(", right=").append(this.right).append(", bottom=").append(this.bottom).append(", left=").append(this.left).append("]").toString();
    }

    public static boolean allEqual(byte a, byte b, byte c, byte d) {
        return a == b && b == c && c == d;
    }
}
