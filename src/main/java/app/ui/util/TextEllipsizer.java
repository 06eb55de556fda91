/*
 * Returns text cut to fit maxWidth pixels with an ellipsis at the end, measured with the view's
 * paint, and makes the view single-line while keeping the height measured beforehand; the view's
 * text is not changed.
 */
package app.ui.util;

import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

public class TextEllipsizer {
	public static String ellipsizeText(TextView textView, int maxWidth,
			String text) {
		int width = maxWidth;
		textView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int height = textView.getMeasuredHeight();
		textView.setLines(1);
		textView.setSingleLine(true);
		textView.setMinimumHeight(height);

		// A null text means the view's current text; an empty one gives "".
		if (text == null) {
			text = textView.getText().toString();
		}
		int strLen = text.length();

		TruncateAt truncateAt = TextUtils.TruncateAt.END;

		TextPaint textPaint = textView.getPaint();
		StringBuffer strBuffer = new StringBuffer();

		if (strLen > 0) {
			strBuffer.append(TextUtils.ellipsize(text.subSequence(0, strLen),
					textPaint, width, truncateAt));
		}

		return strBuffer.toString();
	}
}
