/*
 * Draws pie slice values as the base renderer does, then centres the child view mapped to each
 * entry on the point where that slice's value label was drawn. The viewMap keyed by Entry comes
 * from the caller, and entries without a view are left alone.
 */
package app.chart2;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Hashtable;

public class PieLabelRenderer extends PieChartRenderer {

    public final Hashtable viewMap;

    public PieLabelRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler, Hashtable viewMap) {
        super(chart, animator, viewPortHandler);
        this.viewMap = viewMap;
    }

    @Override
    public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
        super.drawValue(c, formatter, value, entry, dataSetIndex, x, y, color);
        ChartHelper.positionViewAt(entry, x, y, viewMap);
    }
}
