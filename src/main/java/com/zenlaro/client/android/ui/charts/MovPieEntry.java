/*
 * Pie chart entry that also declares its own public label field, which the constructor leaves
 * unset.
 */
package com.zenlaro.client.android.ui.charts;

import com.github.mikephil.charting.data.PieEntry;

public class MovPieEntry extends PieEntry {

    public String label;

    public MovPieEntry(float value, String label, Object data) {
        super(value, label, data);
    }
}
