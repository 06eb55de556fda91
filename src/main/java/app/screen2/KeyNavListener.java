/*
 * Key listener for a VideoDocumentView that acts only on key-down events. Tab, space and the four
 * D-pad directions are consumed so nothing else handles them. Enter sends a timed null event for
 * the screen's form id but still returns false, so the key keeps propagating.
 */
package app.screen2;

import android.view.KeyEvent;
import android.view.View;

public class KeyNavListener implements View.OnKeyListener {

    // See android.view.KeyEvent
    public final VideoDocumentView screen;

    public KeyNavListener(VideoDocumentView screen) {
        this.screen = screen;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_SPACE
            || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            || keyCode == KeyEvent.KEYCODE_DPAD_UP
            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
            // consume the key
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            screen.listener.sendTimed(null, screen.proxied.getFormId());
            return false;
        }
        return false;
    }
}
