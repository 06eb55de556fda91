/*
 * Builds a combined chart in which each series is drawn as bars (item type 92) or as lines (90, or
 * 91 for cubic), against the left or right y axis. For each series, the constructor first calls
 * setAxisSide, which stores the side plus that side's axis row and bounds in fields. It then calls
 * addEntries, which reads those fields together with xAxisType and yAxisType, so the two calls
 * must stay in this order. The y values gathered per side then configure each axis. Bar and line
 * data are merged into one CombinedData, with bars drawn beneath lines.
 */
package app.chart2;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.CombinedChart.DrawOrder;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import app.ui.util.ViewStyles;
import app.util3.StringUtils2;
import lorvemex.Message2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Generate a combined chart
 */
public class CombinedChartBuilder extends BaseChart {

    /**
     * Filled by setAxisSide; when several series share a side, the last one's bounds win.
     */
    public Float leftAxisMin = null;
    public Float rightAxisMin = null;
    public Float leftAxisMax = null;
    public Float rightAxisMax = null;
    /**
     * Set by addEntries for each bar series and applied to every bar data set, so the last bar
     * series decides which axis all bars use.
     */
    public AxisDependency axisDependency = null;

    public Float xAxisMin = null;
    public Float xAxisMax = null;
    public byte xAxisType = 0, yAxisType = 0;
    /**
     * 0 is the left axis and 1 the right; any other value sends a series' points to neither axis
     * list.
     */
    public byte axisSide;
    /**
     * Stays -1 while no series uses that side; it is passed as-is to chartView.applyData and the
     * axis formatters.
     */
    public int leftAxisRow = -1;
    public int rightAxisRow = -1;

    public CombinedChartBuilder(final Context context, final int chartRow, final Message2 msg, final int mode) {
        super(context, chartRow, msg, mode);

        try {

            chart = new CombinedChart(getContext());

            ((CombinedChart) chart).setDrawGridBackground(false);
            ((CombinedChart) chart).setDrawBarShadow(false);
            ((CombinedChart) chart).setHighlightFullBarEnabled(false);

            ((CombinedChart) chart).setPinchZoom(true);
            ((CombinedChart) chart).setDoubleTapToZoomEnabled(false);


            final ArrayList<Float> leftPointsList = new ArrayList<>();
            final ArrayList<Float> rightPointsList = new ArrayList<>();
            final byte chartStyle = msg.getItemType(chartRow);
            boolean stacked = (chartStyle == 86) ? true : false;

            final HashMap<Float, String> xLabels = new HashMap();

            // Used both to find the series and, in addEntries, to look up option labels for x
            // values.
            byte chartType = msg.getChartId(chartRow);

            ((CombinedChart) chart).setDrawOrder(new DrawOrder[]{
                    DrawOrder.BAR, DrawOrder.LINE
            });


            final ArrayList<ValuePoint> barDataPoints = new ArrayList<>();
            final ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
            final ArrayList<Integer> dataSetIndexToDraw = new ArrayList<>();
            final int[] groupIds = msg.getChartIndices(chartType);
            final int elementCounts = groupIds.length;
            int xAxisRow = 0, yAxisRow = 0;

            for (int index = 0; index < elementCounts; index++) {

                final int groupId = groupIds[index];
                byte seriesType = msg.getDataColumnId(groupId);
                xAxisRow = msg.getXAxisIndex(chartType);
                xAxisType = msg.getAxisTickCount(xAxisRow);
                yAxisRow = msg.getYAxisIndex(seriesType);
                yAxisType = msg.getAxisTickCount(yAxisRow);
                xAxisMin = msg.getAxisMin(xAxisRow);
                xAxisMax = msg.getAxisMax(xAxisRow);
                // Must run before addEntries, which reads axisSide and the side's row fields.
                setAxisSide(yAxisRow);

                addEntries(leftPointsList, rightPointsList, xLabels, chartType, barDataPoints, lineDataSets, dataSetIndexToDraw, index, seriesType, groupId);
            }

            // Each axis is set up only when points landed on it, since setRightAxis and
            // setLeftAxis read the first element of the sorted list.
            if (rightPointsList.size() > 0) {
                setRightAxis(rightPointsList);
            }

            if (leftPointsList.size() > 0) {
                setLeftAxis(leftPointsList);
            }

            setupXAxis(xLabels, xAxisRow, xAxisType, xAxisMin, xAxisMax);

            final AxisBase xAxis = chart.getXAxis();

            // Adds half a unit of padding at each end, so bars centred on the first and last x are
            // not clipped.
            xAxis.setSpaceMin(xAxis.getSpaceMin() + 0.5f);
            xAxis.setSpaceMax(xAxis.getSpaceMax() + 0.5f);

            final LineData lineData = new LineData(lineDataSets);
            final BarData barData = createBarData(stacked, dataSetIndexToDraw, barDataPoints);
            setBarDataDependency(barData);
            CombinedData combinedData = new CombinedData();

            final float barWidth = 0.9f;
            barData.setBarWidth(barWidth);

            // Bar data is attached only when some series produced bar points.
            if (barDataPoints.size() > 0) {
                combinedData.setData(barData);
                int dataSetCount = barData.getDataSetCount();


                // Example with 2 unstacked bar series: each bar is 0.8/2 = 0.4 wide and groupSpace
                // = 1 - (0.03 + 0.4) * 2 = 0.14, so each group is one unit wide. Starting at -0.5
                // centres the group for x = 0 on 0, in line with the line points.
                if (dataSetCount > 1 && !stacked) {
                    final float barSpace = 0.03f;
                    float groupedBarWidth = 0.8f / dataSetCount;

                    // (barSpace + barWidth) * dataSetCount + groupSpace = 1.00 -> interval per "group"
                    final float groupSpace = 1 - (barSpace + groupedBarWidth) * dataSetCount;

                    final int startAt = 0;

                    barData.setBarWidth(groupedBarWidth);
                    barData.groupBars(startAt - 0.5f, groupSpace, barSpace);
                }
            }

            if (lineDataSets.size() > 0) {
                combinedData.setData(lineData);
            }

            chart.setData(combinedData);

            setupLegend(chartType);

            // Both side rows go to the chart view; an unused side passes -1.
            chartView.applyData(message, chart, xAxisRow, leftAxisRow, rightAxisRow, 12f);

            chart.invalidate();

            setupChartView();
        } catch (Exception ex) {
            Log.e("ExampleCharts", Log.getStackTraceString(ex));
        }

    }

