/*
 * Turns the Enter key in a text box into a typed newline instead of letting the key reach other
 * handlers.
 */
package app.ui.form;

import android.view.KeyEvent;
import android.view.View;

import com.zenlaro.client.android.ui.textitem.widget.TextItemTextBox;

import app.ui.util.EditTextUtils;

public class EnterKeyListener implements View.OnKeyListener {
    public final TextItemTextBox textBox;

    public EnterKeyListener(TextItemTextBox textBox) {
        this.textBox = textBox;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Always consume this key code to prevent it from bubbling further
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Inserting only on ACTION_DOWN gives one newline per press; the matching key-up
                // is still consumed.
                EditTextUtils.insertText("\n", textBox);
            }
            return true;
        }
        return false;
    }
}
