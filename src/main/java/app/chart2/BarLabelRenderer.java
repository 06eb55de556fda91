/*
 * Draws bar values exactly as the base renderer does, then moves the child view mapped to each
 * entry so that it is centred on the point where that value was drawn. The viewMap is keyed by
 * Entry and supplied by the caller, and entries with no view are left alone.
 */
package app.chart2;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Hashtable;

public class BarLabelRenderer extends BarChartRenderer {

    public final Hashtable viewMap;

    public BarLabelRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler, Hashtable viewMap) {
        super(chart, animator, viewPortHandler);
        this.viewMap = viewMap;
    }

    @Override
    public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
        // The base label is drawn first, and the x and y the library computed for it are reused to
        // place the view.
        super.drawValue(c, formatter, value, entry, dataSetIndex, x, y, color);
        ChartHelper.positionViewAt(entry, x, y, viewMap);
    }
}
