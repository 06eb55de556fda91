/*
 * Handles editor actions from a search field's keyboard. Done clears the host's focus, and any
 * other action lets KeyboardUtils move focus. Returning false leaves the event unconsumed, so the
 * default handling still runs.
 */
package app.table3;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.ui.util.KeyboardUtils;

import searchfield.SearchField;

public class EditorActionHandler implements TextView.OnEditorActionListener {
    public final SearchField host;

    public EditorActionHandler(SearchField host) {
        this.host = host;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            host.clearFocus();
        } else {
            KeyboardUtils.moveFocusOnEnter(v, actionId);
        }
        return false;
    }
}
