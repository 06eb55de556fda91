/*
 * Adapts a Message2 to the chart library's axis formatter interface: every tick value on the axis
 * becomes text through Message2.formatValue, using the index fixed at construction.
 */
package app.chart2;


import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import lorvemex.Message2;

public class AxisLabelFormatter implements IAxisValueFormatter {


    public final Message2 source;
    public final int index;

    public AxisLabelFormatter(BaseChart chartBuilder, Message2 source, int index) {
        this.source = source;
        this.index = index;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return source.formatValue(index, value);
    }

}
