package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarDataSet (the library is not served; see README): bars, plain or
 * stacked, with a label for each stack segment.
 */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private String[] mStackLabels = new String[]{"Stack"};
    private int mBarShadowColor = Color.rgb(215, 215, 215);

    public BarDataSet(List<BarEntry> entries, String label) {
        // Keeps the DataSet highlight colour, while the library's BarDataSet constructor sets it
        // to black.
        super(entries, label);
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }

    public String[] getStackLabels() {
        return mStackLabels;
    }

    /** The largest number of segments of an entry; 1 when no entry is stacked. */
    public int getStackSize() {
        int size = 1;
        for (BarEntry entry : mEntries) {
            if (entry.getYVals() != null) {
                size = Math.max(size, entry.getYVals().length);
            }
        }
        return size;
    }

    public boolean isStacked() {
        return getStackSize() > 1;
    }

    public int getBarShadowColor() {
        return mBarShadowColor;
    }

    @Override
    protected float entryLow(BarEntry entry) {
        return entry.getYVals() == null ? entry.getY() : entry.getNegativeSum();
    }

    @Override
    protected float entryHigh(BarEntry entry) {
        return entry.getYVals() == null ? entry.getY() : entry.getPositiveSum();
    }
}
