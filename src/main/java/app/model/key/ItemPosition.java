/*
 * Holds one position, either a single item index or a row and column pair. The coordinates a
 * constructor does not set are -1. compareTo orders positions by whichever kind of index the other
 * position carries.
 */
package app.model.key;

import app.model4.Sortable;

public class ItemPosition implements Sortable {

    public final int itemIndex;

    public final int rowIndex;

    public final int colIndex;

    public ItemPosition(int index) {
        super();

        this.itemIndex = index;

        this.rowIndex = -1;
        this.colIndex = -1;
    }

    public ItemPosition(int rowIndex, int colIndex) {
        super();

        this.rowIndex = rowIndex;
        this.colIndex = colIndex;

        this.itemIndex = -1;
    }

    @Override
    public int compareTo(Object obj) {
        if (obj != null && obj instanceof ItemPosition) {
            ItemPosition value = (ItemPosition) obj;
            // The field is chosen from the argument, not from this object. If the argument has no
            // item index, only rows are compared, so (2,5) against (4,1) gives 2 - 4 = -2 and
            // columns are ignored. A non-ItemPosition argument, including null, compares as equal.
            if (value.itemIndex == -1) {
                return rowIndex - value.rowIndex;
            } else {
                return itemIndex - value.itemIndex;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("itemIndex=[ index=").append(itemIndex);
        b.append("; rowIndex=").append(rowIndex);
        b.append("; colIndex=").append(colIndex).append(']');
        return b.toString();
    }
}
