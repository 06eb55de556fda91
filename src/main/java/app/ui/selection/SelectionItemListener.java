package app.ui.selection;

import android.view.View;

/**
 * Interface for the handling of selected SelectionItemView item.
 */
public interface SelectionItemListener {
    /**
     * This method is called when a SelectionItemView itemView was selected.
     *
     * @param selectionItemView   the SelectionItemView instance that comprises the selected label
     * @param selectionItemViewId id of the selected SelectionItemView itemView
     * @param checked             flag which is set to true, if the selection has changed (true
     *                            state) or to false, if it was a deselection (false state)
     */
    void onItemClicked(View selectionItemView, int selectionItemViewId, boolean checked);
}
