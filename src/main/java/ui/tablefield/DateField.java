/*
 * Extends BaseDateField to serve as a table cell. A click opens the picker when editable;
 * otherwise it only tells the row listener that the cell was chosen. Gaining focus notifies the
 * row listener and closes the soft keyboard, and each date set by the picker goes to the value
 * listener as a string. Outside touch mode, D-pad left, right and down move focus to the
 * neighbouring view inside the enclosing question view. Tab moves to the next table cell using the
 * view's Coordinate tag.
 */
package ui.tablefield;

import android.content.Context;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;

import com.zenlaro.client.android.app.R;

import java.util.Date;
import java.util.Objects;

import app.datepicker.BaseDateField;
import app.datepicker.DateConfigHolder;
import app.datetimepicker.DatePickerView;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.table3.Coordinate;
import app.table3.RowActionListener;
import app.table3.TableUtil;
import app.ui.util.KeyboardUtils;
import app.ui3.ChoiceListener;
import app.util2.ValueUtils;

public class DateField extends BaseDateField {

  /**
   * Time of the last focus change in ms, used to skip keyboard hiding within 300 ms.
   */
  public long lastFocusTime = 0L;
  public RowActionListener tableFieldSelectListener;
  public ChoiceListener valueChangeListener;

  public DateField(Context context, byte dateType, byte translucency,
                   String rtl, Point2 inputProps, ScreenCallback keyHandler,
                   StyleState table, ValueProvider iconSource, ThemeProvider dataSource) {

    super(context, dateType, translucency, rtl, inputProps, keyHandler, table, iconSource, dataSource);

    setOnClickListener(this);
  }

  @Override
  public void onFrame(DatePickerView datePickerView, long defVal) {
    // The base call runs first, so getDateAsString already reflects the new date.
    super.onFrame(datePickerView, defVal);

    if (valueChangeListener != null) {
      valueChangeListener.onChoiceSelected(this, getDateAsString());
    }
  }

  @Override
  public void bindDate(Date date, String fragment, boolean symbolicIcon,
                      boolean editable, boolean inSuggestedEntryMode, int fontFamily,
                      Point2 props, byte translucency, String options, boolean rtl) {
    super.bindDate(date, fragment, symbolicIcon, editable, inSuggestedEntryMode, fontFamily, props, translucency, options, rtl);
    // Reset after rebinding so the next focus change is not treated as a repeat.
    lastFocusTime = 0L;
  }

  @Override
  public void onClick(View view) {
    Objects.toString(view);
    if (!editable) {
      if (tableFieldSelectListener != null) {
        tableFieldSelectListener.onViewToggled(this, true);
      }
    } else if (editable) {
      showPicker();
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    long clickTime = System.currentTimeMillis();
    long delta = clickTime - lastFocusTime;
    lastFocusTime = clickTime;
    Objects.toString(v);
    v.isInTouchMode();

    // The row listener hears of every focus gain. The keyboard is hidden only after a 300 ms gap,
    // so a change at 1000 ms and then at 1150 ms does not hide it.
    if (hasFocus) {
      if (tableFieldSelectListener != null) {
        tableFieldSelectListener.onViewToggled(this, true);
      }
      // ensure that the keyboard is closed
      if (delta > 300L && hasFocus) {
        KeyboardUtils.hideCurrentKeyboard();
      }
    }
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (v.isInTouchMode()) {
      return false;
    }

    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // Focus moves on key press; the release is consumed without action, so one press moves
        // once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }

        View next = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_LEFT);
        // Left skips a neighbour tagged tag_field_dummy; right and down do not check that tag.
        if (next != null && next.getTag(R.id.tag_field_dummy) == null) {
          next.requestFocus();
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        next = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_RIGHT);
        if (next != null) {
          next.requestFocus();
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_UP:
        // Without an open date dialog, up is left unhandled; with one open, it goes to the base
        // handler. The cast requires dialogController to be a DateConfigHolder.
        if (dialogController == null || !((DateConfigHolder) dialogController).dateDialog.shown) {
          return false;
        } else {
          return super.onKey(v, keyCode, event);
        }
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (dialogController == null || !((DateConfigHolder) dialogController).dateDialog.shown) {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            return true;
          }

          next = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_DOWN);
          if (next != null) {
            next.requestFocus();
          }
          return true;
        } else {
          return super.onKey(v, keyCode, event);
        }
      case KeyEvent.KEYCODE_TAB:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        // A Coordinate tag marks the view as a table cell; without one, tab goes to the base
        // handler.
        Coordinate c = (Coordinate) v.getTag();
        if (c != null) {
          return TableUtil.focusNextCell(v, c, tableFieldSelectListener);
        }
        return super.onKey(v, keyCode, event);
      default:
        return super.onKey(v, keyCode, event);

    }
  }

  public void setTableFieldSelectListener(RowActionListener tableFieldSelectListener) {
    this.tableFieldSelectListener = tableFieldSelectListener;
  }

  public void setValueChangeListener(ChoiceListener valueChangeListener) {
    this.valueChangeListener = valueChangeListener;
  }
}
