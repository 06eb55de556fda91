/*
 * Inserts a newline into the full-text screen's edit field on Enter key-down and consumes every
 * Enter event, so one press adds one newline and nothing else sees the key.
 */
package app.screen2;

import android.view.KeyEvent;
import android.view.View;

import app.ui.util.EditTextUtils;

public class EnterKeyListener implements View.OnKeyListener {

    public final FullTextScreenView screen;

    public EnterKeyListener(FullTextScreenView screen) {
        this.screen = screen;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {

            // Enter key captured //
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                EditTextUtils.insertText("\n", screen.textEdit);
            }

            return true;
        }

        return false;
    }
}
