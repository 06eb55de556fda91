/*
 * Unlike MPAndroidChart, where renderers map values through the chart's transformer, this provider
 * itself declares getPixelForValues.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Stand-in for MPAndroidChart's BarDataProvider (the library is not served; see README): what a
 * bar renderer reads from its chart.
 */
public interface BarDataProvider {

    BarData getBarData();

    boolean isDrawValueAboveBarEnabled();

    boolean isDrawBarShadowEnabled();

    /** The pixel of a value drawn against the given axis. */
    MPPointF getPixelForValues(float x, float y, YAxis.AxisDependency axis);
}
