/*
 * MPAndroidChart's phases rise from 0 to 1 while animating; here they are fixed.
 */
package com.github.mikephil.charting.animation;

/**
 * Stand-in for MPAndroidChart's ChartAnimator (the library is not served; see README). The charts
 * of this replacement are drawn without animation, so both phases stay at 1.
 */
public class ChartAnimator {

    public float getPhaseX() {
        return 1f;
    }

    public float getPhaseY() {
        return 1f;
    }
}
