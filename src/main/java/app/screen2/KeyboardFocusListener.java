/*
 * Hides the soft keyboard whenever the watched view gains focus; the screen argument is not kept.
 */
package app.screen2;

import android.view.View;

import app.ui.util.KeyboardUtils;

public class KeyboardFocusListener implements View.OnFocusChangeListener {

    public KeyboardFocusListener(TableScreenView screen) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            KeyboardUtils.hideKeyboard(view);
        }

    }
}
