/*
 * Callbacks through which a table or list view follows one batch of changes. Each callback matches
 * a part of GroupSelection: inserted, removed and updated rows, indexes still pending, a reorder,
 * focus moves, the selection, a refresh or completion, and values that apply to the whole table.
 */
package mapping;

import listeners.OpenCloseListener;

/**
 * A view of a table or list that follows the changes a GroupSelection carries.
 */
public interface MapListener extends OpenCloseListener {

    void onItemInserted(int index);

    /** A row was removed; the rows after it move up. */
    void onItemRemoved(int index);

    /** The value of one cell changed. */
    void onCellUpdated(int row, int col);

    /**
     * An index that GroupSelection still lists as pending, meaning its row is still to be loaded.
     */
    void onPendingIndex(int index);

    void onReorder();

    void onFirstCell(int row, int col);

    void onLastCell(int row, int col);

    /** After a batch's inserted and updated items; the table views take those one by one, so by default nothing more. */
    default void onItemsChanged() {
    }

    /** The row at index is now the selected one. */
    void onSelection(int index);

    void onScroll();

    void onJump(int index);

    void onLeave(int index);

    void onEnter(int index);

    void onRefresh();

    void onComplete();

    /** Values handed to the whole table at once (imported or suggested), one a column. */
    void onGroupMessage(String[] values);
}
