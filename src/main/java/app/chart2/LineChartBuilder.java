/*
 * Builds a line chart, or a stacked one with filled areas. The constructor configures a LineChart
 * and, for each series, calls createEntries, sorts the result and styles it with
 * createLineDataSet. When stacked, createEntries adds each series onto running totals kept in
 * stackhelper across series. The y axis uses the last series' axis row and bounds, but its range
 * covers y values from all series. Any exception is logged and the chart is left partly built.
 */
package app.chart2;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import app.style.Point2;
import app.ui.util.ViewStyles;
import app.util3.StringUtils2;
import lorvemex.Message2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Generate a plain line and stacked line charts
 */
public class LineChartBuilder extends BaseChart {

    public LineChartBuilder(final Context context, final int chartRow, final Message2 msg, final int mode) {
        super(context, chartRow, msg, mode);
        try {
            final ArrayList<Float> yVals = new ArrayList<>();
            // Stacking is chosen by the chart row's item type 86; series are found through
            // chartGroup.
            final byte styleGroup = msg.getItemType(chartRow);
            boolean stacked = (styleGroup == 86) ? true : false;

            final HashMap<Float, String> xLabels = new HashMap();

            byte yAxisType = 0, xAxisType = 0;
            int xAxisRow = 0, yAxisRow = 0;
            chart = new LineChart(getContext());
            ((LineChart) chart).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            ((LineChart) chart).setDrawGridBackground(false);

            ((LineChart) chart).setTouchEnabled(true);
            ((LineChart) chart).setDragEnabled(true);
            ((LineChart) chart).setScaleEnabled(true);
            ((LineChart) chart).setPinchZoom(true);

            ((LineChart) chart).getAxisRight().setEnabled(false);
            ((LineChart) chart).setDoubleTapToZoomEnabled(false);


            final int elementCount;
            final int[] groupIds = msg.getChartIndices(chartGroup);
            elementCount = groupIds.length;
            final ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            // Holds a running total per element position; the first series seeds it and each later
            // stacked series adds to it.
            final ArrayList<Float> stackhelper = new ArrayList<>();
            Float xAxisMax = null;
            Float xAxisMin = null;
            Float yAxisMax = null;
            Float yAxisMin = null;
            for (int index = 0; index < elementCount; index++) {
                final int groupId = groupIds[index];
                int color = msg.getColor(groupId);
                // The legend label is shortened according to labelMode and the tick count of
                // labelRow.
                String groupLabel = ChartHelper.truncateLabel(getContext(), msg.getLabel(groupId), labelMode, msg.getAxisTickCount(labelRow));
                byte seriesType = msg.getDataColumnId(groupId);
                xAxisRow = msg.getXAxisIndex(chartGroup);
                xAxisType = msg.getAxisTickCount(xAxisRow);
                yAxisRow = msg.getYAxisIndex(seriesType);
                yAxisType = msg.getAxisTickCount(yAxisRow);
                yAxisMax = msg.getAxisMax(yAxisRow);
                xAxisMax = msg.getAxisMax(xAxisRow);
                xAxisMin = msg.getAxisMin(xAxisRow);
                yAxisMin = msg.getAxisMin(yAxisRow);

                final ArrayList<Entry> values = createEntries(msg, yVals, stacked, xLabels, chartGroup, yAxisType, xAxisType, stackhelper, index, seriesType);
                // Sorting happens after stacking, which pairs values by element position rather
                // than x, so the order here does not change the sums.
                ChartHelper.sortEntries(values);
                LineDataSet lineDataSet = createLineDataSet(msg, stacked, groupId, color, groupLabel, values);
                lineDataSet.setCircleColor(color);
                lineDataSet.setCircleColorHole(color);
                dataSets.add(lineDataSet); // add the data sets

            }

            setupXAxis(xLabels, xAxisRow, xAxisType, xAxisMin, xAxisMax);
            // yVals holds stacked totals where stacking applies, so the y axis reaches the top of
            // the stack.
            setupYAxis(yAxisRow, yAxisMin, yAxisMax, yVals);

            // create a data object with the data sets
            chart.setData(new LineData(dataSets));

            setupLegend(chartGroup);
            chartView.applyData(message, chart, xAxisRow, yAxisRow, -1, 12f);

            setupChartView();
        } catch (Exception ex) {
            Log.e("ExampleCharts", Log.getStackTraceString(ex));
        }

    }

