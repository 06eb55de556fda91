/*
 * Shows a checkbox row as a table cell. Neither the row nor its box takes focus, so taps reach
 * onClick directly. Each click is reported to the row listener; when checked is set, the click
 * also goes to the parent handler and the value listener gets "X" or "". Focus changes closer than
 * 300 ms to the previous one are ignored, and setupCheckBox resets that timer.
 */
package ui.tablefield;

import android.content.Context;
import android.view.View;

import app.style.StyleState;
import app.style.ValueProvider;
import app.table3.RowActionListener;
import app.ui.checkbox.ListCheckBoxItem;
import app.ui.util.KeyboardUtils;
import app.ui2.Dimens;
import app.ui3.ChoiceListener;
import app.screen.ScreenCallback;

public class CheckableField extends ListCheckBoxItem {
  public ChoiceListener valueChangeListener;
  public RowActionListener tableFieldSelectListener;

  /**
   * Time of the last focus change in ms, used for the 300 ms gap check.
   */
  public long lastClickTime = 0L;

  public CheckableField(Context context, boolean checked,
                        boolean clickable, boolean symbolicIcon,
                        ValueProvider valueProvider,
                        StyleState tableField, ScreenCallback keyHandler, String fontTokens, boolean measured) {

    super(context, checked,
        clickable,
        symbolicIcon,
        false,
        (byte) 11,
        valueProvider,
        tableField,
        keyHandler,
        fontTokens,
        measured
    );
  }

  private String getFieldValue() {
    // "X" when selected and an empty string otherwise; this is the value passed to the value
    // listener.
    return isSelected() ? "X" : "";
  }

  @Override
  public void setupCheckBox(boolean checked, boolean clickable, String options, boolean rtl) {
    // Reset so that the first focus change after a rebind always passes the 300 ms check.
    lastClickTime = 0L;
    super.setupCheckBox(checked, clickable, options, rtl);

    checkBox.setFocusable(false);
    checkBox.setFocusableInTouchMode(false);
    setFocusable(false);
    setFocusableInTouchMode(false);

    setOnFocusChangeListener(null);
    checkBox.setOnClickListener(this);
    setOnClickListener(this);

    setMinimumHeight(Dimens.buttonSize);
  }

  @Override
  public void onClick(View view) {
    if (tableFieldSelectListener != null) {
      tableFieldSelectListener.onViewToggled(this, false);
    }

    if (view != null) {
      // The parent click handler and the value listener run only when checked is true; otherwise
      // only the row listener hears of the click.
      if (checked) {
        // hide any open keyboard
        KeyboardUtils.hideCurrentKeyboard();
        super.onClick(view);

        if (valueChangeListener != null) {
          valueChangeListener.onChoiceSelected(this, getFieldValue());
        }
      }
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // only focus changes more than 300 ms after the previous one are handled
    long clickTime = System.currentTimeMillis();
    long delta = clickTime - lastClickTime;
    lastClickTime = clickTime;
    // Example: focus at 1000 ms and then at 1200 ms gives a delta of 200, so it is ignored; a
    // further change at 1600 ms gives 400 and is handled. The timestamp moves even on ignored
    // events, so a fast series keeps being ignored.
    if (hasFocus && delta > 300L && tableFieldSelectListener != null) {
      tableFieldSelectListener.onViewToggled(this, true);
    }

    // In touch mode, focus landing on the box itself is treated as a click on it.
    if (delta > 300L && hasFocus && v != null && v.isInTouchMode() && v.equals(checkBox)) {
      onClick(checkBox);
    }
  }

  public void setTableFieldSelectListener(RowActionListener tableFieldSelectListener) {
    this.tableFieldSelectListener = tableFieldSelectListener;
  }

  public void setValueChangeListener(ChoiceListener valueChangeListener) {
    this.valueChangeListener = valueChangeListener;
  }
}
