/*
 * Collects the changes of a table screen between two showings in three Hashtables of rows, plus
 * edit mode flags, on top of the selection state of GroupSelection. selectRow, jumpTo and
 * leaveEditMode set the inherited fields that the views read. reset clears both the inherited
 * state and the row tables, so the next round starts empty.
 */
package app.table;

import java.util.Enumeration;
import java.util.Hashtable;
import selection.GroupSelection;

/**
 * The changes of a table screen since it was last shown: rows inserted, deleted and updated (by
 * client key); the views get them as a GroupSelection (rows to redraw, focus, selection, sort,
 * header, edit mode).
 */
public class TableState extends GroupSelection {
    public final Hashtable insertedRows = new Hashtable();
    public final Hashtable deletedRows = new Hashtable();
    public final Hashtable updatedRows = new Hashtable();
    public boolean editModeChanged;
    public boolean editCancelled;

    public TableState(int screenId, byte type) {
        super(screenId, type);
    }

    /** The answer keys that the rows (by client key) map to, as the cell positions know them. */
    public String[] keysOf(Hashtable rows) {
        // The array is sized from rows and filled in the Hashtable's enumeration order, which is
        // not the insertion order; each element must be a String.
        String[] keys = new String[rows.size()];
        Enumeration e = rows.elements();
        for (int i = 0; e.hasMoreElements(); i++) {
            keys[i] = (String) e.nextElement();
        }
        return keys;
    }

    /** The changed cells (by answer key) that the table still shows. */
    public String[] changedKeys(Hashtable cellPositions) {
        return filterPending(cellPositions);
    }

    /**
     * The model's selected row, for the views to show (onSelection). A row selected as the edit
     * mode is left (TableScreen.setToggled) is not handed on: the views are still in the form
     * until onComplete, which shows the table again with the model's selected row.
     */
    public void selectRow(int row) {
        hasSelection = row >= 0;
        // While complete is set, as leaveEditMode sets it, selecting row 3 still sets hasSelection
        // but leaves selectedIndex at -1.
        selectedIndex = complete ? -1 : row;
    }

    /** Focus moves to a column (its search field) instead of a row entering edit mode. */
    public void jumpTo(int column) {
        jump = true;
        toIndex = column;
    }

    /** Edit mode ends without the edit being taken: the views go back to the table. */
    public void leaveEditMode() {
        editModeChanged = true;
        editCancelled = true;
        // Resets the target index that jumpTo sets.
        toIndex = -1;
        complete = true;
    }

    @Override
    public void reset() {
        super.reset();
        insertedRows.clear();
        deletedRows.clear();
        updatedRows.clear();
        editModeChanged = editCancelled = false;
    }
}
