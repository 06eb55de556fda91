/*
 * Makes the D-pad center or space key act like a tap on a Button. When the key is released it
 * marks the view pressed, performs its click and consumes the event; key-down events and all other
 * keys return false and pass on.
 */
package app.ui.listeners;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class ButtonKeyListener implements View.OnKeyListener {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (v != null && event.getAction() == KeyEvent.ACTION_UP) {
                ((Button) v).setPressed(true);
                v.performClick();
                return true;
            }
        }
        return false;
    }
}
