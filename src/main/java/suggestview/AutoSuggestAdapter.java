/*
 * Suggestion adapter tied to an AutoSuggestEditText. It sizes the drop-down to fit the widest
 * suggestion text in the edit text's font, and styles each row view through
 * applyAutoSuggestProperties.
 */
package suggestview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlaro.client.android.ui.commons.edittext.AutoSuggestEditText;

import java.util.List;

public class AutoSuggestAdapter extends BaseSuggestAdapter {

	public final AutoSuggestEditText editText;
	
	
	public AutoSuggestAdapter(AutoSuggestEditText editText,
			Context context, int textViewResourceId, List<String> objects,
			byte source, byte reason) {
		super(context, textViewResourceId, objects, source, reason);
		this.editText = editText;
	}
	
	
	@Override
	public void adjustDropDownWidth(List<String> objects) {
		// The result is the widest suggestion, but never narrower than the edit text, with each
		// text capped at the display width, plus padding. For example, with an edit text 200 wide,
		// texts 150 and 320 wide give 200 and then 320. An empty list leaves maxWidth at 0, so the
		// drop-down is as wide as the padding.
		int padding = AutoSuggestEditText.computeAutoSuggestViewPadding(editText);
		int maxWidth = 0;
		int editTextWidth = editText.getMeasuredWidth();
		for (String obj : objects) {
			// Text width in the edit text's font, capped at the display width
			Paint paint = new Paint();
			Rect bounds = new Rect();
			paint.setTypeface(editText.getTypeface());
			paint.setTextSize(editText.getTextSize());
			paint.getTextBounds(obj, 0, obj.length(), bounds);
			int supposedWidth = Math.min(bounds.width(),
					getContext().getResources().getDisplayMetrics().widthPixels);
			if ((maxWidth > supposedWidth) || (supposedWidth < editTextWidth))
				supposedWidth = Math.max(editTextWidth, maxWidth);
			maxWidth = supposedWidth;
		}
		editText.setDropDownWidth(maxWidth + padding);
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getView(position, convertView, parent);
		// Every row, recycled or new, gets the edit text's suggestion styling.
		AutoSuggestEditText.applyAutoSuggestProperties(editText, tv);
		return tv;
	}
	
}
