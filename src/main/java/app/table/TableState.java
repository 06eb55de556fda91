package app.table;

import app.model.key.ItemPosition;
import app.model.key.SelectionState;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The changes of a table screen since it was last shown: rows inserted, deleted and updated (by
 * client key), the rows to redraw, focus, selection, edit mode and which of sort, filter, header
 * and structure changed.
 */
public class TableState extends SelectionState {
    public final Hashtable insertedRows = new Hashtable();
    public final Hashtable deletedRows = new Hashtable();
    public final Hashtable updatedRows = new Hashtable();
    public final Vector rowsToUpdate = new Vector();
    public ItemPosition focus;
    public ItemPosition selection;
    public int focusColumn = -1;
    public int focusRow = -1;
    public int editRow = -1;
    public boolean editModeChanged;
    public boolean editCancelled;
    public boolean structureChanged;
    public boolean sortChanged;
    public boolean filterChanged;
    public boolean headerChanged;
    public boolean priorityChanged;
    public String[] importedValues;

    public TableState(int screenId, byte type) {
        super(screenId, type);
    }

    public String[] keysOf(Hashtable rows) {
        String[] keys = new String[rows.size()];
        Enumeration e = rows.keys();
        for (int i = 0; e.hasMoreElements(); i++) {
            keys[i] = (String) e.nextElement();
        }
        return keys;
    }

    /** The changed cells (by answer key) that the table still shows. */
    public String[] changedKeys(Hashtable cellPositions) {
        return filterPending(cellPositions);
    }

    public void selectRow(int row) {
        hasSelection = row >= 0;
        selectedIndex = row;
    }

    /** Edit mode ends without the edit being taken: no row is edited any more. */
    public void leaveEditMode() {
        editModeChanged = true;
        editCancelled = true;
        editRow = -1;
    }

    @Override
    public void reset() {
        super.reset();
        insertedRows.clear();
        deletedRows.clear();
        updatedRows.clear();
        rowsToUpdate.clear();
        focus = null;
        selection = null;
        focusColumn = -1;
        focusRow = -1;
        editRow = -1;
        editModeChanged = editCancelled = structureChanged = sortChanged = filterChanged = headerChanged = priorityChanged = false;
        importedValues = null;
    }
}
