package com.github.mikephil.charting.interfaces.datasets;

/**
 * Stand-in for MPAndroidChart's ILineDataSet (the library is not served; see README): the type
 * under which line data holds its sets. LineDataSet is the one implementation.
 */
public interface ILineDataSet {

    int getEntryCount();
}
