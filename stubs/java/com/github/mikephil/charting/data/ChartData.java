package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's ChartData (the library is not served; see README): the data sets of
 * a chart, with setters that apply to every set and the range that the sets span.
 */
public class ChartData<T> {

    protected final List<T> mDataSets;

    public ChartData() {
        this(new ArrayList<T>());
    }

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return getDataSets().size();
    }

    public void addDataSet(T dataSet) {
        if (dataSet != null) {
            mDataSets.add(dataSet);
        }
    }

    /** The set at index as a DataSet, which every set of this replacement is. */
    @SuppressWarnings("rawtypes")
    public DataSet getSet(int index) {
        return (DataSet) getDataSets().get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (int i = 0; i < getDataSetCount(); i++) {
            count += getSet(i).getEntryCount();
        }
        return count;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        for (int i = 0; i < getDataSetCount(); i++) {
            getSet(i).setValueFormatter(formatter);
        }
    }

    public void setValueTypeface(Typeface typeface) {
        for (int i = 0; i < getDataSetCount(); i++) {
            getSet(i).setValueTypeface(typeface);
        }
    }

    /** The size in dp. */
    public void setValueTextSize(float size) {
        for (int i = 0; i < getDataSetCount(); i++) {
            getSet(i).setValueTextSize(size);
        }
    }

    public void setValueTextColor(int color) {
        for (int i = 0; i < getDataSetCount(); i++) {
            getSet(i).setValueTextColor(color);
        }
    }

    public void setValueTextColors(List<Integer> colors) {
        for (int i = 0; i < getDataSetCount(); i++) {
            getSet(i).setValueTextColors(colors);
        }
    }

    public void setDrawValues(boolean enabled) {
        for (int i = 0; i < getDataSetCount(); i++) {
            getSet(i).setDrawValues(enabled);
        }
    }

    public float getXMin() {
        // Computed from the sets on every call, while the library's ChartData returns bounds that
        // calcMinMax caches and notifyDataChanged reruns.
        float min = Float.MAX_VALUE;
        for (int i = 0; i < getDataSetCount(); i++) {
            min = Math.min(min, getSet(i).getXMin());
        }
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < getDataSetCount(); i++) {
            max = Math.max(max, getSet(i).getXMax());
        }
        return max;
    }

    /** The lowest y of the sets drawn against the given axis, or of all sets when none is. */
    public float getYMin(YAxis.AxisDependency axis) {
        float min = Float.MAX_VALUE;
        float all = Float.MAX_VALUE;
        for (int i = 0; i < getDataSetCount(); i++) {
            DataSet<?> set = getSet(i);
            if (set.getEntryCount() == 0) {
                continue;
            }
            all = Math.min(all, set.getYMin());
            if (set.getAxisDependency() == axis) {
                min = Math.min(min, set.getYMin());
            }
        }
        return min != Float.MAX_VALUE ? min : all;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        float max = -Float.MAX_VALUE;
        float all = -Float.MAX_VALUE;
        for (int i = 0; i < getDataSetCount(); i++) {
            DataSet<?> set = getSet(i);
            if (set.getEntryCount() == 0) {
                continue;
            }
            all = Math.max(all, set.getYMax());
            if (set.getAxisDependency() == axis) {
                max = Math.max(max, set.getYMax());
            }
        }
        return max != -Float.MAX_VALUE ? max : all;
    }
}