    /**
     * @param yVals       reference to be added/modified
     * @param xLabels     reference to be added/modified
     * @param stackhelper reference to be added/modified
     */
    public final ArrayList<Entry> createEntries(Message2 msg, List<Float> yVals, boolean stacked, HashMap<Float, String> xLabels, byte chartTypeId, byte yAxisType, byte xAxisType, List<Float> stackhelper, final int index, byte seriesType) {
        final int[] elementIds = msg.getColumnIndices(seriesType);
        final ArrayList<Entry> values = new ArrayList<Entry>();

        for (int i = 0; i < elementIds.length; i++) {
            final int elementRow = elementIds[i];
            String elementXValueRep = msg.getLabel(elementRow);
            String elementYValueRep = msg.getValue(elementRow);
            String valueLabel = msg.getValueLabel(elementRow);

            final String element = msg.getOptionLabel(chartTypeId, elementXValueRep);

            String dataRowYValue = formatValue(element, xAxisType);
            String tooltipYValue = formatValue(elementYValueRep, yAxisType);
            String valueLabelStr = StringUtils2.isEmpty(valueLabel) ? "" : valueLabel + "\n";
            String tooltip = valueLabelStr + "(" + dataRowYValue + " : " + tooltipYValue + ")";
            float dataValue;
            // Axis type 3 places points by element index; otherwise the label is parsed as x and a
            // non-numeric label throws to the constructor's catch.
            if (xAxisType == 3) {
                dataValue = i;
            } else {
                dataValue = Float.parseFloat(elementXValueRep);
            }
            // Shared across series; a repeated x keeps the last label.
            xLabels.put(dataValue, element);
            // Example with two stacked series [2, 3] and [1, 4]: the first seeds the helper with
            // [2, 3], and the second plots 3 and 7 and leaves [3, 7]. A later series with more
            // elements than the helper plots the extra ones unstacked.
            if (stacked && index > 0 && stackhelper.size() > i) {
                float y = stackhelper.get(i) + Float.parseFloat(elementYValueRep);
                values.add(new Entry(dataValue, y, tooltip));
                stackhelper.set(i, y);

                yVals.add(y);
            } else {
                values.add(new Entry(dataValue, Float.parseFloat(elementYValueRep), tooltip));
                // For the first series i equals the helper's size, so each value is appended at
                // its own position.
                stackhelper.add(i, Float.valueOf(elementYValueRep));
                yVals.add(Float.valueOf(elementYValueRep));
            }
        }
        return values;
    }

    /**
     * Create the data structure for a line
     */
    public final LineDataSet createLineDataSet(Message2 msg, boolean stacked, int groupId, int color, String groupLabel, ArrayList<Entry> values) {
        LineDataSet lineDataSet = new LineDataSet(values, groupLabel);
        lineDataSet.setDrawValues(true);
        // Values are drawn but with transparent text.
        lineDataSet.setValueTextColor(Color.TRANSPARENT);

        lineDataSet.setColor(color);
        lineDataSet.setValueTextSize(12f);
        lineDataSet.setValueTypeface(ViewStyles.createTypeface(Point2.POINT_A));

        lineDataSet.setLineWidth(2f);
        lineDataSet.setCircleRadius(3.5f);

        if (stacked) {
            lineDataSet.setDrawFilled(true);
            lineDataSet.setFillColor(color);

            // Fill alpha 55 out of 255 keeps the stacked area mostly see-through under the line.
            lineDataSet.setFillAlpha(55);
        }
        // The series' own item type 91 switches this line to a cubic curve.
        if (msg.getItemType(groupId) == 91) {
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        }
        return lineDataSet;
    }

    @Override
    public boolean hasAxes() {
        return true;
    }
}
