/*
 * Hides the soft keyboard whenever the view gains focus; losing focus does nothing.
 */
package app.ui.listeners;

import android.view.View;

import app.ui.util.KeyboardUtils;

public class FocusHighlightListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            KeyboardUtils.hideKeyboard(v);
        }
    }
}
