package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's DataSet (the library is not served; see README): the entries of
 * one series with its label, colours, value text and the y axis it is drawn against. Every data
 * set of this replacement is a DataSet.
 */
public abstract class DataSet<T extends Entry> {

    private static final IValueFormatter DEFAULT_FORMATTER = new IValueFormatter() {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return new DecimalFormat("#,##0.##").format(value);
        }
    };

    protected final List<T> mEntries;
    private String mLabel;
    private final List<Integer> mColors = new ArrayList<Integer>();
    private final List<Integer> mValueColors = new ArrayList<Integer>();
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private boolean mDrawValues = true;
    private boolean mDrawIcons = true;
    /**
     * Starts at 17 dp converted to pixels, while the library starts it at 17 unconverted and
     * converts only in setValueTextSize.
     */
    private float mValueTextSize = Utils.convertDpToPixel(17f);
    private Typeface mValueTypeface;
    private IValueFormatter mValueFormatter;
    private int mHighlightColor = Color.rgb(255, 187, 115);

    public DataSet(List<T> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<T>();
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
        mValueColors.add(Color.BLACK);
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public List<T> getEntries() {
        return mEntries;
    }

    /** Adds the entry behind every entry whose x is not greater, so the set stays ordered by x. */
    public void addEntryOrdered(T entry) {
        int position = mEntries.size();
        while (position > 0 && mEntries.get(position - 1).getX() > entry.getX()) {
            position--;
        }
        mEntries.add(position, entry);
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setColors(List<Integer> colors) {
        mColors.clear();
        mColors.addAll(colors);
    }

    public void setColors(int... colors) {
        mColors.clear();
        for (int color : colors) {
            mColors.add(color);
        }
    }

    /** The colour of the entry (or stack segment) at index; the colours repeat. */
    public int getColor(int index) {
        // Gives black when no colour is set, while the library's getColor takes the index modulo
        // the empty list's size and throws.
        return mColors.isEmpty() ? Color.BLACK : mColors.get(index % mColors.size());
    }

    public int getColorCount() {
        return mColors.size();
    }

    public void setValueTextColor(int color) {
        mValueColors.clear();
        mValueColors.add(color);
    }

    public void setValueTextColors(List<Integer> colors) {
        mValueColors.clear();
        mValueColors.addAll(colors);
    }

    public int getValueTextColor(int index) {
        // Gives black when the list is empty, where the library throws, as with getColor.
        return mValueColors.isEmpty() ? Color.BLACK : mValueColors.get(index % mValueColors.size());
    }

    /** The size in dp. */
    public void setValueTextSize(float size) {
        mValueTextSize = Utils.convertDpToPixel(size);
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueTypeface(Typeface typeface) {
        mValueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return mValueTypeface;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public IValueFormatter getValueFormatter() {
        return mValueFormatter != null ? mValueFormatter : DEFAULT_FORMATTER;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setDrawIcons(boolean enabled) {
        mDrawIcons = enabled;
    }

    public boolean isDrawIconsEnabled() {
        return mDrawIcons;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public int getHighLightColor() {
        return mHighlightColor;
    }

    public float getYMin() {
        // Walks the entries on every call, so entries changed in place count at once, while the
        // library's DataSet returns cached bounds.
        float min = Float.MAX_VALUE;
        for (T entry : mEntries) {
            min = Math.min(min, entryLow(entry));
        }
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T entry : mEntries) {
            max = Math.max(max, entryHigh(entry));
        }
        return max;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T entry : mEntries) {
            min = Math.min(min, entry.getX());
        }
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T entry : mEntries) {
            max = Math.max(max, entry.getX());
        }
        return max;
    }

    /** The lowest value the entry reaches on its axis; a stacked bar reaches its negative sum. */
    protected float entryLow(T entry) {
        return entry.getY();
    }

    protected float entryHigh(T entry) {
        return entry.getY();
    }
}
