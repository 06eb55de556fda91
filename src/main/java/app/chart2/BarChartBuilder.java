/*
 * Builds a bar chart from Message2 rows. The constructor configures a BarChart and loops over the
 * series indices for the chart id. Each pass reads that series' axis rows and bounds, then calls
 * addBarEntries, which appends points, x labels and y values to lists shared across series. After
 * the loop the points become BarData through createBarData. Then the x and y axes, the legend and
 * the chart view are set up. configureGroupedBars runs after setData, because grouping goes
 * through the chart's own bar data. Any exception is logged, and the chart is left as far as it
 * was built.
 */
package app.chart2;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;

import app.util3.StringUtils2;
import lorvemex.Message2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Generate a simple bar chart
 */
public class BarChartBuilder extends BaseChart {

    /**
     * True when the chart row's item type is 86; configureGroupedBars reads it and skips
     * side-by-side grouping for stacked bars.
     */
    public boolean stacked;

    public BarChartBuilder(final Context context, final int chartRow, final Message2 msg, final int mode) {
        super(context, chartRow, msg, mode);

        try {
            final byte styleGroup = msg.getChartId(chartRow);
            chart = new BarChart(getContext());
            ((BarChart) chart).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ((BarChart) chart).setDrawBarShadow(false);
            ((BarChart) chart).setDrawValueAboveBar(true);
            ((BarChart) chart).setPinchZoom(true);

            ((BarChart) chart).setDrawGridBackground(false);
            ((BarChart) chart).getAxisRight().setEnabled(false);
            ((BarChart) chart).setAutoScaleMinMaxEnabled(true);

            ((BarChart) chart).setFitBars(true);
            ((BarChart) chart).setDoubleTapToZoomEnabled(false);


            final ArrayList<Float> yVals = new ArrayList<>();
            final byte chartStyle = msg.getItemType(chartRow);
            stacked = (chartStyle == 86) ? true : false;

            final HashMap<Float, String> xLabels = new HashMap();
            Float xAxisMax = null;
            Float xAxisMin = null;
            Float yAxisMax = null;
            Float yAxisMin = null;
            byte yAxisType = 0, xAxisType = 0;
            int yAxisRow = 0, xAxisRow = 0;


            final int[] groupIds = msg.getChartIndices(styleGroup);
            final int elementCounts = groupIds.length;
            final ArrayList<ValuePoint> entries = new ArrayList<>();
            final ArrayList<Integer> dataSetIndexToDraw = new ArrayList<>();
            // Axis rows and bounds are overwritten on each pass, so the y axis ends up using the
            // last series' row, type and bounds; the x row depends only on styleGroup and is the
            // same each time.
            for (int index = 0; index < elementCounts; index++) {
                dataSetIndexToDraw.add(index);
                final int groupId = groupIds[index];
                final byte seriesGroup = msg.getDataColumnId(groupId);
                xAxisRow = msg.getXAxisIndex(styleGroup);
                xAxisType = msg.getAxisTickCount(xAxisRow);
                yAxisRow = msg.getYAxisIndex(seriesGroup);
                yAxisType = msg.getAxisTickCount(yAxisRow);
                yAxisMax = msg.getAxisMax(yAxisRow);
                xAxisMax = msg.getAxisMax(xAxisRow);
                yAxisMin = msg.getAxisMin(yAxisRow);
                xAxisMin = msg.getAxisMin(xAxisRow);
                addBarEntries(yVals, xLabels, yAxisType, xAxisType, entries, index, seriesGroup, groupId);
            }

            // Each point carries its series position, and dataSetIndexToDraw lists every position
            // 0..n-1, so createBarData can split the shared point list back into per-series sets.
            final BarData barData = createBarData(stacked, dataSetIndexToDraw, entries);
            // The default width for a single or stacked series; configureGroupedBars narrows it
            // when bars are grouped.
            barData.setBarWidth(0.9f);

            setupXAxis(xLabels, xAxisRow, xAxisType, xAxisMin, xAxisMax);
            setupYAxis(yAxisRow, yAxisMin, yAxisMax, yVals);

            chart.setData(barData);

            setupLegend(styleGroup);
            chartView.applyData(message, chart, xAxisRow, yAxisRow, -1, 12f);

            // Must follow chart.setData, since groupBars on the chart works on the data already
            // attached to it.
            configureGroupedBars(groupIds, elementCounts, barData);

            chart.invalidate();

            setupChartView();
        } catch (Exception ex) {
            Log.e("ExampleCharts", Log.getStackTraceString(ex));
        }

    }

