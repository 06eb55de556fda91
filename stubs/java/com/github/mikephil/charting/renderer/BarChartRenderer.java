package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart's BarChartRenderer (the library is not served; see README): draws each
 * entry as a bar from 0 to its value, a stacked entry as its segments (positive ones upwards,
 * negative ones downwards, each in the set's colour for its segment), and the value above the bar.
 */
public class BarChartRenderer extends DataRenderer {

    protected final BarDataProvider mChart;
    private final RectF mBarRect = new RectF();

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    private void setBarRect(BarDataSet set, float x, float from, float to, float halfWidth) {
        MPPointF low = mChart.getPixelForValues(x - halfWidth, from, set.getAxisDependency());
        MPPointF high = mChart.getPixelForValues(x + halfWidth, to, set.getAxisDependency());
        mBarRect.set(low.x, Math.min(low.y, high.y), high.x, Math.max(low.y, high.y));
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) {
            return;
        }
        float half = data.getBarWidth() / 2f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BarDataSet set = (BarDataSet) data.getSet(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                if (mChart.isDrawBarShadowEnabled()) {
                    setBarRect(set, entry.getX(), 0f, 0f, half);
                    mRenderPaint.setColor(set.getBarShadowColor());
                    c.drawRect(mBarRect.left, mViewPortHandler.contentTop(), mBarRect.right, mViewPortHandler.contentBottom(), mRenderPaint);
                }
                float[] vals = entry.getYVals();
                if (vals == null) {
                    setBarRect(set, entry.getX(), 0f, entry.getY() * mAnimator.getPhaseY(), half);
                    mRenderPaint.setColor(set.getColor(j));
                    c.drawRect(mBarRect, mRenderPaint);
                    continue;
                }
                // Stacked segments are not scaled by the Y animation phase here, unlike single
                // bars and unlike MPAndroidChart; the X animation phase is not used by this
                // renderer at all.
                float positive = 0f;
                float negative = 0f;
                for (int k = 0; k < vals.length; k++) {
                    float from;
                    float to;
                    if (vals[k] >= 0) {
                        from = positive;
                        positive += vals[k];
                        to = positive;
                    } else {
                        from = negative;
                        negative += vals[k];
                        to = negative;
                    }
                    setBarRect(set, entry.getX(), from, to, half);
                    mRenderPaint.setColor(set.getColor(k));
                    c.drawRect(mBarRect, mRenderPaint);
                }
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) {
            return;
        }
        float offset = Utils.convertDpToPixel(4.5f);
        boolean above = mChart.isDrawValueAboveBarEnabled();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BarDataSet set = (BarDataSet) data.getSet(i);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            applyValueTextStyle(set);
            float textHeight = Utils.calcTextHeight(mValuePaint, "8");
            IValueFormatter formatter = set.getValueFormatter();
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                // A stacked entry gets one value text at the end of its total here; MPAndroidChart
                // draws each segment's value.
                float value = entry.getY();
                float end = value >= 0 ? entry.getPositiveSum() : entry.getNegativeSum();
                MPPointF point = mChart.getPixelForValues(entry.getX(), end * mAnimator.getPhaseY(), set.getAxisDependency());
                // Above the end of the bar (below it for a negative value), or just inside it.
                boolean outside = above == (value >= 0);
                float y = outside ? point.y - offset : point.y + offset + textHeight;
                if (value < 0) {
                    y = outside ? point.y + offset + textHeight : point.y - offset;
                }
                drawValue(c, formatter, value, entry, i, point.x, y, set.getValueTextColor(j));
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] highlights) {
        BarData data = mChart.getBarData();
        if (data == null || highlights == null) {
            return;
        }
        float half = data.getBarWidth() / 2f;
        for (Highlight h : highlights) {
            if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= data.getDataSetCount()) {
                continue;
            }
            BarDataSet set = (BarDataSet) data.getSet(h.getDataSetIndex());
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                if (entry.getX() != h.getX()) {
                    continue;
                }
                // The whole bar is highlighted even when the highlight names a stack segment;
                // MPAndroidChart highlights only that segment unless full-bar highlighting is on.
                setBarRect(set, entry.getX(), entry.getNegativeSum(), entry.getPositiveSum(), half);
                mHighlightPaint.setStyle(android.graphics.Paint.Style.FILL);
                // A fixed black at alpha 120 here; MPAndroidChart takes the set's highlight colour
                // and highlight alpha.
                mHighlightPaint.setColor(Color.BLACK);
                mHighlightPaint.setAlpha(120);
                c.drawRect(mBarRect, mHighlightPaint);
            }
        }
    }
}
