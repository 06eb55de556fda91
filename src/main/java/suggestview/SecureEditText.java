/*
 * Edit text that drops touches arriving while another window obscures its own, and otherwise
 * applies the standard EditText filter.
 */
package suggestview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.EditText;

public class SecureEditText extends EditText {

	public SecureEditText(Context context) {
		super(context);
	}

	// Rejects touches delivered while another window obscures this view
	@Override
	public boolean onFilterTouchEventForSecurity(MotionEvent event) {
		if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) ==
				MotionEvent.FLAG_WINDOW_IS_OBSCURED) {
			// Returning false discards the event, so the view never acts on it.
			return false;
		} else {
			return super.onFilterTouchEventForSecurity(event);
		}
	}

}
