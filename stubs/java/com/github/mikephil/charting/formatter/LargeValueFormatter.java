package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart's LargeValueFormatter (the library is not served; see README): shows
 * large values shortened by a suffix, 1500 as "1.5k", 2000000 as "2m".
 */
public class LargeValueFormatter implements IValueFormatter, IAxisValueFormatter {

    /**
     * Unlike MPAndroidChart's LargeValueFormatter, this stub has no appendix and no way to set
     * other suffixes.
     */
    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return format(value);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format(value);
    }

    private String format(double value) {
        DecimalFormat format = new DecimalFormat("0.#");
        double scaled = Math.abs(value);
        int group = 0;
        // 999.95 and above would round up to "1000" with one decimal, so they take the next suffix.
        while (group < SUFFIXES.length - 1 && scaled >= 999.95) {
            scaled /= 1000;
            group++;
        }
        return format.format(value < 0 ? -scaled : scaled) + SUFFIXES[group];
    }
}
