/*
 * Extends DropDownEditText to serve as a table cell and reports each pick's label to a value
 * listener. A click opens the popup when editable; otherwise it only tells the row listener that
 * the cell was chosen. Outside touch mode, D-pad keys step through the options while there is room
 * and move focus to neighbouring views at the ends. Tab moves to the next cell when no popup is
 * showing. Focus changes closer than 300 ms to the previous one skip the parent's keyboard hiding.
 */
package ui.tablefield;

import android.content.Context;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;

import com.zenlaro.client.android.app.R;

import java.util.Objects;

import app.answer.DropDownEditText;
import options.OptionItem;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.table3.Coordinate;
import app.table3.RowActionListener;
import app.table3.TableUtil;
import app.ui3.ChoiceListener;
import app.util2.ValueUtils;

public class DropDownField extends DropDownEditText {
  public ChoiceListener valueChangeListener;
  public RowActionListener tableFieldSelectListener;

  /**
   * Time of the last focus change in ms; configure resets it.
   */
  public long lastClickTime = 0L;

  public DropDownField(Context context, String labelText, Point2 props, byte rendering, String tokens,
                       OptionItem[] options, boolean search, boolean required, Point2 inputProps,
                       byte measured, int value, StyleState tableField, ValueProvider icon, ScreenCallback keyHandler,
                       ThemeProvider dataSource, String fontTokens, boolean richMedia) {

    super(context, labelText, props, rendering, tokens, options, search,
        required, inputProps, measured, value, keyHandler, tableField, icon, dataSource, fontTokens, richMedia);
    setOnClickListener(this);
  }

  @Override
  public void onItemSelected(int index, Object o) {
    // The parent updates the selection first, so the listener receives the label of the item just
    // chosen.
    super.onItemSelected(index, o);
    if (valueChangeListener != null) {
      valueChangeListener.onChoiceSelected(this, items.get(index).answer.label);
    }
  }

  @Override
  public void configure(String labelText, Point2 labelProps, byte labelAlign, String tokens, OptionItem[] options, boolean required, boolean editable, Point2 inputProps, byte rendering, int value, String fontTokens, boolean measured) {
    lastClickTime = 0L;
    super.configure(labelText,labelProps,labelAlign,tokens,options,required,editable,inputProps,rendering,value,fontTokens,measured);
  }

  public void reconfigure(String labelText, Point2 labelProps, byte labelAlign, String tokens,
                       OptionItem[] options, boolean search, boolean required, Point2 inputProps,
                       byte rendering, int value, String fontTokens, boolean measured) {
    // Goes straight to the parent configure, so the timestamp is not reset. The flags go in the
    // parent's slots in the same order as in the constructor.
    super.configure(labelText,labelProps,labelAlign,tokens,options, search,required,inputProps,rendering,value,fontTokens,measured);
  }
  @Override
  public void onClick(View v) {
    // Read-only cells only report to the row listener, while editable ones open the popup.
    if (!editable) {
      if (tableFieldSelectListener != null) {
        tableFieldSelectListener.onViewToggled(this, true);
      }
    } else if (editable) {
      showPopup();
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    long clickTime = System.currentTimeMillis();
    // The row listener hears of every focus gain, but the parent's keyboard hiding runs only when
    // more than 300 ms have passed since the previous change.
    long delta = clickTime - lastClickTime;
    lastClickTime = clickTime;
    Objects.toString(v);
    v.isInTouchMode();

    if (hasFocus) {
      if (tableFieldSelectListener != null) {
        tableFieldSelectListener.onViewToggled(this, true);
      }
      if (delta > 300L) {
        super.onFocusChange(v, hasFocus);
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
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }

        // Left stays in the list while the choice can move back: at index 2 the parent steps to 1.
        // At 0 or -1, focus moves to the left neighbour unless it is tagged tag_field_dummy. A
        // popup that was created but is now closed also sends focus away.
        if (selectedIndex != 0 && selectedIndex != -1 && (popup == null || popup.isShowing())) {
          return super.onKey(v, keyCode, event);
        } else {
          View next = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_LEFT);
          if (next != null && next.getTag(R.id.tag_field_dummy) == null) {
            next.requestFocus();
          }
          return true;
        }
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }

        // With 4 items, index 3 sends focus right, while -1 goes to the parent, which steps to 0.
        if (selectedIndex != items.size() - 1 && (popup == null || popup.isShowing())) {
          return super.onKey(v, keyCode, event);
        } else {
          View next = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_RIGHT);
          if (next != null) {
            next.requestFocus();
          }
          return true;
        }
      case KeyEvent.KEYCODE_DPAD_UP:
        // While the popup is showing, up and down go to the parent. Otherwise a key press moves
        // focus, and the release is consumed.
        if (popup != null && popup.isShowing()) {
          return super.onKey(v, keyCode, event);
        } else {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            return true;
          }

          View next = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_UP);
          if (next != null) {
            next.requestFocus();
          }
          return true;
        }
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (popup != null && popup.isShowing()) {
          return super.onKey(v, keyCode, event);
        } else {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            return true;
          }

          View next = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_DOWN);
          if (next != null) {
            next.requestFocus();
          }
          return true;
        }
      case KeyEvent.KEYCODE_TAB:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        // A non-null tag must be a Coordinate, or the cast throws.
        Coordinate c = (Coordinate) v.getTag();
        // Tab moves to the next cell only when no popup is showing; every other case
        // falls through to the parent.
        if (c != null && (popup == null || !popup.isShowing())) {
          return TableUtil.focusNextCell(v, c, tableFieldSelectListener);
        }
        // otherwise handled by the default case
      default:
        // For tab, the parent has no matching case and returns false.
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
