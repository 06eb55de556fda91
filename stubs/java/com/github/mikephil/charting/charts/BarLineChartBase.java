package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.IHighlighter;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarLineChartBase (the library is not served; see README): a chart
 * of x and y values with an x axis and a left and a right y axis, their labels, grid lines, zero
 * line and limit lines. The zoom and drag settings are kept but not acted on (see Chart).
 */
@SuppressWarnings("rawtypes")
public abstract class BarLineChartBase extends Chart {

    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected boolean mPinchZoomEnabled;
    protected boolean mDoubleTapToZoomEnabled = true;
    protected boolean mDragEnabled = true;
    protected boolean mScaleEnabled = true;
    protected boolean mAutoScaleMinMaxEnabled;
    protected boolean mDrawGridBackground;
    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mGridPaint.setStyle(Paint.Style.STROKE);
        mLimitLinePaint.setStyle(Paint.Style.STROKE);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** The x range the data needs beyond its lowest and highest x, such as half a bar. */
    protected float getXRangePadding() {
        return 0f;
    }

    /** The data whose sets a highlight can point at; a combined chart has several. */
    protected List<ChartData> getHighlightData() {
        List<ChartData> list = new ArrayList<ChartData>();
        list.add(mData);
        return list;
    }

    /** The index of a data among getHighlightData that a highlight records; -1 for one data. */
    protected int highlightDataIndex(int index) {
        return -1;
    }

    /** Sets the range of every axis from the data and picks the labelled values. */
    protected void calcMinMax() {
        float padding = getXRangePadding();
        mXAxis.calculate(mData.getXMin() - padding, mData.getXMax() + padding);
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
        mXAxis.computeAxisValues();
        mAxisLeft.computeAxisValues();
        mAxisRight.computeAxisValues();
    }

    private void applyLabelStyle(AxisBase axis) {
        mAxisLabelPaint.setTextSize(axis.getTextSize());
        mAxisLabelPaint.setTypeface(axis.getTypeface());
        mAxisLabelPaint.setColor(axis.getTextColor());
    }

    private float longestLabelWidth(AxisBase axis) {
        applyLabelStyle(axis);
        float width = 0f;
        for (int i = 0; i < axis.mEntryCount; i++) {
            width = Math.max(width, Utils.calcTextWidth(mAxisLabelPaint, axis.getFormattedLabel(i)));
        }
        return width;
    }

