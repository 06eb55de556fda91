package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart's LineChartRenderer (the library is not served; see README): draws
 * each set as a line through its entries in order (straight, or a smooth cubic curve), the area
 * below it when filled, a circle at each point, and the value above each point.
 */
public class LineChartRenderer extends DataRenderer {

    private static final float CUBIC_INTENSITY = 0.2f;

    protected final LineDataProvider mChart;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    private MPPointF[] points(LineDataSet set) {
        MPPointF[] points = new MPPointF[set.getEntryCount()];
        for (int j = 0; j < points.length; j++) {
            Entry entry = set.getEntryForIndex(j);
            points[j] = mChart.getPixelForValues(entry.getX(), entry.getY() * mAnimator.getPhaseY(), set.getAxisDependency());
        }
        return points;
    }

    private Path linePath(LineDataSet set, MPPointF[] p) {
        Path path = new Path();
        path.moveTo(p[0].x, p[0].y);
        for (int j = 1; j < p.length; j++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // The tangent at a point follows its two neighbours.
                MPPointF before = p[Math.max(j - 2, 0)];
                MPPointF after = p[Math.min(j + 1, p.length - 1)];
                float c1x = p[j - 1].x + (p[j].x - before.x) * CUBIC_INTENSITY;
                float c1y = p[j - 1].y + (p[j].y - before.y) * CUBIC_INTENSITY;
                float c2x = p[j].x - (after.x - p[j - 1].x) * CUBIC_INTENSITY;
                float c2y = p[j].y - (after.y - p[j - 1].y) * CUBIC_INTENSITY;
                path.cubicTo(c1x, c1y, c2x, c2y, p[j].x, p[j].y);
            } else {
                path.lineTo(p[j].x, p[j].y);
            }
        }
        return path;
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = (LineDataSet) data.getSet(i);
            if (set.getEntryCount() == 0) {
                continue;
            }
            MPPointF[] p = points(set);
            Path line = linePath(set, p);
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                // The fill runs down to the bottom of the content area here; MPAndroidChart fills
                // down to the line its fill formatter gives.
                fill.lineTo(p[p.length - 1].x, mViewPortHandler.contentBottom());
                fill.lineTo(p[0].x, mViewPortHandler.contentBottom());
                fill.close();
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(set.getFillColor());
                mRenderPaint.setAlpha(set.getFillAlpha());
                c.drawPath(fill, mRenderPaint);
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            // One colour for the whole line here; in linear mode MPAndroidChart colours each
            // segment by its own colour when a set has several.
            mRenderPaint.setColor(set.getColor(0));
            c.drawPath(line, mRenderPaint);
            mRenderPaint.setStyle(Paint.Style.FILL);
            // Circles and holes are always drawn here, the hole at half the radius; MPAndroidChart
            // can switch either off and sizes the hole by its own radius setting.
            for (MPPointF point : p) {
                mRenderPaint.setColor(set.getCircleColor());
                c.drawCircle(point.x, point.y, set.getCircleRadius(), mRenderPaint);
                mRenderPaint.setColor(set.getCircleHoleColor());
                c.drawCircle(point.x, point.y, set.getCircleRadius() / 2f, mRenderPaint);
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = (LineDataSet) data.getSet(i);
            if (!set.isDrawValuesEnabled() || set.getEntryCount() == 0) {
                continue;
            }
            applyValueTextStyle(set);
            IValueFormatter formatter = set.getValueFormatter();
            float offset = set.getCircleRadius() * 1.75f;
            MPPointF[] p = points(set);
            for (int j = 0; j < p.length; j++) {
                Entry entry = set.getEntryForIndex(j);
                drawValue(c, formatter, entry.getY(), entry, i, p[j].x, p[j].y - offset, set.getValueTextColor(j));
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] highlights) {
        LineData data = mChart.getLineData();
        if (data == null || highlights == null) {
            return;
        }
        for (Highlight h : highlights) {
            if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= data.getDataSetCount()) {
                continue;
            }
            LineDataSet set = (LineDataSet) data.getSet(h.getDataSetIndex());
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry entry = set.getEntryForIndex(j);
                if (entry.getX() != h.getX()) {
                    continue;
                }
                // The Y animation phase is not applied here, unlike drawData; MPAndroidChart
                // scales the highlighted point's y by it.
                MPPointF point = mChart.getPixelForValues(entry.getX(), entry.getY(), set.getAxisDependency());
                mHighlightPaint.setStyle(Paint.Style.STROKE);
                // MPAndroidChart takes the set's highlight line width and can turn off either
                // line; here both are always drawn at this width.
                mHighlightPaint.setStrokeWidth(set.getLineWidth() / 2f + 1f);
                mHighlightPaint.setColor(set.getHighLightColor());
                c.drawLine(point.x, mViewPortHandler.contentTop(), point.x, mViewPortHandler.contentBottom(), mHighlightPaint);
                c.drawLine(mViewPortHandler.contentLeft(), point.y, mViewPortHandler.contentRight(), point.y, mHighlightPaint);
            }
        }
    }
}
