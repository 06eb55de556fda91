/*
 * Light-themed AutoCompleteTextView that adds IME_FLAG_NO_FULLSCREEN to every IME option it is
 * given and ellipsizes at the end. On touch-only devices, Back clears focus shortly after the key
 * is handled. Touches that arrive while the window is obscured are dropped, and the share context
 * action sends the selected text through its own ACTION_SEND intent.
 */
package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.zenlaro.client.android.app.R;

import app.ui.util.KeyboardUtils;
import app.util3.StringUtils2;

public class CustomEditText extends AutoCompleteTextView {

    public CustomEditText(Context context) {
        super(new ContextThemeWrapper(context, R.style.ThemeLight));
        // Passes the current options back through the override, so the no-fullscreen flag is added
        // at construction.
        setImeOptions(getImeOptions());
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ThemeLight), attrs);
        setImeOptions(getImeOptions());
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                !KeyboardUtils.hasHardwareKeyboard(getContext())) {
            // The 200 ms delay lets the Back event be processed before focus is cleared; the event
            // still reaches super.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearFocus();
                }
            }, 200);
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        // Ignore touches that arrive while the window is obscured by another window
        if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED) {
            return false;
        }
        return super.onFilterTouchEventForSecurity(event);
    }

    @Override
    public boolean onTextContextMenuItem(int id)
	{
        if (id == android.R.id.shareText)
        {
			// Uses min and max because the selection start may lie after its end.
			String text = getText().toString().substring(Math.min(getSelectionStart(), getSelectionEnd()), Math.max(getSelectionStart(), getSelectionEnd()));

            if (!StringUtils2.isEmpty(text))
            {
				Intent shareIntent = new Intent()
						.setAction(Intent.ACTION_SEND)
						.putExtra(Intent.EXTRA_TEXT, text)
						.setType("text/plain")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(shareIntent);
            }
            // Consumed even for an empty selection, so nothing is shared then.
            return true;
        }
        else
        {
			return super.onTextContextMenuItem(id);
		}
    }

    @Override
    public void setImeOptions(int imeOptions) {
        super.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }
}