    @Override
    protected void calculateOffsets() {
        calcMinMax();
        float[] legend = legendOffsets();
        float minOffset = Utils.convertDpToPixel(10f);
        float left = getExtraLeftOffset();
        float top = getExtraTopOffset();
        float right = getExtraRightOffset() + legend[0];
        float bottom = getExtraBottomOffset() + legend[1];
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            left += longestLabelWidth(mAxisLeft) + mAxisLeft.getXOffset() * 2f;
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
            right += longestLabelWidth(mAxisRight) + mAxisRight.getXOffset() * 2f;
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            applyLabelStyle(mXAxis);
            float labelHeight = Utils.getLineHeight(mAxisLabelPaint) + mXAxis.getYOffset();
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += labelHeight;
            } else {
                top += labelHeight;
            }
        }
        // Each side gets at least 10 dp here, whereas MPAndroidChart's default minimum offset is
        // 15 dp.
        mViewPortHandler.restrainViewPort(Math.max(minOffset, left), Math.max(minOffset, top),
                Math.max(minOffset, right), Math.max(minOffset, bottom));
    }

    /** The pixel of a value drawn against the given axis. */
    public MPPointF getPixelForValues(float x, float y, YAxis.AxisDependency axis) {
        RectF content = mViewPortHandler.getContentRect();
        YAxis yAxis = getAxis(axis);
        float xRange = mXAxis.mAxisRange == 0f ? 1f : mXAxis.mAxisRange;
        float yRange = yAxis.mAxisRange == 0f ? 1f : yAxis.mAxisRange;
        float px = content.left + (x - mXAxis.mAxisMinimum) / xRange * content.width();
        float py = content.bottom - (y - yAxis.mAxisMinimum) / yRange * content.height();
        return new MPPointF(px, py);
    }

    /** The y value at a pixel row, against the given axis. */
    public float getYValueByTouchPoint(float py, YAxis.AxisDependency axis) {
        RectF content = mViewPortHandler.getContentRect();
        YAxis yAxis = getAxis(axis);
        float height = content.height() == 0f ? 1f : content.height();
        return yAxis.mAxisMinimum + (content.bottom - py) / height * yAxis.mAxisRange;
    }

    @Override
    public IHighlighter getHighlighter() {
        return new IHighlighter() {
            @Override
            public Highlight getHighlight(float x, float y) {
                return findHighlight(x, y);
            }
        };
    }

    /**
     * The entry whose x lies nearest to the point; among entries equally near, the one nearest in
     * y. For a stacked bar, the segment that holds the point's value (the top one above it).
     */
    private Highlight findHighlight(float x, float y) {
        if (mData == null) {
            return null;
        }
        calcMinMax();
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        List<ChartData> datas = getHighlightData();
        for (int d = 0; d < datas.size(); d++) {
            ChartData data = datas.get(d);
            if (data == null) {
                continue;
            }
            for (int s = 0; s < data.getDataSetCount(); s++) {
                DataSet set = data.getSet(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry entry = set.getEntryForIndex(i);
                    MPPointF p = getPixelForValues(entry.getX(), entry.getY(), set.getAxisDependency());
                    float dx = Math.abs(p.x - x);
                    float dy = Math.abs(p.y - y);
                    // No distance limit applies, so the nearest entry is picked however far away
                    // the touch is. MPAndroidChart drops candidates farther than its maximum
                    // highlight distance, which is 500 dp by default.
                    if (dx < bestDx - 0.5f || (Math.abs(dx - bestDx) <= 0.5f && dy < bestDy)) {
                        bestDx = dx;
                        bestDy = dy;
                        int stack = stackIndex(entry, getYValueByTouchPoint(y, set.getAxisDependency()));
                        best = new Highlight(entry.getX(), entry.getY(), p.x, p.y, s, stack);
                        best.setDataIndex(highlightDataIndex(d));
                    }
                }
            }
        }
        return best;
    }

    protected int stackIndex(Entry entry, float value) {
        if (!(entry instanceof BarEntry) || ((BarEntry) entry).getYVals() == null) {
            return -1;
        }
        float[] vals = ((BarEntry) entry).getYVals();
        float positive = 0f;
        float negative = 0f;
        int last = vals.length - 1;
        for (int k = 0; k < vals.length; k++) {
            if (vals[k] >= 0) {
                positive += vals[k];
                if (value >= 0 && value <= positive) {
                    return k;
                }
            } else {
                negative += vals[k];
                if (value < 0 && value >= negative) {
                    return k;
                }
            }
        }
        return last;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        List<ChartData> datas = getHighlightData();
        int index = 0;
        for (int d = 0; d < datas.size(); d++) {
            if (highlightDataIndex(d) == h.getDataIndex()) {
                index = d;
            }
        }
        ChartData data = datas.get(index);
        if (data == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= data.getDataSetCount()) {
            return null;
        }
        DataSet set = data.getSet(h.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Only an entry with exactly this x is found, and the first of several. MPAndroidChart
            // takes the entry closest in x and, among entries with equal x, the one closest to the
            // highlight's y.
            if (set.getEntryForIndex(i).getX() == h.getX()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    @Override
    protected MPPointF getMarkerPosition(Highlight h, Entry entry) {
        YAxis.AxisDependency axis = YAxis.AxisDependency.LEFT;
        for (ChartData data : getHighlightData()) {
            for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
                if (data.getSet(s).getEntries().contains(entry)) {
                    axis = data.getSet(s).getAxisDependency();
                }
            }
        }
        return getPixelForValues(entry.getX(), entry.getY(), axis);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        drawGridLines(canvas);
        drawLimitLines(canvas, true);
        if (mRenderer != null) {
            // Data beyond the axis range is cut off at the content's edges.
            int save = canvas.save();
            canvas.clipRect(content);
            mRenderer.drawData(canvas);
            canvas.restoreToCount(save);
        }
        drawLimitLines(canvas, false);
        drawAxes(canvas);
        if (mRenderer != null) {
            if (mIndicesToHighlight != null) {
                mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
            }
            mRenderer.drawValues(canvas);
        }
    }

    private boolean inXRange(float value) {
        return value >= mXAxis.mAxisMinimum - 1e-4f && value <= mXAxis.mAxisMaximum + 1e-4f;
    }

    private boolean inYRange(YAxis axis, float value) {
        return value >= axis.mAxisMinimum - 1e-4f && value <= axis.mAxisMaximum + 1e-4f;
    }

    private void drawGridLines(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            styleGrid(mXAxis);
            for (int i = 0; i < mXAxis.mEntryCount; i++) {
                if (inXRange(mXAxis.mEntries[i])) {
                    float x = getPixelForValues(mXAxis.mEntries[i], 0f, YAxis.AxisDependency.LEFT).x;
                    canvas.drawLine(x, content.top, x, content.bottom, mGridPaint);
                }
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (axis.isEnabled()) {
                if (axis.isDrawGridLinesEnabled()) {
                    styleGrid(axis);
                    for (int i = 0; i < axis.mEntryCount; i++) {
                        if (inYRange(axis, axis.mEntries[i])) {
                            float y = getPixelForValues(0f, axis.mEntries[i], axis.getAxisDependency()).y;
                            Path path = new Path();
                            path.moveTo(content.left, y);
                            path.lineTo(content.right, y);
                            canvas.drawPath(path, mGridPaint);
                        }
                    }
                }
                if (axis.isDrawZeroLineEnabled() && inYRange(axis, 0f)) {
                    mGridPaint.setPathEffect(null);
                    mGridPaint.setColor(axis.getZeroLineColor());
                    float y = getPixelForValues(0f, 0f, axis.getAxisDependency()).y;
                    canvas.drawLine(content.left, y, content.right, y, mGridPaint);
                }
            }
        }
    }

    private void styleGrid(AxisBase axis) {
        mGridPaint.setColor(axis.getGridColor());
        mGridPaint.setStrokeWidth(axis.getGridLineWidth());
        mGridPaint.setPathEffect(axis.getGridDashPathEffect());
    }

    private void drawLimitLines(Canvas canvas, boolean behindData) {
        RectF content = mViewPortHandler.getContentRect();
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled() || axis.isDrawLimitLinesBehindDataEnabled() != behindData) {
                continue;
            }
            for (LimitLine line : axis.getLimitLines()) {
                if (!line.isEnabled()) {
                    continue;
                }
                float y = getPixelForValues(0f, line.getLimit(), axis.getAxisDependency()).y;
                mLimitLinePaint.setStyle(Paint.Style.STROKE);
                mLimitLinePaint.setColor(line.getLineColor());
                mLimitLinePaint.setStrokeWidth(line.getLineWidth());
                canvas.drawLine(content.left, y, content.right, y, mLimitLinePaint);
                String label = line.getLabel();
                if (label != null && label.length() > 0) {
                    mLimitLinePaint.setStyle(Paint.Style.FILL);
                    mLimitLinePaint.setStrokeWidth(0f);
                    mLimitLinePaint.setColor(line.getTextColor());
                    mLimitLinePaint.setTypeface(line.getTypeface());
                    mLimitLinePaint.setTextSize(line.getTextSize());
                    mLimitLinePaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, content.right - line.getXOffset(), y - line.getLineWidth() - line.getYOffset(), mLimitLinePaint);
                }
            }
        }
    }

    private void drawAxes(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        if (mXAxis.isEnabled()) {
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottom ? content.bottom : content.top;
            if (mXAxis.isDrawAxisLineEnabled()) {
                mAxisLinePaint.setColor(mXAxis.getAxisLineColor());
                mAxisLinePaint.setStrokeWidth(mXAxis.getAxisLineWidth());
                canvas.drawLine(content.left, lineY, content.right, lineY, mAxisLinePaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                applyLabelStyle(mXAxis);
                mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
                float ascent = -mAxisLabelPaint.getFontMetrics().ascent;
                float textY = bottom ? lineY + mXAxis.getYOffset() + ascent : lineY - mXAxis.getYOffset() - mAxisLabelPaint.getFontMetrics().descent;
                for (int i = 0; i < mXAxis.mEntryCount; i++) {
                    float position = mXAxis.mCenteredEntries[i];
                    if (inXRange(position)) {
                        float x = getPixelForValues(position, 0f, YAxis.AxisDependency.LEFT).x;
                        canvas.drawText(mXAxis.getFormattedLabel(i), x, textY, mAxisLabelPaint);
                    }
                }
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
            float lineX = left ? content.left : content.right;
            if (axis.isDrawAxisLineEnabled()) {
                mAxisLinePaint.setColor(axis.getAxisLineColor());
                mAxisLinePaint.setStrokeWidth(axis.getAxisLineWidth());
                canvas.drawLine(lineX, content.top, lineX, content.bottom, mAxisLinePaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                applyLabelStyle(axis);
                mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float textX = left ? lineX - axis.getXOffset() : lineX + axis.getXOffset();
                float half = Utils.calcTextHeight(mAxisLabelPaint, "A") / 2f;
                int count = axis.isDrawTopYLabelEntryEnabled() ? axis.mEntryCount : axis.mEntryCount - 1;
                for (int i = 0; i < count; i++) {
                    if (inYRange(axis, axis.mEntries[i])) {
                        float y = getPixelForValues(0f, axis.mEntries[i], axis.getAxisDependency()).y;
                        canvas.drawText(axis.getFormattedLabel(i), textX, y + half, mAxisLabelPaint);
                    }
                }
            }
        }
    }
}
