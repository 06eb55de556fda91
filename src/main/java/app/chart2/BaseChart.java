/*
 * Every concrete chart reads its shared fields once, in the constructor, from the chart question
 * and one definition row. Subclasses only answer whether they have axes, and that answer also
 * switches limit lines on or off for them.
 */
package app.chart2;

import android.content.Context;

import lorvemex.Message2;

/**
 * A chart container built from one chart definition row of a chart question: the chart id that
 * selects its series, its screen width for label truncation, and the x axis row whose type decides
 * whether series labels are truncated.
 */
public abstract class BaseChart extends ChartContainer {

    /** The chart question the chart is built from. */
    public final Message2 message;
    /** The chart id of the definition row. */
    public final byte chartGroup;
    /** The width the chart is given, that series labels are truncated against. */
    public final int labelMode;
    /** The x axis row of the chart. */
    public final int labelRow;

    public BaseChart(Context context, int chartRow, Message2 msg, int mode) {
        super(context, chartRow, msg, mode);
        message = msg;
        // The chart id is read before the x axis row because the x axis lookup is keyed by the
        // chart id, not by the row index.
        chartGroup = msg.getChartId(chartRow);
        labelMode = mode;
        labelRow = msg.getXAxisIndex(chartGroup);
    }

    /** Whether the chart has x and y axes; pies have none. */
    public abstract boolean hasAxes();

    /** Limit lines sit on a y axis, so only charts with axes draw them. */
    @Override
    public boolean hasLimitLines() {
        return hasAxes();
    }
}
