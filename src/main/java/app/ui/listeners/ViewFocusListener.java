/*
 * Hides the soft keyboard when the view gains focus and ignores focus loss, the same behaviour as
 * FocusHighlightListener.
 */
package app.ui.listeners;

import android.view.View;

import app.ui.util.KeyboardUtils;

public class ViewFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            KeyboardUtils.hideKeyboard(v);
        }
    }
}
