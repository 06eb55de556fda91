/*
 * Hands bar and line data to a combined renderer whose sub-renderers are rebuilt whenever data is
 * set. Highlights search every data set of the combined data, and with full-bar highlighting a
 * stacked bar is picked whole.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's CombinedChart (the library is not served; see README): bars and
 * lines in one chart, drawn in the draw order by a CombinedChartRenderer. This replacement holds
 * bar and line data only.
 */
@SuppressWarnings("rawtypes")
public class CombinedChart extends BarLineChartBase implements BarDataProvider, LineDataProvider {

    public enum DrawOrder {
        BAR,
        BUBBLE,
        LINE,
        CANDLE,
        SCATTER
    }

    private DrawOrder[] mDrawOrder = new DrawOrder[]{DrawOrder.BAR, DrawOrder.BUBBLE, DrawOrder.LINE, DrawOrder.CANDLE, DrawOrder.SCATTER};
    private boolean mDrawBarShadow;
    private boolean mHighlightFullBar;

    public CombinedChart(Context context) {
        super(context);
        mRenderer = new CombinedChartRenderer(this, mAnimator, mViewPortHandler);
    }

    /** Sets the data and remakes the renderers of the combined renderer for it. */
    @Override
    public void setData(ChartData data) {
        super.setData(data);
        if (mRenderer instanceof CombinedChartRenderer) {
            ((CombinedChartRenderer) mRenderer).createRenderers();
        }
    }

    public void setDrawOrder(DrawOrder[] order) {
        if (order != null && order.length > 0) {
            mDrawOrder = order;
        }
    }

    public DrawOrder[] getDrawOrder() {
        return mDrawOrder;
    }

    @Override
    public BarData getBarData() {
        return mData instanceof CombinedData ? ((CombinedData) mData).getBarData() : null;
    }

    @Override
    public LineData getLineData() {
        return mData instanceof CombinedData ? ((CombinedData) mData).getLineData() : null;
    }

    /** Always null: this replacement holds no bubble data. */
    public ChartData getBubbleData() {
        return null;
    }

    /** Always null: this replacement holds no candle data. */
    public ChartData getCandleData() {
        return null;
    }

    /** Always null: this replacement holds no scatter data. */
    public ChartData getScatterData() {
        return null;
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    @Override
    public boolean isDrawBarShadowEnabled() {
        return mDrawBarShadow;
    }

    /**
     * Fixed true in this stub, while the library's CombinedChart defaults to true but lets
     * setDrawValueAboveBar turn it off.
     */
    @Override
    public boolean isDrawValueAboveBarEnabled() {
        return true;
    }

    /** Whether a tap on a stacked bar highlights the whole bar rather than a segment. */
    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBar = enabled;
    }

    @Override
    protected int stackIndex(com.github.mikephil.charting.data.Entry entry, float value) {
        return mHighlightFullBar ? -1 : super.stackIndex(entry, value);
    }

    @Override
    protected List<ChartData> getHighlightData() {
        return ((CombinedData) mData).getAllData();
    }

    @Override
    protected int highlightDataIndex(int index) {
        return index;
    }
}
