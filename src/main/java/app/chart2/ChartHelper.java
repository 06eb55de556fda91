/*
 * Static helpers for chart labels: centring a mapped view on a chart point, cutting text to a
 * pixel width with a trailing ellipsis, and ordering point lists by x. Renderers call
 * positionViewAt from their drawValue overrides, and the axis label layout calls ellipsizeToWidth
 * when a title is too long.
 */
package app.chart2;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.client.ClientProxy;
import app.style.Point2;
import app.ui.util.ViewStyles;
import app.util3.StringUtils2;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class ChartHelper {

	// Centers the child view at chart coordinates
	public static void positionViewAt(Entry entry, float chartX, float chartY, Hashtable viewMap) {
		View view = (View)viewMap.get(entry);
		if (view != null) {
			// getWidth and getHeight are ints, so halving them drops the odd pixel; for example,
			// width 41 at chartX 100 gives x 80, the top-left corner that puts the view's centre
			// on the point.
			float x = chartX - view.getWidth() / 2;
			float y = chartY - view.getHeight() / 2;
			view.setX(x);
			view.setY(y);
		}
	}

	// Ellipsizes the given text to a specific width for given style
	public static String ellipsizeToWidth(String text, float width, Point2 p) {
		// The TextView exists only to supply a Paint styled from the given Point2, which ellipsize
		// then uses to measure the text.
		TextView t = new TextView(ClientProxy.getInstance().getContext());
		ViewStyles.applyTextStyleWithGravity(t, p, (byte) 0, p.color);
		return TextUtils.ellipsize(text, t.getPaint(), width, TextUtils.TruncateAt.END).toString();
	}

	// Ellipsizes a label of type 3 to a third of the suggested width
	public static String truncateLabel(Context ctx, String oldText, int suggestedWidth, byte labelType) {
		// Other label types, and empty type 3 text, come back unchanged.
		if (labelType == 3) {
			if (!StringUtils2.isEmpty(oldText)) {
				// Integer division applies here, so a suggested width of 300 allows 100 pixels and
				// 301 also allows 100.
				int maxWidth = suggestedWidth / 3;

				Paint paint = new Paint();
				paint.setTextSize(12);
				paint.setTypeface(ViewStyles.createTypeface(Point2.POINT_A));
				paint.setAntiAlias(true);

				TextView textView = new TextView(ctx);
				Point2 point = Point2.POINT_A;
				point.setY((byte) 0);
				ViewStyles.applyFontStyle(textView, point);

				// Measurement uses the TextView's paint as styled by applyFontStyle.
				String label = TextUtils.ellipsize(oldText, textView.getPaint(), maxWidth, TextUtils.TruncateAt.END).toString();

				return label;
			}
		}

		return oldText;
	}

	// Sorts entries based on x values
	public static void sortEntries(ArrayList entries) {
		// An empty list is left as is. The first element's type chooses the comparator, so every
		// element must share that type or the cast in compare throws; lists of any other type stay
		// unsorted.
		if (entries.size() > 0) {
			if (entries.get(0) instanceof Entry) {
				Collections.sort(entries, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						Entry entry1 = (Entry)o1;
						Entry entry2 = (Entry)o2;
						// Ascending by x; Collections.sort is stable, so entries with equal x keep
						// their relative order.
						int val = Float.compare(entry1.getX(), entry2.getX());
						return val;
					}
				});
			} else if (entries.get(0) instanceof ValuePoint) {
				Collections.sort(entries, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						ValuePoint entry1 = (ValuePoint) o1;
						ValuePoint entry2 = (ValuePoint) o2;
						int val = Float.compare(entry1.x, entry2.x);
						return val;
					}

				});
			}
		}
	}
}
