/*
 * Forwards each touch on the view it is set on to item.onTouch and returns that result as the
 * consumed flag.
 */
package app.ui.selection;

import android.view.MotionEvent;
import android.view.View;

/** Hands touches on an item's text on to its SelectionItemView. */
public class ItemTouchListener implements View.OnTouchListener {
    public final SelectionItemView item;

    public ItemTouchListener(SelectionItemView item) {
        this.item = item;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return item.onTouch(v, event);
    }
}
