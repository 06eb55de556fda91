package mapping;

import app.model.key.ItemPosition;
import listeners.OpenCloseListener;

/**
 * A view of a table or list that follows the changes a GroupSelection carries.
 */
public interface MapListener extends OpenCloseListener {

    void onItemInserted(int index);

    void onItemUpdated(int index);

    void onCellRemoved(int row, int col);

    void onPendingIndex(int index);

    void onReorder();

    void onFirstCell(int row, int col);

    void onLastCell(int row, int col);

    void onItemsChanged();

    void onSelection(ItemPosition selection);

    void onScroll();

    void onJump(int index);

    void onLeave(int index);

    void onEnter(int index);

    void onRefresh();

    void onComplete();

    void onGroupMessage(String message);
}
