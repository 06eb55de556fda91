package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;

/**
 * Stand-in for MPAndroidChart's IBarDataSet (the library is not served; see README): the type under
 * which bar data holds its sets. BarDataSet is the one implementation.
 */
public interface IBarDataSet {

    void setAxisDependency(YAxis.AxisDependency dependency);

    int getEntryCount();
}
