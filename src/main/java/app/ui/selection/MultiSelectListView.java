/*
 * A vertical LinearLayout that fills its parent's width and wraps its height; it holds the item
 * views and adds no selection logic of its own.
 */
package app.ui.selection;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The column of SelectionItemViews of a multi-select screen; each item reports its own changes.
 */
public class MultiSelectListView extends LinearLayout {

    public MultiSelectListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
