/*
 * Builds its line renderer at construction and reads its data as LineData.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;

/**
 * Stand-in for MPAndroidChart's LineChart (the library is not served; see README): a chart of
 * lines, drawn by a LineChartRenderer.
 */
public class LineChart extends BarLineChartBase implements LineDataProvider {

    public LineChart(Context context) {
        super(context);
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    public LineData getLineData() {
        return (LineData) mData;
    }
}
