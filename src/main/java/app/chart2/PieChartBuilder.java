/*
 * Builds a pie chart, or a donut, with one PieDataSet per series. Each data row becomes a slice
 * with its own colour and font colour. Percent display is on, so the custom value formatter
 * receives slice percentages and renders them with one decimal and a "%" sign. It also stores that
 * text on MovPieEntry slices. The donut setting, the font colours and the typeface all come from
 * the last series processed.
 */
package app.chart2;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.zenlaro.client.android.ui.charts.MovPieEntry;

import app.style.Point2;
import app.ui.util.ViewStyles;
import lorvemex.Message2;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Generate a 2d pie chart
 */
public class PieChartBuilder extends BaseChart {

    public PieChartBuilder(final Context context, final int chartRow, final Message2 msg, final int mode) {
        super(context, chartRow, msg, mode);

        try {

            chart = new PieChart(getContext());
            ((PieChart) chart).setRotationAngle(-90);
            ((PieChart) chart).setRotationEnabled(false);
            ((PieChart) chart).setHighlightPerTapEnabled(true);
            ((PieChart) chart).setUsePercentValues(true);
            ((PieChart) chart).setEntryLabelTypeface(ViewStyles.getDefaultTypeface());

            ((PieChart) chart).highlightValues(null);

            ((PieChart) chart).setDrawHoleEnabled(false);
            ((PieChart) chart).setDrawEntryLabels(false);

            Point2 font = null;
            final byte styleGroup = msg.getChartId(chartRow);
            final int[] groupIds = msg.getChartIndices(styleGroup);
            final int elementCounts = groupIds.length;

            boolean isDonutMode = false;

            // Recreated for each series, so the colours applied to pieData after the loop are
            // those of the last series.
            ArrayList<Integer> fontColor = null;

            PieData pieData = new PieData();

            for (int index = 0; index < elementCounts; index++) {
                final int groupId = groupIds[index];
                final byte seriesGroup = msg.getDataColumnId(groupId);

                String groupLabel = msg.getLabel(groupId);
                final int[] dataRows = msg.getColumnIndices(seriesGroup);

                ArrayList<PieEntry> values = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();
                fontColor = new ArrayList<>();

                for (int row = 0; row < dataRows.length; row++) {

                    final int dataRow = dataRows[row];
                    String yValue = msg.getValue(dataRow);
                    String valueLabel = msg.getValueLabel(dataRow);
                    int color = msg.getColor(dataRow);

                    // Overwritten per row; the last row's font supplies the typeface for all
                    // values.
                    font = msg.getFont(dataRow);
                    fontColor.add(font.color);

                    String label = valueLabel;
                    values.add(new MovPieEntry(Float.parseFloat(yValue), valueLabel, label));

                    colors.add(color);
                }

                ChartHelper.sortEntries(values);
                final PieDataSet set = new PieDataSet(values, groupLabel);
                set.setLabel(groupLabel);


                set.setDrawIcons(false);
                set.setSliceSpace(3f);
                set.setSelectionShift(5f);
                set.setColors(colors);
                pieData.addDataSet(set);
                // Reassigned for every series, so only the last series' item type (89) decides
                // whether a hole is drawn.
                isDonutMode = msg.getItemType(groupId) == 89;
            }
            if (isDonutMode) {
                ((PieChart) chart).setDrawHoleEnabled(true);
                ((PieChart) chart).setHoleColor(Color.TRANSPARENT);
            }

            pieData.setValueTextColors(fontColor);
            applyValueTypeface(pieData, font);

            chart.setData(pieData);

            setupLegend(styleGroup);

            // Runs after setData because the formatter is installed on the chart's current data.
            setValueFormatter(true);

            ((PieChart) chart).setTransparentCircleAlpha(0);

            setupChartView();
        } catch (Exception ex) {
            Log.e("ExampleCharts", Log.getStackTraceString(ex));
        }

    }

    /**
     * Formats each value with the pattern "###,###,##0.0"; for example 12.345 becomes "12.3 %" and
     * 1234.56 becomes "1,234.6 %". The resulting text is also written into a MovPieEntry's label
     * field, so the entry keeps the last text drawn for it.
     */
    private void setValueFormatter(final boolean usePercentages) {

        // custom value formatter for the labels
        chart.getData().setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, final Entry mv, int position, ViewPortHandler vph) {
                final DecimalFormat formatter = new DecimalFormat("###,###,##0.0");
                String label = formatter.format(value);
                if (usePercentages) {
                    label = label + " %";
                }

                if (mv instanceof MovPieEntry) {
                    ((MovPieEntry) mv).label = label;
                }
                return label;

            }
        });
    }

    @Override
    public boolean hasAxes() {
        return false;
    }
}
