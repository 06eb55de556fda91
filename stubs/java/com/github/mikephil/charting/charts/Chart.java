/*
 * Keeps one data object, one renderer and the legend, axis and description parts that draw()
 * reads. onDraw() sets the viewport size, then either writes the no-data message (when there is no
 * data or no entries) or runs four steps in order: fill the legend, let the subclass fix the
 * content rectangle, draw the data, then draw legend, description and markers last so they sit on
 * top. A press and release count as a tap only if both stay within the system touch slop of the
 * press point. Subclasses supply the highlighter, offsets, drawing and marker position.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.IHighlighter;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's Chart (the library is not served; see README): a view that draws
 * its data through its renderer, with a legend, and a marker at the highlighted value. A tap
 * highlights the value under it (a second tap on it clears the highlight); the other gestures of
 * the library (drag, zoom, rotation) are not part of this replacement.
 */
@SuppressWarnings("rawtypes")
public abstract class Chart extends View {

    protected ChartData mData;
    protected DataRenderer mRenderer;
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected final Description mDescription = new Description();
    protected final Paint mLegendLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLegendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected MarkerView mMarker;
    protected Highlight[] mIndicesToHighlight;
    protected boolean mTouchEnabled = true;
    protected boolean mHighLightPerTapEnabled = true;
    private float mExtraTopOffset;
    private float mExtraRightOffset;
    private float mExtraBottomOffset;
    private float mExtraLeftOffset;
    private float mDownX;
    private float mDownY;

