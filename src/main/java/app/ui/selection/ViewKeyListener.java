/*
 * Offers each key event first to SelectionItemView.handleKeyEvent; only when that does not consume
 * it does the item's own onKey get it, and the result tells Android whether the event was handled.
 */
package app.ui.selection;

import android.view.KeyEvent;
import android.view.View;

/**
 * Keys on a SelectionItemView row: enter, centre and space as handleKeyEvent rules, then the
 * row's own rule that keeps focus from leaving left (and up from the first row).
 */
public class ViewKeyListener implements View.OnKeyListener {
    public final SelectionItemView item;

    public ViewKeyListener(SelectionItemView item) {
        this.item = item;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return SelectionItemView.handleKeyEvent(item, v, keyCode, event) || item.onKey(v, keyCode, event);
    }
}
