/*
 * Holds a vertical container inside a ScrollView and tracks the one marked item view in
 * selectedView. setItems clears the container and selectedView and calls bindItem for each item.
 * In bindItem a subclass builds a view and passes it to addItemView, which gives stateView its
 * state background and adds the view. onClick, which subclasses set on their views, moves the
 * selected mark when selectable is true and then calls onItemClick.
 */
package app.ui.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import app.style.Point2;
import app.ui2.StyleDrawables;

/**
 * A scrolling list of ChoiceItems. Subclasses build one view per item in bindItem and hand it to
 * addItemView; a click on an item view goes to onItemClick.
 */
public abstract class SelectionListView extends ScrollView implements View.OnClickListener {
    public final LinearLayout container;
    public final LayoutInflater inflater;
    public ItemListener listener;
    /** Whether a clicked item stays marked as selected. */
    public boolean selectable = true;
    /** The item text colour. */
    public int mode;
    /** The background colour of a pressed or selected item. */
    public int gap;
    /** The background colour of the other items. */
    public int padding;
    public Point2 style;
    public View selectedView;

    public SelectionListView(Context context, ItemListener listener) {
        super(context);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the given items in place of the ones shown before. */
    public void setItems(List<? extends ChoiceItem> items) {
        container.removeAllViews();
        // Reset so that a view from the old list is never deselected later.
        selectedView = null;
        for (ChoiceItem item : items) {
            bindItem(item);
        }
    }

    public abstract void bindItem(ChoiceItem item);

    public abstract void onItemClick(View v);

    /**
     * Adds an item's view; stateView gets the background that shows it pressed or selected.
     */
    public void addItemView(View itemView, View stateView) {
        // The background is built from padding and gap at the moment the view is added, so those
        // colours must be set before setItems is called.
        stateView.setBackground(StyleDrawables.createDefaultShapeStates((byte) 0, new int[]{padding, gap, gap}));
        // A subclass marks the initially selected item by calling setSelected(true) before this
        // call; if several are marked, the last one is tracked.
        if (stateView.isSelected()) {
            selectedView = stateView;
        }
        container.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        if (selectable) {
            // selectedView is null on the first click after setItems when no item was marked.
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            v.setSelected(true);
            selectedView = v;
        }
        // Called whether or not selectable is set.
        onItemClick(v);
    }
}
