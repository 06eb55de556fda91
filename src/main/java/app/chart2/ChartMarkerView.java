/*
 * Popup marker for a highlighted chart entry, built from a layout that holds one styled text view.
 * refreshContent chooses the text according to the kind of entry, then lets the base class measure
 * and lay out the view. getOffset places the marker centred above the point.
 */
package app.chart2;

import android.content.Context;
import android.widget.TextView;

import app.style.Point2;
import app.ui.util.ViewStyles;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.charts.MovPieEntry;

// Custom markerview which is used when highlighting chart entries
public class ChartMarkerView extends MarkerView {

    public TextView markerText;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        // The layout resource passed in must contain a view with this id.
        markerText = findViewById(R.id.markerTextView);
        Point2 point = Point2.POINT_A;
        point.setY((byte) 0);
        ViewStyles.applyTextStyleWithGravity(markerText, point, (byte) 0, point.color);
    }

    // Center the marker view horizontally above the highlighted point
    @Override
    public MPPointF getOffset() {
        // A 120 by 40 marker gets offset (-60, -40), so its bottom-centre rests on the highlighted
        // point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Candle entries show their high value with no decimals and with thousands separators.
        if (e instanceof CandleEntry) {
            CandleEntry ce = ((CandleEntry) e);
            markerText.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
        } else {
            // Show the entry bin name instead of y value
            Object data = e.getData();
            if (data != null && data instanceof String) {
				String text = (String)data;
				// Pie entries add a second line holding the value and the slice label below the
				// name.
				if (e instanceof MovPieEntry) {
					MovPieEntry pieEntry = (MovPieEntry)e;
					text = text + "\n" + pieEntry.getValue() + " (" + pieEntry.label + ")";
				}

                markerText.setText(text);
            } else if (data != null && data instanceof String[]) {
                // Stacked entry
                int index = highlight.getStackIndex();
                String[] array = (String[])data;
                if (array.length > index) {
                    String line = "";
                    if (index >= 0) {
                        line = array[index];
                    } else {
                        line = array[0];
                    }
                    markerText.setText(line);
                }
            } else {
                markerText.setText("" + Utils.formatNumber(e.getY(), 0, true));
            }
        }
        // MarkerView.refreshContent measures and lays out the view, so it must run after the text
        // is set for the new size to apply.
        super.refreshContent(e, highlight);
    }

}
