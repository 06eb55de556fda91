package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart's PieChartRenderer (the library is not served; see README): draws the
 * slices clockwise from the chart's rotation angle, each as large as its share of the total, with
 * the set's space between them, a hole in the middle for a donut, a highlighted slice moved out,
 * and each value (a percentage when the chart uses percent values) in the middle of its slice.
 */
public class PieChartRenderer extends DataRenderer {

    protected final PieChart mChart;
    private final Paint mEntryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mEntryLabelPaint.setColor(Color.WHITE);
        mEntryLabelPaint.setTextAlign(Paint.Align.CENTER);
        mEntryLabelPaint.setTextSize(Utils.convertDpToPixel(13f));
    }

    private PieDataSet dataSet() {
        PieData data = mChart.getData();
        return data == null ? null : data.getDataSet();
    }

    /** The angle each slice starts at, and (as the last element) where the last one ends. */
    private float[] sliceAngles(PieDataSet set) {
        float total = set.getYValueSum();
        float[] angles = new float[set.getEntryCount() + 1];
        angles[0] = mChart.getRotationAngle();
        for (int j = 0; j < set.getEntryCount(); j++) {
            float sweep = total == 0f ? 0f : Math.abs(set.getEntryForIndex(j).getY()) / total * 360f * mAnimator.getPhaseY();
            angles[j + 1] = angles[j] + sweep;
        }
        return angles;
    }

    private MPPointF pointAt(MPPointF center, float radius, float angle) {
        double radians = Math.toRadians(angle);
        return new MPPointF(center.x + (float) (radius * Math.cos(radians)), center.y + (float) (radius * Math.sin(radians)));
    }

    @Override
    public void drawData(Canvas c) {
        PieDataSet set = dataSet();
        if (set == null) {
            return;
        }
        float[] angles = sliceAngles(set);
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        float hole = mChart.getHoleRadius();
        for (int j = 0; j < set.getEntryCount(); j++) {
            float sweep = angles[j + 1] - angles[j];
            if (sweep <= 0f) {
                continue;
            }
            float mid = angles[j] + sweep / 2f;
            MPPointF origin = center;
            if (mChart.needsHighlight(j)) {
                origin = pointAt(center, set.getSelectionShift(), mid);
            }
            // The space between slices, as an angle at the outer edge.
            float space = set.getEntryCount() > 1 ? (float) Math.toDegrees(set.getSliceSpace() / Math.max(radius, 1f)) : 0f;
            float start = angles[j] + space / 2f;
            float drawn = Math.max(sweep - space, 0.1f);
            RectF outer = new RectF(origin.x - radius, origin.y - radius, origin.x + radius, origin.y + radius);
            Path path = new Path();
            if (drawn >= 360f) {
                path.addCircle(origin.x, origin.y, radius, Path.Direction.CW);
                if (hole > 0f) {
                    path.addCircle(origin.x, origin.y, hole, Path.Direction.CCW);
                }
            } else if (hole > 0f) {
                RectF inner = new RectF(origin.x - hole, origin.y - hole, origin.x + hole, origin.y + hole);
                path.arcTo(outer, start, drawn);
                path.arcTo(inner, start + drawn, -drawn);
                path.close();
            } else {
                path.moveTo(origin.x, origin.y);
                path.arcTo(outer, start, drawn);
                path.close();
            }
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(set.getColor(j));
            c.drawPath(path, mRenderPaint);
        }
        // Only the hole is filled here, unlike the library's renderer, which by default also draws
        // a translucent ring around the hole.
        if (hole > 0f && Color.alpha(mChart.getHoleColor()) > 0) {
            mRenderPaint.setColor(mChart.getHoleColor());
            c.drawCircle(center.x, center.y, hole, mRenderPaint);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        PieDataSet set = dataSet();
        if (set == null) {
            return;
        }
        float[] angles = sliceAngles(set);
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        float hole = mChart.getHoleRadius();
        // Values sit halfway through the ring, or halfway out from the centre of a full pie.
        float labelRadius = hole > 0f ? (radius + hole) / 2f : radius * 0.6f;
        float total = set.getYValueSum();
        applyValueTextStyle(set);
        mEntryLabelPaint.setTypeface(mChart.getEntryLabelTypeface());
        IValueFormatter formatter = set.getValueFormatter();
        float lineHeight = Utils.getLineHeight(mValuePaint);
        for (int j = 0; j < set.getEntryCount(); j++) {
            PieEntry entry = set.getEntryForIndex(j);
            float mid = (angles[j] + angles[j + 1]) / 2f;
            MPPointF point = pointAt(center, labelRadius, mid);
            float value = mChart.isUsePercentValuesEnabled() && total != 0f ? entry.getY() / total * 100f : entry.getY();
            if (set.isDrawValuesEnabled()) {
                drawValue(c, formatter, value, entry, 0, point.x, point.y, set.getValueTextColor(j));
            }
            if (mChart.isDrawEntryLabelsEnabled() && entry.getLabel() != null) {
                c.drawText(entry.getLabel(), point.x, point.y + lineHeight, mEntryLabelPaint);
            }
        }
    }

    /** A highlighted slice is drawn moved out by drawData. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] highlights) {
    }

    /** The index of the slice at the angle, measured clockwise from the positive x axis. */
    public int getIndexForAngle(float angle) {
        PieDataSet set = dataSet();
        if (set == null) {
            return -1;
        }
        float[] angles = sliceAngles(set);
        float relative = ((angle - angles[0]) % 360f + 360f) % 360f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            if (relative < angles[j + 1] - angles[0]) {
                return j;
            }
        }
        return -1;
    }

    /** The middle of the slice at index, at the radius of the values. */
    public MPPointF getSliceCenter(int index) {
        PieDataSet set = dataSet();
        float[] angles = sliceAngles(set);
        float mid = (angles[index] + angles[index + 1]) / 2f;
        float hole = mChart.getHoleRadius();
        float radius = mChart.getRadius();
        // Without a hole this uses 0.6 of the radius, as drawValues does, while the library's
        // renderer places values at 0.64 of the radius.
        return pointAt(mChart.getCenterCircleBox(), hole > 0f ? (radius + hole) / 2f : radius * 0.6f, mid);
    }
}
