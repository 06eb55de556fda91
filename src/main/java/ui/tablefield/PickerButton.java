/*
 * Shows a value text view that acts as a picker button inside a table cell. It never takes focus.
 * A click hides the keyboard, reports the parent view to the row listener and passes the current
 * text to the value listener.
 */
package ui.tablefield;

import android.content.Context;
import android.view.View;

import app.table3.RowActionListener;
import app.ui.util.KeyboardUtils;
import app.ui3.ChoiceListener;
import ui.valueview.ValueTextView;

public class PickerButton extends ValueTextView implements View.OnClickListener {
  public RowActionListener tableFieldSelectListener;
  public ChoiceListener valueChangeListener;

  public PickerButton(Context context) {
    super(context);
    setFocusable(false);
    setFocusableInTouchMode(false);
    setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    KeyboardUtils.hideCurrentKeyboard();

    if (tableFieldSelectListener != null) {
      // The row listener receives the parent view rather than the button; the cast requires the
      // parent to be a View.
      tableFieldSelectListener.onViewToggled((View) getParent(), false);
    }
    // Any exception thrown by the value listener is caught and dropped, so the click ends without
    // error.
    try {
      if (valueChangeListener != null) {
        valueChangeListener.onChoiceSelected(v, getText());
      }
    } catch (Exception e) {
    }
  }

  public void setTableFieldSelectListener(RowActionListener tableFieldSelectListener) {
    this.tableFieldSelectListener = tableFieldSelectListener;
  }

  @Override
  public void setValueChangeListener(ChoiceListener valueChangeListener) {
    this.valueChangeListener = valueChangeListener;
  }

}
