package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart's Highlight (the library is not served; see README): which value is
 * highlighted, by its x, its data set, its stack segment and (in a combined chart) its data.
 */
public class Highlight {

    private final float mX;
    private final float mY;
    private final float mXPx;
    private final float mYPx;
    private final int mDataSetIndex;
    private final int mStackIndex;
    private int mDataIndex = -1;

    public Highlight(float x, float y, float xPx, float yPx, int dataSetIndex, int stackIndex) {
        mX = x;
        mY = y;
        mXPx = xPx;
        mYPx = yPx;
        mDataSetIndex = dataSetIndex;
        mStackIndex = stackIndex;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getXPx() {
        return mXPx;
    }

    public float getYPx() {
        return mYPx;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    /** The stack segment, or -1 for a value that is not stacked. */
    public int getStackIndex() {
        return mStackIndex;
    }

    public int getDataIndex() {
        return mDataIndex;
    }

    public void setDataIndex(int dataIndex) {
        mDataIndex = dataIndex;
    }

    public boolean equalTo(Highlight h) {
        return h != null && mDataIndex == h.mDataIndex && mX == h.mX
                && mStackIndex == h.mStackIndex && mDataSetIndex == h.mDataSetIndex;
    }
}
