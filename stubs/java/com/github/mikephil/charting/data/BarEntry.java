package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarEntry (the library is not served; see README): one bar, or one
 * stacked bar whose segments are the given values; its y is then their sum.
 */
public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
        this.yVals = null;
    }

    public BarEntry(float x, float[] vals, Object data) {
        super(x, sum(vals), data);
        this.yVals = vals;
    }

    private static float sum(float[] vals) {
        float total = 0f;
        if (vals != null) {
            for (float v : vals) {
                total += v;
            }
        }
        return total;
    }

    /** The stacked values, or null for a plain bar. */
    public float[] getYVals() {
        return yVals;
    }

    public boolean isStacked() {
        return yVals != null;
    }

    public float getPositiveSum() {
        if (yVals == null) {
            return Math.max(getY(), 0f);
        }
        float total = 0f;
        for (float v : yVals) {
            if (v > 0) {
                total += v;
            }
        }
        return total;
    }

    /**
     * The sign differs from the library: {3, -2} gives -2 here and 2 there, and a plain bar gives
     * min(y, 0) here and 0 there.
     */
    public float getNegativeSum() {
        if (yVals == null) {
            return Math.min(getY(), 0f);
        }
        float total = 0f;
        for (float v : yVals) {
            if (v < 0) {
                total += v;
            }
        }
        return total;
    }
}