    /**
     * Applies the single stored side to every bar data set; with no bar series axisDependency
     * stays null and nothing changes.
     */
    private void setBarDataDependency(BarData barData) {

        if (axisDependency != null) {
            List<IBarDataSet> barDataSets = barData.getDataSets();
            for (int index = 0; index < barDataSets.size(); index++) {
                barDataSets.get(index).setAxisDependency(axisDependency);
            }
        }

    }

    /**
     * Sorts the caller's list in place to take its smallest value. The minimum comes from
     * leftAxisMin unless that is null or equals the compared constant. Otherwise it falls back to
     * the data: for values [3, -2, 5] the floor is -2, and for [3, 5] it is 0.
     */
    private void setLeftAxis(List<Float> values) {

        Collections.sort(values);
        Float yMin = values.get(0);

        final YAxis leftAxis = ((CombinedChart) chart).getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setTypeface(ViewStyles.getDefaultTypeface());
        leftAxis.removeAllLimitLines();
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.setAxisLineWidth(2f);

        if (leftAxisMin != null && leftAxisMin.floatValue() != -1.0737418E09F) {
            leftAxis.setAxisMinimum(leftAxisMin);
        } else {
            if (yMin < 0) {
                leftAxis.setAxisMinimum(yMin);
            } else {
                leftAxis.setAxisMinimum(0f);
            }
        }
        // Without a usable configured maximum the library's own scaling picks the top.
        if (leftAxisMax != null && leftAxisMax.floatValue() != 1.0737418E09F) {
            leftAxis.setAxisMaximum(leftAxisMax);
        }

        // leftAxisRow is read each time a label is formatted, not when the formatter is created.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return message.formatValue(leftAxisRow, value);
            }
        });

        // Limit lines are added only to the left axis.
        addLimitLines(leftAxis);

    }

    /**
     * Uses the same bound rules as the left axis, but does not apply the left axis typeface,
     * limit-line settings or limit lines.
     */
    private void setRightAxis(List<Float> values) {

        Collections.sort(values);
        Float yMin = values.get(0);

        final YAxis rightAxis = ((CombinedChart) chart).getAxisRight();

        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisLineWidth(2f);

        if (rightAxisMin != null && rightAxisMin.floatValue() != -1.0737418E09F) {
            rightAxis.setAxisMinimum(rightAxisMin);
        } else {
            if (yMin < 0) {
                rightAxis.setAxisMinimum(yMin);
            } else {
                rightAxis.setAxisMinimum(0f);
            }

        }
        if (rightAxisMax != null && rightAxisMax.floatValue() != 1.0737418E09F) {
            rightAxis.setAxisMaximum(rightAxisMax);
        }

        // Formats right-axis ticks with the row stored in rightAxisRow when drawing.
        rightAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return message.formatValue(rightAxisRow, value);
            }
        });

    }

    /**
     * Add the data points to each list according to the chart to be drawn
     *
     * @param xLabels         reference to be added/modified
     * @param barDataPoints   reference to be added/modified
     * @param lineDataSets    reference to be added/modified
     * @param groupIndexes    reference to be added/modified
     */
    public final void addEntries(final List<Float> leftPointsList, final List<Float> rightPointsList, HashMap<Float, String> xLabels, byte chartType, ArrayList<ValuePoint> barDataPoints, ArrayList<ILineDataSet> lineDataSets, List<Integer> groupIndexes, final int dataIndex, byte seriesType, final int dataSetIndex) {
        // Item type of the series itself, which chooses line, cubic line or bar below; other types
        // add no drawable point but still add y values to the axis lists.
        int color = message.getColor(dataSetIndex);
        String groupLabel = message.getLabel(dataSetIndex);
        byte mode = message.getItemType(dataSetIndex);

        final int[] elementIds = message.getColumnIndices(seriesType);
        final ArrayList<Entry> values = new ArrayList<Entry>();

        for (int i = 0; i < elementIds.length; i++) {

            final int elementRow = elementIds[i];
            String elementXValueRep = message.getLabel(elementRow);
            String elementYValueRep = message.getValue(elementRow);
            final String element = message.getOptionLabel(chartType, elementXValueRep);
            float dataValue;

            // Axis type 3 positions points by element index; other types parse the label as a
            // number and throw on non-numeric text.
            if (xAxisType == 3) {
                dataValue = i;
            } else {
                dataValue = Float.parseFloat(elementXValueRep);
            }
            // Shared by all series, so a later series with the same x replaces the label.
            xLabels.put(dataValue, element);

            // create tooltip for each value
            String valueLabel = message.getValueLabel(elementRow);
            String dataRowYValue = formatValue(element, xAxisType);
            String tooltipYValue = formatValue(elementYValueRep, yAxisType);
            String valueLabelStr = StringUtils2.isEmpty(valueLabel) ? "" : valueLabel + "\n";
            String tooltip = valueLabelStr + "(" + dataRowYValue + " : " + tooltipYValue + ")";


            switch (mode) {
                case 91:
                case 90: {
                    // cubic lines should be rendered as lines
                    values.add(new Entry(dataValue, Float.parseFloat(elementYValueRep), tooltip));
                    break;
                }
                case 92: {
                    barDataPoints.add(new ValuePoint(dataValue, Float.parseFloat(elementYValueRep), dataIndex, color, groupLabel, tooltip));

                    // The series position is recorded once, even though this runs for every
                    // element of a bar series.
                    if (!groupIndexes.contains(dataIndex)) {
                        groupIndexes.add(dataIndex);
                    }

                    this.axisDependency = (axisSide == 1) ?
                            AxisDependency.RIGHT :
                            AxisDependency.LEFT;

                    break;
                }
            }

            // Every point's y, bar or line, is collected by axis side to compute that axis's lower
            // bound.
            switch (axisSide) {
                case 0: {
                    leftPointsList.add(Float.valueOf(elementYValueRep));
                    break;
                }
                case 1: {
                    rightPointsList.add(Float.valueOf(elementYValueRep));
                    break;
                }
            }

        }

        final byte markerPosition = axisSide;
        if (values.size() > 0) {
            // Line entries are ordered by ascending x before the data set is built, as line data
            // sets expect.
            Collections.sort(values, new EntryXComparator(this));

            LineDataSet lineDataSet = new LineDataSet(values, groupLabel);

            lineDataSet.setLineWidth(2f);
            lineDataSet.setAxisDependency((markerPosition == 1) ?
                    AxisDependency.RIGHT :
                    AxisDependency.LEFT);

            // Type 91 draws the same entries as a cubic curve; type 90 keeps straight segments.
            if (mode == 91) {
                lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            }

            lineDataSet.setDrawValues(true);
            // Values are still drawn, but in transparent text, so they do not show.
            lineDataSet.setValueTextColor(Color.TRANSPARENT);
            lineDataSet.setValueTextSize(11f);
            lineDataSet.setValueTypeface(ViewStyles.getDefaultTypeface());

            lineDataSet.setColor(color);
            lineDataSet.setCircleColorHole(color);
            lineDataSet.setCircleColor(color);
            lineDataSets.add(lineDataSet); // add the data sets
        }
    }

    /**
     * Reads the side of the given y axis row and stores that row and its min and max for the
     * matching side. For any side other than 0 or 1 only axisSide changes.
     */
    public final void setAxisSide(int yAxisRow) {

        this.axisSide = message.getAxisSide(yAxisRow);

        if (axisSide == 1) {
            rightAxisRow = yAxisRow;
            rightAxisMin = message.getAxisMin(yAxisRow);
            rightAxisMax = message.getAxisMax(yAxisRow);
        } else if (axisSide == 0) {
            leftAxisRow = yAxisRow;
            leftAxisMin = message.getAxisMin(yAxisRow);
            leftAxisMax = message.getAxisMax(yAxisRow);
        }

    }

    @Override
    public boolean hasAxes() {
        return true;
    }
}
