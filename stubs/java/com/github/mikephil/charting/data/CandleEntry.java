package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's CandleEntry (the library is not served; see README): an entry with
 * a high and a low value, its y halfway between them. The project only reads its high value.
 */
public class CandleEntry extends Entry {

    private final float high;
    private final float low;

    public CandleEntry(float x, float high, float low) {
        // Takes no open and close values, which the library's constructor also requires.
        super(x, (high + low) / 2f);
        this.high = high;
        this.low = low;
    }

    public float getHigh() {
        return high;
    }

    public float getLow() {
        return low;
    }
}
