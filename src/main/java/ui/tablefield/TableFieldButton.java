/*
 * Extends IconTextButton for table cells. A click notifies the row listener, hides the keyboard,
 * briefly moves focus if needed, and calls the inherited changeListener with a null value.
 */
package ui.tablefield;

import android.content.Context;
import android.view.View;

import app.style.ValueProvider;
import app.table3.RowActionListener;
import app.ui.util.KeyboardUtils;
import ui.widget.IconTextButton;

public class TableFieldButton extends IconTextButton {
  public RowActionListener tableFieldSelectListener;

  public TableFieldButton(Context context, boolean checked, byte shape, ValueProvider valueProvider, boolean clickable) {
    super(context, checked, shape, valueProvider, clickable);
  }

  @Override
  public void onClick(View view) {
    if (tableFieldSelectListener != null) {
      tableFieldSelectListener.onViewToggled(this, false);
    }
    KeyboardUtils.hideKeyboard(view);

    // This returns early only for a null view while enabled; a null view while not enabled still
    // reaches the listener. The row listener and keyboard have been handled by this point either
    // way.
    if (view == null && enabled) {
      return;
    }

    // An unfocused view takes focus from touch and drops it again before the listener runs.
    if (view != null && !view.hasFocus()) {
      requestFocusFromTouch();
      clearFocus();
    }

    if (changeListener != null) {
      changeListener.onChoiceSelected(this, null);
    }
  }

  public void setTableFieldSelectListener(RowActionListener tableFieldSelectListener) {
    this.tableFieldSelectListener = tableFieldSelectListener;
  }
}
