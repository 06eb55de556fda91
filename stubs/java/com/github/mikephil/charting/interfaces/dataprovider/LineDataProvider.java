/*
 * Unlike MPAndroidChart, where renderers map values through the chart's transformer, this provider
 * itself declares getPixelForValues.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Stand-in for MPAndroidChart's LineDataProvider (the library is not served; see README): what a
 * line renderer reads from its chart.
 */
public interface LineDataProvider {

    LineData getLineData();

    /** The pixel of a value drawn against the given axis. */
    MPPointF getPixelForValues(float x, float y, YAxis.AxisDependency axis);
}
