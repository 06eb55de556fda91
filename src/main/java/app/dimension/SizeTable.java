/*
 * Static lookup from a byte width mode to a fixed column width.
 */
package app.dimension;

/**
 * The fixed column widths that a positive width mode selects, in characters of the column's text
 * style: mode 1 is the narrowest; modes past the table take the widest.
 */
public final class SizeTable {
    public static final int[] WIDTHS = {0, 4, 8, 12, 16, 24, 32, 48};

    private SizeTable() {
    }

    public static int getWidth(byte mode) {
        // Zero and negative modes give 0, which also keeps negative indexes out of the table.
        if (mode <= 0) {
            return 0;
        }
        // Mode 3 gives 12; mode 9 is clamped to index 7 and gives 48.
        return WIDTHS[Math.min(mode, WIDTHS.length - 1)];
    }
}
