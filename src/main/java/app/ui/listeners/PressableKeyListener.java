/*
 * Gives ListTileView the same key handling as ButtonKeyListener. Releasing D-pad center or space
 * marks the view pressed, performs its click and consumes the event; everything else returns false
 * so normal handling continues.
 */
package app.ui.listeners;

import android.view.KeyEvent;
import android.view.View;

import app.listtile.ListTileView;

public class PressableKeyListener implements View.OnKeyListener {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (v != null && event.getAction() == KeyEvent.ACTION_UP) {
                ((ListTileView)v).setPressed(true);
                v.performClick();
                return true;
            }
        }
        return false;
    }
}
