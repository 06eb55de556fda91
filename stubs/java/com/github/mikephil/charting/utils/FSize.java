package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's FSize (the library is not served; see README): a width and a
 * height in pixels, such as a legend label's.
 */
public class FSize {

    public float width;
    public float height;

    public FSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
