/*
 * Keeps at most one SelectionItemView chosen in a vertical column. Every added child goes through
 * onViewAdded to join, which makes this layout the item's change listener; refresh repeats that
 * for all current children. When an item reports a click, onItemClicked clears the selection of
 * every other item view and then passes the clicked view and its checked flag to the
 * ChoiceListener.
 */
package app.ui.selection;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.ui3.ChoiceListener;

/**
 * The column of SelectionItemViews of a single-choice screen. A chosen item becomes the only
 * selected one, and the listener is told which item view it was.
 */
public class SelectionListLayout extends LinearLayout implements SelectionItemListener {
    public final ChoiceListener listener;

    public SelectionListLayout(Context context, ChoiceListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        join(child);
    }

    public void join(View child) {
        // Children that are not SelectionItemViews are left alone, so other views may sit in the
        // column.
        if (child instanceof SelectionItemView) {
            ((SelectionItemView) child).setSelectionItemChangedListener(this);
        }
    }

    /** Joins every item to this list again, for instance after items were added or replaced. */
    public void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            join(getChildAt(i));
        }
    }

    @Override
    public void onItemClicked(View selectionItemView, int selectionItemViewId, boolean checked) {
        // The clicked view is skipped, so its state stays as the item itself left it.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != selectionItemView && child instanceof SelectionItemView) {
                ((SelectionItemView) child).setSelected(false);
            }
        }
        // A null listener is allowed; the other items are still cleared.
        if (listener != null) {
            listener.onChoiceSelected(selectionItemView, checked);
        }
    }
}
