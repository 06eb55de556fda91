package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart's YAxis (the library is not served; see README): a vertical axis on
 * the left or the right, with 10 % space above and below the data unless a bound is set.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    private final AxisDependency mAxisDependency;
    private boolean mDrawZeroLine;
    private int mZeroLineColor = Color.GRAY;
    private boolean mDrawTopYLabelEntry = true;
    private float mSpacePercent = 10f;

    public YAxis(AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }

    public int getZeroLineColor() {
        return mZeroLineColor;
    }

    /** Whether the highest label is drawn. */
    public void setDrawTopYLabelEntry(boolean enabled) {
        mDrawTopYLabelEntry = enabled;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return mDrawTopYLabelEntry;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        if (range == 0f) {
            // For a flat range, the library moves both ends out by 1 before spacing. Here, 5 and 5
            // give a range of 5 and a space of 0.5.
            range = Math.max(1f, Math.abs(dataMax));
        }
        float space = range / 100f * mSpacePercent;
        setSpaceMin(space);
        setSpaceMax(space);
        super.calculate(dataMin, dataMax);
    }
}
