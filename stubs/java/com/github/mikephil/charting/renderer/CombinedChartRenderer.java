package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's CombinedChartRenderer (the library is not served; see README): one
 * renderer for each kind of data the combined chart holds, made in its draw order by
 * createRenderers, and drawn in that order.
 */
public class CombinedChartRenderer extends DataRenderer {

    protected final List<DataRenderer> mRenderers = new ArrayList<DataRenderer>();
    protected final WeakReference<Chart> mChart;

    public CombinedChartRenderer(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = new WeakReference<Chart>(chart);
        createRenderers();
    }

    /** Makes a renderer for the bar data and one for the line data, as the chart holds them. */
    public void createRenderers() {
        mRenderers.clear();
        CombinedChart chart = (CombinedChart) mChart.get();
        if (chart == null) {
            return;
        }
        // Bubble, candle and scatter orders are skipped here; MPAndroidChart's version also makes
        // renderers for them.
        for (CombinedChart.DrawOrder order : chart.getDrawOrder()) {
            if (order == CombinedChart.DrawOrder.BAR && chart.getBarData() != null) {
                mRenderers.add(new BarChartRenderer(chart, mAnimator, mViewPortHandler));
            } else if (order == CombinedChart.DrawOrder.LINE && chart.getLineData() != null) {
                mRenderers.add(new LineChartRenderer(chart, mAnimator, mViewPortHandler));
            }
        }
    }

    @Override
    public void drawData(Canvas c) {
        for (DataRenderer renderer : mRenderers) {
            renderer.drawData(c);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        for (DataRenderer renderer : mRenderers) {
            renderer.drawValues(c);
        }
    }

    /** Hands each renderer the highlights of its own data. */
    @Override
    @SuppressWarnings("rawtypes")
    public void drawHighlighted(Canvas c, Highlight[] highlights) {
        CombinedChart chart = (CombinedChart) mChart.get();
        if (chart == null || highlights == null || !(chart.getData() instanceof CombinedData)) {
            return;
        }
        List<ChartData> all = ((CombinedData) chart.getData()).getAllData();
        for (DataRenderer renderer : mRenderers) {
            ChartData data = null;
            if (renderer instanceof BarChartRenderer) {
                data = chart.getBarData();
            } else if (renderer instanceof LineChartRenderer) {
                data = chart.getLineData();
            }
            int dataIndex = all.indexOf(data);
            List<Highlight> own = new ArrayList<Highlight>();
            for (Highlight h : highlights) {
                // A highlight whose data index is -1 reaches no renderer here; MPAndroidChart
                // passes such highlights to every renderer.
                if (h.getDataIndex() == dataIndex) {
                    own.add(h);
                }
            }
            renderer.drawHighlighted(c, own.toArray(new Highlight[own.size()]));
        }
    }
}
