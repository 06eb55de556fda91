package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarData (the library is not served; see README): bar sets, the
 * width of a bar in x units, and the grouping of several sets side by side.
 */
public class BarData extends ChartData<IBarDataSet> {

    private float mBarWidth = 0.85f;

    public BarData() {
        super();
    }

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /**
     * Places the i-th entry of every set side by side in the i-th group, the groups starting at
     * fromX, each as wide as all its bars with their spaces plus groupSpace.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // Groups one set or none as well, while the library's groupBars throws a RuntimeException
        // when fewer than two sets are held.
        int setCount = getDataSetCount();
        int maxEntries = 0;
        for (int i = 0; i < setCount; i++) {
            maxEntries = Math.max(maxEntries, getSet(i).getEntryCount());
        }
        float groupWidth = setCount * (mBarWidth + barSpace) + groupSpace;
        for (int index = 0; index < maxEntries; index++) {
            float x = fromX + index * groupWidth + groupSpace / 2f;
            for (int i = 0; i < setCount; i++) {
                DataSet<?> set = getSet(i);
                x += barSpace / 2f + mBarWidth / 2f;
                if (index < set.getEntryCount()) {
                    set.getEntryForIndex(index).setX(x);
                }
                x += mBarWidth / 2f + barSpace / 2f;
            }
        }
    }
}