    public Chart(Context context) {
        super(context);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    public void setData(ChartData data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public ChartData getData() {
        return mData;
    }

    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
        invalidate();
    }

    public DataRenderer getRenderer() {
        return mRenderer;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public MarkerView getMarker() {
        return mMarker;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    /** The offset in dp; the getter gives pixels. */
    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = Utils.convertDpToPixel(offset);
    }

    public float getExtraTopOffset() {
        return mExtraTopOffset;
    }

    public void setExtraRightOffset(float offset) {
        mExtraRightOffset = Utils.convertDpToPixel(offset);
    }

    public float getExtraRightOffset() {
        return mExtraRightOffset;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = Utils.convertDpToPixel(offset);
    }

    public float getExtraBottomOffset() {
        return mExtraBottomOffset;
    }

    public void setExtraLeftOffset(float offset) {
        mExtraLeftOffset = Utils.convertDpToPixel(offset);
    }

    public float getExtraLeftOffset() {
        return mExtraLeftOffset;
    }

    /** The highlighted values, or null. */
    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    /** Highlights the value, or clears the highlight for null. */
    public void highlightValue(Highlight highlight) {
        highlightValues(highlight == null ? null : new Highlight[]{highlight});
    }

    public void highlightValues(Highlight[] highlights) {
        mIndicesToHighlight = highlights == null || highlights.length == 0 ? null : highlights;
        invalidate();
    }

    public abstract IHighlighter getHighlighter();

    /** The value nearest to the point, in pixels of this view, or null without data. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        return getHighlighter().getHighlight(x, y);
    }

    /** The entry a highlight points at, or null. */
    protected Entry getEntryForHighlight(Highlight h) {
        if (mData == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= mData.getDataSetCount()) {
            return null;
        }
        DataSet set = mData.getSet(h.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            if (entry.getX() == h.getX()) {
                return entry;
            }
        }
        return null;
    }

    /** Sets the content rectangle inside the legend, the axes and the extra offsets. */
    protected abstract void calculateOffsets();

    /** Draws the data and all that belongs to it inside the content rectangle. */
    protected abstract void drawChart(Canvas canvas);

    /** Where the marker of a highlighted value points, in pixels. */
    protected abstract MPPointF getMarkerPosition(Highlight h, Entry entry);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Utils.convertDpToPixel(50f);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(size, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(size, heightMeasureSpec)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewPortHandler.setChartDimens(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        if (mData == null || mData.getEntryCount() == 0) {
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        computeLegend();
        calculateOffsets();
        drawChart(canvas);
        drawLegend(canvas);
        drawDescription(canvas);
        drawMarkers(canvas);
    }

    /** Hands the legend a label and a colour per set, per stack segment or per slice. */
    protected void computeLegend() {
        List<String> labels = new ArrayList<String>();
        List<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            DataSet set = mData.getSet(i);
            if (set instanceof BarDataSet && ((BarDataSet) set).isStacked()) {
                String[] stackLabels = ((BarDataSet) set).getStackLabels();
                int size = ((BarDataSet) set).getStackSize();
                for (int k = 0; k < size; k++) {
                    labels.add(stackLabels.length == 0 ? null : stackLabels[k % stackLabels.length]);
                    colors.add(set.getColor(k));
                }
            } else if (set instanceof PieDataSet) {
                for (int j = 0; j < set.getEntryCount(); j++) {
                    labels.add(((PieDataSet) set).getEntryForIndex(j).getLabel());
                    colors.add(set.getColor(j));
                }
            } else {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
        mLegend.setComputedEntries(labels, colors);
        float available = mLegend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART
                ? getWidth() / 2f : getWidth() - 2 * mLegend.getXOffset();
        mLegend.calculateDimensions(mLegendLabelPaint, available);
    }

    /** The space the legend takes from the content: {right, bottom}, in pixels. */
    protected float[] legendOffsets() {
        if (!mLegend.isEnabled() || mLegend.getLabels().length == 0) {
            return new float[]{0f, 0f};
        }
        if (mLegend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART) {
            return new float[]{mLegend.mNeededWidth + 2 * mLegend.getXOffset(), 0f};
        }
        return new float[]{0f, mLegend.mNeededHeight + 2 * mLegend.getYOffset()};
    }

    protected void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled()) {
            return;
        }
        float originX;
        float originY;
        if (mLegend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART) {
            originX = getWidth() - mLegend.mNeededWidth - mLegend.getXOffset();
            originY = mViewPortHandler.contentTop() + mLegend.getYOffset();
        } else {
            originX = mLegend.getXOffset();
            originY = getHeight() - mLegend.mNeededHeight - mLegend.getYOffset();
        }
        mLegendLabelPaint.setColor(mLegend.getTextColor());
        float lineHeight = Math.max(Utils.getLineHeight(mLegendLabelPaint), mLegend.getFormSize());
        float ascent = -mLegendLabelPaint.getFontMetrics().ascent;
        float form = mLegend.getFormSize();
        String[] labels = mLegend.getLabels();
        int[] colors = mLegend.getColors();
        List<FSize> positions = mLegend.getEntryPositions();
        for (int i = 0; i < labels.length && i < positions.size(); i++) {
            float x = originX + positions.get(i).width;
            float y = originY + positions.get(i).height;
            float formTop = y + (lineHeight - form) / 2f;
            mLegendFormPaint.setColor(colors[i]);
            switch (mLegend.getForm()) {
                case CIRCLE:
                    mLegendFormPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x + form / 2f, formTop + form / 2f, form / 2f, mLegendFormPaint);
                    break;
                case LINE:
                    mLegendFormPaint.setStyle(Paint.Style.STROKE);
                    mLegendFormPaint.setStrokeWidth(Utils.convertDpToPixel(3f));
                    canvas.drawLine(x, formTop + form / 2f, x + form, formTop + form / 2f, mLegendFormPaint);
                    break;
                default:
                    mLegendFormPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x, formTop, x + form, formTop + form, mLegendFormPaint);
                    break;
            }
            if (labels[i] != null && labels[i].length() > 0) {
                float textY = y + (lineHeight - Utils.getLineHeight(mLegendLabelPaint)) / 2f + ascent;
                canvas.drawText(labels[i], x + form + mLegend.getFormToTextSpace(), textY, mLegendLabelPaint);
            }
        }
    }

    protected void drawDescription(Canvas canvas) {
        String text = mDescription.getText();
        if (!mDescription.isEnabled() || text == null || text.length() == 0) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(mDescription.getTextSize());
        paint.setTypeface(mDescription.getTypeface());
        paint.setColor(mDescription.getTextColor());
        canvas.drawText(text, mViewPortHandler.contentRight() - mDescription.getXOffset(), mViewPortHandler.contentBottom() - mDescription.getYOffset(), paint);
    }

    protected void drawMarkers(Canvas canvas) {
        if (mMarker == null || mIndicesToHighlight == null) {
            return;
        }
        for (Highlight h : mIndicesToHighlight) {
            Entry entry = getEntryForHighlight(h);
            if (entry == null) {
                continue;
            }
            MPPointF position = getMarkerPosition(h, entry);
            mMarker.refreshContent(entry, h);
            mMarker.draw(canvas, position.x, position.y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (mHighLightPerTapEnabled && Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    Highlight last = mIndicesToHighlight == null ? null : mIndicesToHighlight[0];
                    highlightValue(h == null || h.equalTo(last) ? null : h);
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }
}
