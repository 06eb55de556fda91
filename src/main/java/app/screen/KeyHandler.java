/*
 * Key down and key up callbacks for screens, each returning whether the key was handled.
 */
package app.screen;

import android.view.KeyEvent;

public interface KeyHandler {
    boolean onKeyDown(int keyCode, KeyEvent e);

    boolean onKeyUp(int keyCode, KeyEvent e);
}
