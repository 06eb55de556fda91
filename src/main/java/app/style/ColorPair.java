/*
 * Holds two int colours and a byte alpha, and reports either one colour or the average of both,
 * passed through ColorUtils.gammaCorrect when the flag is set. A pair counts as blended when alpha
 * is positive and the colours differ. When blended, getColor throws while getMixedColor averages.
 * A negative colour is skipped when choosing a single colour.
 */
package app.style;

import app.imagecodec.ColorUtils;

public class ColorPair {
    public final boolean gammaCorrected;
    public int second;
    public int first;
    public byte alpha;

    /**
     * Rejects only the case where both colours are negative; the setters can still produce that
     * case later, after which getColor throws.
     */
    public ColorPair(int a, int b, byte c, boolean gammaCorrected) {
        this.first = a;
        this.second = b;
        this.alpha = c;
        if (a < 0 && b < 0) {
            throw new IllegalArgumentException();
        } else {
            this.gammaCorrected = gammaCorrected;
        }
    }

    public final int applyCorrection(int color) {
        return gammaCorrected ? ColorUtils.gammaCorrect(color) : color;
    }

    public int getFirstColor() {
        return applyCorrection(first);
    }

    public int getSecondColor() {
        return applyCorrection(second);
    }

    public int getMixedColor() {
        if (isBlended()) {
            int i1 = 0;

            // average the two colours channel by channel (blue, green, red)
            for (int x = 0; x < 3; ++x) {
                int bitShiftPerByte = x * 8;
                int firstChannel = (this.first >> bitShiftPerByte) & 255;
                int secondChannel = (this.second >> bitShiftPerByte) & 255;
                // Integer division rounds down, so channels 0xFF and 0x01 average to 0x80. Bits 24
                // to 31 of both inputs are dropped, so the top byte of the result is zero.
                int averageChannel = (firstChannel + secondChannel) / 2;
                i1 |= (averageChannel & 255) << bitShiftPerByte;
            }

            return applyCorrection(i1);
        } else {
            return getColor();
        }
    }

    public int getColor() {
        if (isBlended() || this.first < 0 && this.second < 0) {
            throw new IllegalStateException();
        } else {
            return applyCorrection(this.first >= 0 ? this.first : this.second);
        }
    }

    public boolean isBlended() {
        // alpha is a signed byte, so stored values of 128 and above read as negative and never
        // count as blended.
        return this.alpha > 0 && this.first != this.second;
    }

    public void setFirst(int color) {
        this.first = color;
    }

    public void setSecond(int color) {
        this.second = color;
    }

    public void setAlpha(byte alpha) {
        this.alpha = alpha;
    }
}
