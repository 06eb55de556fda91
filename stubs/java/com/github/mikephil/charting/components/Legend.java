package com.github.mikephil.charting.components;

import android.graphics.Paint;

import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's Legend (the library is not served; see README): a form in each
 * series' colour with its label, below the chart (wrapping into lines) or right of it (one label a
 * line). The chart hands it its entries and has it measure them before drawing.
 */
public class Legend extends ComponentBase {

    public enum LegendForm {
        SQUARE,
        CIRCLE,
        LINE
    }

    public enum LegendPosition {
        BELOW_CHART_LEFT,
        RIGHT_OF_CHART
    }

    private LegendForm mForm = LegendForm.SQUARE;
    private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
    private boolean mWordWrapEnabled;
    private final float mFormSize = Utils.convertDpToPixel(8f);
    /**
     * This stub puts 3 dp between a form and its label, while the library's Legend puts 5 dp
     * there.
     */
    private final float mFormToTextSpace = Utils.convertDpToPixel(3f);
    private final float mEntrySpace = Utils.convertDpToPixel(6f);

    private String[] mLabels = new String[0];
    private int[] mColors = new int[0];
    private final List<FSize> mCalculatedLabelSizes = new ArrayList<FSize>();
    /** Where each entry sits, relative to the legend's top left corner. */
    private final List<FSize> mEntryPositions = new ArrayList<FSize>();

    /** The space the legend needs, in pixels, after calculateDimensions. */
    public float mNeededWidth;
    public float mNeededHeight;

    public Legend() {
        mYOffset = Utils.convertDpToPixel(3f);
    }

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public LegendForm getForm() {
        return mForm;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public LegendPosition getPosition() {
        return mPosition;
    }

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return mWordWrapEnabled;
    }

    /** The entries to show: a label and a colour each. */
    public void setComputedEntries(List<String> labels, List<Integer> colors) {
        mLabels = labels.toArray(new String[labels.size()]);
        mColors = new int[colors.size()];
        for (int i = 0; i < mColors.length; i++) {
            mColors[i] = colors.get(i);
        }
    }

    public String[] getLabels() {
        return mLabels;
    }

    public int[] getColors() {
        return mColors;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public float getFormToTextSpace() {
        return mFormToTextSpace;
    }

    public List<FSize> getCalculatedLabelSizes() {
        return mCalculatedLabelSizes;
    }

    public List<FSize> getEntryPositions() {
        return mEntryPositions;
    }

    /** Measures the labels with paint and lays the entries out within maxWidth pixels. */
    public void calculateDimensions(Paint paint, float maxWidth) {
        // Takes the width to wrap at in pixels, while the library's calculateDimensions takes a
        // ViewPortHandler and reads the width from it.
        paint.setTextSize(mTextSize);
        paint.setTypeface(mTypeface);
        mCalculatedLabelSizes.clear();
        mEntryPositions.clear();
        float lineHeight = Math.max(Utils.getLineHeight(paint), mFormSize);
        float x = 0f;
        float y = 0f;
        float width = 0f;
        for (int i = 0; i < mLabels.length; i++) {
            String label = mLabels[i] == null ? "" : mLabels[i];
            FSize size = new FSize(Utils.calcTextWidth(paint, label), Utils.calcTextHeight(paint, label));
            mCalculatedLabelSizes.add(size);
            float entryWidth = mFormSize + (label.length() > 0 ? mFormToTextSpace + size.width : 0f);
            if (mPosition == LegendPosition.RIGHT_OF_CHART) {
                mEntryPositions.add(new FSize(0f, y));
                y += lineHeight;
                width = Math.max(width, entryWidth);
            } else {
                if (mWordWrapEnabled && x > 0f && x + entryWidth > maxWidth) {
                    x = 0f;
                    y += lineHeight;
                }
                mEntryPositions.add(new FSize(x, y));
                x += entryWidth + mEntrySpace;
                width = Math.max(width, x - mEntrySpace);
            }
        }
        mNeededWidth = width;
        if (mLabels.length == 0) {
            mNeededHeight = 0f;
        } else {
            mNeededHeight = mPosition == LegendPosition.RIGHT_OF_CHART ? y : y + lineHeight;
        }
    }
}
