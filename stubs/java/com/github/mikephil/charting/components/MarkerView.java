package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.lang.ref.WeakReference;

/**
 * Stand-in for MPAndroidChart's MarkerView (the library is not served; see README): a layout shown
 * over the chart at the highlighted value. Subclasses fill it in refreshContent.
 */
public class MarkerView extends RelativeLayout {

    private WeakReference<Chart> mChart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        // Only inflates in this stub. The library's constructor also measures and lays the view
        // out, so here the marker's size stays zero until refreshContent runs.
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(Chart chart) {
        mChart = new WeakReference<Chart>(chart);
    }

    public Chart getChartView() {
        return mChart == null ? null : mChart.get();
    }

    /** Where the marker's top left corner sits relative to the highlighted point. */
    public MPPointF getOffset() {
        return new MPPointF(0f, 0f);
    }

    /** Shows the entry; the base measures and lays the marker out for its new content. */
    public void refreshContent(Entry entry, Highlight highlight) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Draws the marker at the point, kept inside the chart. */
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffset();
        float x = posX + offset.x;
        float y = posY + offset.y;
        Chart chart = getChartView();
        if (chart != null) {
            x = Math.max(0f, Math.min(x, chart.getWidth() - getWidth()));
            y = Math.max(0f, Math.min(y, chart.getHeight() - getHeight()));
        }
        int save = canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restoreToCount(save);
    }
}
