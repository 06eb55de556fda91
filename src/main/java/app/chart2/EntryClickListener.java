package app.chart2;

import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * The Entry argument is not stored. The highlight is found from the view's position.
 */
public class EntryClickListener implements View.OnClickListener {

	public final View view;
	public final Chart chart;

	public EntryClickListener(View view, Entry e, Chart chart) {
		this.view = view;
		this.chart = chart;
	}

	// Called when the user clicks on a previously positioned view
	@Override
	public void onClick(View child) {
		View view = this.view;
		Chart chart = this.chart;
		Highlight[] highlighted = chart.getHighlighted();
		float viewX = view.getX() + view.getWidth() / 2f;
		float viewY = view.getY() + view.getHeight() / 2f;
		// getX and getY give the view's top-left corner, so half the size is added to reach the
		// centre that positionViewAt aimed at.
		Highlight h = chart.getHighlighter().getHighlight(viewX, viewY);
		boolean was = false;

		if (highlighted != null) {
			for (int i = 0; i < highlighted.length; i++) {
				Highlight highlightedItem = highlighted[i];
				if (h != null && h.equalTo(highlightedItem)) {
					was = true;
					break;
				}
			}
		}

		if (was){
			chart.highlightValue(null);
		} else {
			h = chart.getHighlightByTouchPoint(viewX, viewY);
			chart.highlightValue(h);
		}
	}
}
