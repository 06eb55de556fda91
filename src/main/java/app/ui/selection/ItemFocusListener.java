/*
 * Copies focus onto the activated state, so drawables that react to the activated state follow the
 * focus of the item's text; losing focus clears it.
 */
package app.ui.selection;

import android.view.View;

/** Marks a SelectionItemView as active while its text holds the focus. */
public class ItemFocusListener implements View.OnFocusChangeListener {
    public final SelectionItemView item;

    public ItemFocusListener(SelectionItemView item) {
        this.item = item;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        item.setActivated(hasFocus);
    }
}
