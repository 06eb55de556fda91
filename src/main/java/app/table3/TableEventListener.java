/*
 * Callbacks for table changes and input: headers, added and removed rows, cell selection, row
 * taps, field value, focus and text changes, and the detail button's enabled state.
 */
package app.table3;

import android.view.View;

public interface TableEventListener {

    void onHeadersChanged(String[] headers);

    void onRowAdded(int index);

    void onRowRemoved(int index);

    void onCellSelected(int row, int column);

    void onRowTapped(int index);

    void onFieldValueChanged(View view, String value);

    void onFieldFocusChanged(View view, String value);

    void onCellTextChanged(int position, int i, String value);

    void setDetailButtonEnabled(boolean enabled);
}
