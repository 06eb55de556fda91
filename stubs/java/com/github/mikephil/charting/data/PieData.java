package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's PieData (the library is not served; see README): the slices of a
 * pie chart. A pie draws one set, the first.
 */
public class PieData extends ChartData<PieDataSet> {

    public PieData() {
        super();
    }

    public PieDataSet getDataSet() {
        // Null with no sets here; MPAndroidChart's PieData throws instead.
        return getDataSetCount() > 0 ? getDataSets().get(0) : null;
    }
}
