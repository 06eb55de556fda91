package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's CombinedData (the library is not served; see README): bar data and
 * line data drawn in one chart. Its data sets are those of both, bars first.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CombinedData extends ChartData<DataSet> {

    private BarData mBarData;
    private LineData mLineData;

    public CombinedData() {
        super();
    }

    public void setData(BarData data) {
        mBarData = data;
    }

    public void setData(LineData data) {
        mLineData = data;
    }

    public BarData getBarData() {
        return mBarData;
    }

    public LineData getLineData() {
        return mLineData;
    }

    /** The bar data and the line data that are set, in this order. */
    public List<ChartData> getAllData() {
        List<ChartData> all = new ArrayList<ChartData>();
        if (mBarData != null) {
            all.add(mBarData);
        }
        if (mLineData != null) {
            all.add(mLineData);
        }
        return all;
    }

    @Override
    public List<DataSet> getDataSets() {
        List<DataSet> sets = new ArrayList<DataSet>();
        for (ChartData data : getAllData()) {
            sets.addAll(data.getDataSets());
        }
        return sets;
    }

}
