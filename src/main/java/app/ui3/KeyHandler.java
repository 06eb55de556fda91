/*
 * Contract for handling a key press, given its key code and KeyEvent.
 */
package app.ui3;

import android.view.KeyEvent;

public interface KeyHandler {

	boolean onKey(int keyCode, KeyEvent event);

}
