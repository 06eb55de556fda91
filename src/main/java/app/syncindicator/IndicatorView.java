/*
 * A horizontal row shows a counter value and a text label inflated from the sync_indicator layout.
 * setData styles and fills both views and hides the label when its text is blank. setColumnWeights
 * splits the row width between the two views by weight.
 */
package app.syncindicator;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.style.Point2;
import app.ui.util.ViewStyles;
import app.util3.StringUtils2;

import com.zenlaro.client.android.app.R;

public class IndicatorView extends LinearLayout {

	public IndicatorView(Context context) {
		super(context, null);

		LayoutInflater inflater = LayoutInflater.from(context);

		inflater.inflate(R.layout.sync_indicator, this);
		// The inflated layout must contain both ids; setData and setColumnWeights use these fields
		// without null checks.
		counterValue = (TextView) findViewById(R.id.syncIndicatorCounterValue);
		counterText = (TextView) findViewById(R.id.syncIndicatorCounterText);
		setContentDescription("SyncIndicator");
	}

	public void setData(String value, String text, Point2 pt,
			Point2 tp) {
		ViewStyles.applyTextStyleWithGravity(counterValue, pt, (byte) 2,
				pt.color);
		counterValue.setText(value);
		ViewStyles.applyTextStyleWithGravity(counterText, tp, (byte) 2,
				tp.color);
		counterText.setText(text);
		if (StringUtils2.isBlank(text)) {
			// 8 is View.GONE. 0 (View.VISIBLE) makes the label visible again after a later non-blank
			// bind.
			counterText.setVisibility(8);
		} else {
			counterText.setVisibility(0);
		}
	}

	/**
	 * wa needs at least two entries: wa[0] weights the label and wa[1] the value. Width 0 with a
	 * weight shares the row width, and -2 is WRAP_CONTENT for height.
	 */
	public void setColumnWeights(int[] wa) {
		android.widget.LinearLayout.LayoutParams text_text = new android.widget.LinearLayout.LayoutParams(
				0, -2, wa[0]);
		// 21 is Gravity.RIGHT | CENTER_VERTICAL, and text gravity 5 right-aligns the label's text.
		text_text.gravity = 21;
		counterText.setLayoutParams(text_text);
		counterText.setGravity(5);

		android.widget.LinearLayout.LayoutParams text_value = new android.widget.LinearLayout.LayoutParams(
				0, -2, wa[1]);
		// 19 is Gravity.LEFT | CENTER_VERTICAL, and text gravity 3 left-aligns the value's text.
		text_value.gravity = 19;
		counterValue.setLayoutParams(text_value);
		counterValue.setGravity(3);
	}

	public TextView counterValue;

	public TextView counterText;

}
