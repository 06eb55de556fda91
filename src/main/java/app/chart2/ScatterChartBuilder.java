/*
 * A chart container with axes and no behaviour of its own; all building is done by BaseChart and
 * ChartContainer.
 */
package app.chart2;

import android.content.Context;

import lorvemex.Message2;

/**
 * The container for a scatter chart (data columns of type 93). ChartQuestionModel.prepareAnswers
 * drops every type 93 answer, so no scatter series reaches a chart and the container stays empty.
 */
public class ScatterChartBuilder extends BaseChart {

    public ScatterChartBuilder(Context context, int chartRow, Message2 msg, int mode) {
        super(context, chartRow, msg, mode);
    }

    @Override
    public boolean hasAxes() {
        // Always true, so BaseChart also lets scatter charts draw limit lines.
        return true;
    }
}
