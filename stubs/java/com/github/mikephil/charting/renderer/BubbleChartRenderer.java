package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart's BubbleChartRenderer (the library is not served; see README). This
 * replacement holds no bubble data (CombinedChart.getBubbleData() is always null), so a
 * combined chart never makes this renderer and it draws nothing.
 */
public class BubbleChartRenderer extends DataRenderer {

    /**
     * The chart argument is not kept here, while MPAndroidChart's renderer keeps it to read bubble
     * data.
     */
    public BubbleChartRenderer(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
    }

    @Override
    public void drawData(Canvas c) {
    }

    @Override
    public void drawValues(Canvas c) {
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] highlights) {
    }
}
