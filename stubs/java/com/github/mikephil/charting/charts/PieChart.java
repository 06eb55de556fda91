/*
 * Maps a tap to a slice by its distance and angle from the content centre, recomputing offsets
 * first so this geometry matches the last draw.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.IHighlighter;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Stand-in for MPAndroidChart's PieChart (the library is not served; see README): a pie, or with a
 * hole a donut, in the middle of the content rectangle, drawn by a PieChartRenderer. A highlight
 * points at a slice by its index, which it holds as its x.
 */
public class PieChart extends Chart {

    private float mRotationAngle = 270f;
    /**
     * Only stored in this stub, which has no rotation gesture; the library lets a drag spin the
     * pie while this is on.
     */
    private boolean mRotateEnabled = true;
    private boolean mUsePercentValues;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    /**
     * Fixed at 50 percent in this stub, the library's default, which the library's setHoleRadius
     * can change.
     */
    private final float mHoleRadiusPercent = 50f;
    /**
     * Only stored in this stub: it has no getter and nothing here reads it, while the library
     * draws a translucent ring around the hole with this alpha.
     */
    private int mTransparentCircleAlpha = 100;
    private boolean mDrawEntryLabels = true;
    private Typeface mEntryLabelTypeface;

    public PieChart(Context context) {
        super(context);
        mRenderer = new PieChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    public PieData getData() {
        return (PieData) mData;
    }

    /** The angle in degrees, clockwise from 3 o'clock, that the first slice starts at. */
    public void setRotationAngle(float angle) {
        mRotationAngle = (angle % 360f + 360f) % 360f;
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotateEnabled = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return mUsePercentValues;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        mEntryLabelTypeface = typeface;
    }

    public Typeface getEntryLabelTypeface() {
        return mEntryLabelTypeface;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public int getHoleColor() {
        return mHoleColor;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public boolean isDrawEntryLabelsEnabled() {
        return mDrawEntryLabels;
    }

    /** The centre of the pie, in pixels. */
    public MPPointF getCenterCircleBox() {
        RectF content = mViewPortHandler.getContentRect();
        return new MPPointF(content.centerX(), content.centerY());
    }

    /** The radius of the pie: half the content's smaller side, less the room a moved out slice takes. */
    public float getRadius() {
        RectF content = mViewPortHandler.getContentRect();
        PieDataSet set = getData() == null ? null : getData().getDataSet();
        float shift = set == null ? 0f : set.getSelectionShift();
        return Math.max(0f, Math.min(content.width(), content.height()) / 2f - shift);
    }

    /** The radius of the hole, 0 without one. */
    public float getHoleRadius() {
        return mDrawHole ? getRadius() * mHoleRadiusPercent / 100f : 0f;
    }

    /** Whether the slice at index is highlighted. */
    public boolean needsHighlight(int index) {
        if (mIndicesToHighlight == null) {
            return false;
        }
        for (Highlight h : mIndicesToHighlight) {
            if ((int) h.getX() == index) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void calculateOffsets() {
        float[] legend = legendOffsets();
        mViewPortHandler.restrainViewPort(getExtraLeftOffset(), getExtraTopOffset(),
                getExtraRightOffset() + legend[0], getExtraBottomOffset() + legend[1]);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
            mRenderer.drawValues(canvas);
        }
    }

    /** The slice under the point, by its angle from the centre; null outside the pie or in its hole. */
    @Override
    public IHighlighter getHighlighter() {
        return new IHighlighter() {
            @Override
            public Highlight getHighlight(float x, float y) {
                if (!(mRenderer instanceof PieChartRenderer) || getData() == null || getData().getDataSet() == null) {
                    return null;
                }
                calculateOffsets();
                MPPointF center = getCenterCircleBox();
                double distance = Math.hypot(x - center.x, y - center.y);
                if (distance > getRadius() || distance < getHoleRadius()) {
                    return null;
                }
                float angle = (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
                int index = ((PieChartRenderer) mRenderer).getIndexForAngle(angle);
                if (index < 0) {
                    return null;
                }
                Entry entry = getData().getDataSet().getEntryForIndex(index);
                return new Highlight(index, entry.getY(), x, y, 0, -1);
            }
        };
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        PieDataSet set = getData() == null ? null : getData().getDataSet();
        int index = (int) h.getX();
        return set == null || index < 0 || index >= set.getEntryCount() ? null : set.getEntryForIndex(index);
    }

    @Override
    protected MPPointF getMarkerPosition(Highlight h, Entry entry) {
        return ((PieChartRenderer) mRenderer).getSliceCenter((int) h.getX());
    }
}
