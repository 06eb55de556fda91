/*
 * Callbacks for row actions: row selection, long clicks, field value and focus changes, and
 * toggles.
 */
package app.table3;

import android.view.View;

public interface RowActionListener {
    void onRowSelected(int position);


    void onViewLongClicked(View view);

    void onFieldValueChanged(View view, String value);

    void onFieldFocusChanged(View view, String value);

    void onViewToggled(View view, boolean selected);
}
