/*
 * Editor-action listener for ManualBarcodeScreen: Done clears the input field's focus and hides
 * the keyboard, and any other action goes to KeyboardUtils.moveFocusOnEnter.
 */
package app.screen2;

import android.view.KeyEvent;
import android.widget.TextView;

import app.ui.util.KeyboardUtils;

public class ClearFocusOnDoneListener implements TextView.OnEditorActionListener {

    public final ManualBarcodeScreen screen;

    public ClearFocusOnDoneListener(ManualBarcodeScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // 6 is IME_ACTION_DONE, the action the field is set up with.
        if (actionId == 6) {
            this.screen.inputEditText.clearFocus();
            KeyboardUtils.hideKeyboard(view);
            return true;
        } else {
            return KeyboardUtils.moveFocusOnEnter(view, actionId);
        }
    }
}
