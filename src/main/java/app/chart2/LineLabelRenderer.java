/*
 * Draws line chart values as the base renderer does, then centres the child view mapped to each
 * entry on that value's drawing point. The caller owns the shared viewMap keyed by Entry, and
 * entries without a view are skipped.
 */
package app.chart2;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Hashtable;

public class LineLabelRenderer extends LineChartRenderer {

    public final Hashtable viewMap;

    public LineLabelRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler, Hashtable viewMap) {
        super(chart, animator, viewPortHandler);
        this.viewMap = viewMap;
    }

    @Override
    public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
        super.drawValue(c, formatter, value, entry, dataSetIndex, x, y, color);
        // The x and y passed in are the label position the library computed, not the raw data
        // values.
        ChartHelper.positionViewAt(entry, x, y, viewMap);
    }
}
