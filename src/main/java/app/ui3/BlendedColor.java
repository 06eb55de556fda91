/*
 * Keeps two packed colors, start and end, and answers color queries from them: either one on
 * request, their channel-by-channel average when the inherited blended flag is set, or otherwise a
 * single one.
 */
package app.ui3;

import app.style.ColorPair;

public class BlendedColor extends ColorPair {

    public final int end;
    public final int start;

    public BlendedColor(int start, int end, byte opacity) {
        super(1, 1, opacity, true);
        this.start = start;
        this.end = end;
    }

    @Override
    public int getFirstColor() {
        return start;
    }

    @Override
    public int getSecondColor() {
        return end;
    }

    @Override
    public int getMixedColor() {
        if (isBlended()) {
            int resultColor = 0;
            // Averages the bytes at shifts 0, 8 and 16, rounding down, so 0xFF0000 and 0x000000
            // give 0x7F0000; bits 24 to 31 of the result stay zero.
            for (int shift = 0; shift < 24; shift = shift + 8) {
                int average = (((start >> shift) & 0xFF) + ((end >> shift) & 0xFF)) / 2;
                int colorChannelMask = 0xFF << shift;
                int colorChannelValue = (average << shift) & colorChannelMask;
                resultColor |= colorChannelValue;
            }
            return resultColor;
        }
        return getColor();
    }

    @Override
    public int getColor() {
        // A value with bit 31 set counts as negative here and is skipped.
        if (!isBlended()) {
            if (start >= 0) return start;
            else if (end >= 0) return end;
        }
        throw new IllegalStateException();
    }

}
