package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart's IHighlighter (the library is not served; see README): finds the
 * value nearest to a point of the chart, in pixels.
 */
public interface IHighlighter {

    Highlight getHighlight(float x, float y);
}
