/*
 * Runs when a row's focus view gains focus. It reports the row id from the view's tag to the
 * adapter's click handler, and hides the keyboard when the row has no visible editable cell.
 */
package app.table3;

import android.view.View;

import app.ui.util.KeyboardUtils;

import com.zenlaro.client.android.app.R;

public class RowFocusListener implements View.OnFocusChangeListener {

    public final TableAdapter adapter;

    public RowFocusListener(TableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        v.isInTouchMode();
        v.isInEditMode();

        if (hasFocus) {
            adapter.clickHandler.onRowSelected((int) v.getTag(R.id.tag_table_row_idx));

            // TableAdapter sets this tag on every focus view it builds or reuses, so the unboxing
            // cast has a value.
            if ((boolean) v.getTag(R.id.tag_table_row_no_focusable_items)) {
                KeyboardUtils.hideKeyboard(v);
            }
        }

    }
}