    /**
     * Lays several unstacked series side by side so that each x group spans exactly one axis unit.
     * For example, with 4 series each bar is 0.8/4 = 0.2 wide, and groupSpace = 1 - (0.03 + 0.2) *
     * 4 = 0.08. With one series, or when stacked, nothing changes.
     */
    public final void configureGroupedBars(int[] groupIds, int elementCounts, BarData barData) {

        final AxisBase xAxis = chart.getXAxis();

        if (groupIds.length > 1 && !stacked) {
            final float barSpace = 0.03f;
            final float barWidth = 0.8f / elementCounts;

            // (barSpace + barWidth) * elementCounts + groupSpace = 1.00 -> interval per "group"
            final float groupSpace = 1 - (barSpace + barWidth) * elementCounts;

            final int startAt = 0;

            xAxis.setCenterAxisLabels(true);
            barData.setBarWidth(barWidth);
            xAxis.setAxisMinimum(startAt);
            // One unit per group, counted from the first data set's entries, so the groups fill
            // the axis from 0 to that count.
            xAxis.setAxisMaximum(barData.getDataSets().get(0).getEntryCount());
            ((BarChart) chart).groupBars(startAt, groupSpace, barSpace);
        }
    }

    /**
     * For each element row of the series column, this builds the x position, the x label and a
     * tooltip of the form "valueLabel\n(x : y)". The label line is dropped when the value label is
     * empty. Each point is appended to the caller's lists.
     */
    public final void addBarEntries(List<Float> yVals, HashMap<Float, String> xValues, byte yAxisType, byte xAxisType, ArrayList<ValuePoint> groups, final int index, byte seriesType, final int dataRow) {
        int color = message.getColor(dataRow);
        String groupLabel = message.getLabel(dataRow);

        final int[] elementIds = message.getColumnIndices(seriesType);

        for (int i = 0; i < elementIds.length; i++) {

            final int elementRow = elementIds[i];
            String elementXValueRep = message.getLabel(elementRow);
            String elementYValueRep = message.getValue(elementRow);
            String valueLabel = message.getValueLabel(elementRow);

            final String element = message.getOptionLabel(chartGroup, elementXValueRep);

            String dataRowYValue = formatValue(element, xAxisType);
            String tooltipYValue = formatValue(elementYValueRep, yAxisType);
            String valueLabelStr = StringUtils2.isEmpty(valueLabel) ? "" : valueLabel + "\n";

            String tooltip = valueLabelStr + "(" + dataRowYValue + " : " + tooltipYValue + ")";

            float dataValue;
            // Axis type 3 places points by their position in the column (0, 1, 2, ...); any other
            // type parses the element label as the x value, and a non-numeric label throws up to
            // the constructor's catch.
            if (xAxisType == 3) {
                dataValue = i;
            } else {
                dataValue = Float.parseFloat(elementXValueRep);
            }
            // The map is shared by all series, so a later element with the same x replaces the
            // earlier label.
            xValues.put(dataValue, element);


            // Raw y values of every series are collected here for setupYAxis to size the y axis.
            yVals.add(Float.valueOf(elementYValueRep));

            groups.add(new ValuePoint(dataValue, Float.parseFloat(elementYValueRep), index, color, groupLabel, tooltip));

        }
    }


    @Override
    public boolean hasAxes() {
        return true;
    }
}
