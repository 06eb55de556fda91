/*
 * Forwards key events from an item's text view to the static SelectionItemView.handleKeyEvent with
 * the item and the view that got the key. Its return value decides whether the key is consumed.
 */
package app.ui.selection;

import android.view.KeyEvent;
import android.view.View;

/** Hands keys pressed on an item's text on to its SelectionItemView's key rules. */
public class ItemKeyListener implements View.OnKeyListener {
    public final SelectionItemView item;

    public ItemKeyListener(SelectionItemView item) {
        this.item = item;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return SelectionItemView.handleKeyEvent(item, v, keyCode, event);
    }
}
