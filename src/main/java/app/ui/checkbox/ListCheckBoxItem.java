/*
 * Builds one selectable list row: a compound button wrapped in a non-focusable highlight layout,
 * plus a text label when the button style is 60. Two state-list backgrounds are built up front,
 * and setState picks between them while storing the checked flag. That flag decides whether clicks
 * toggle the button's selected state. Key handling maps D-pad center and space to onClick and
 * passes enter to KeyboardUtils with the screen callback. The constructor finishes by calling
 * setupCheckBox, which sets the initial state and attaches the focus and key listeners.
 */
package app.ui.checkbox;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

/**
 * Collect Listitem CheckBox layout.
 */
public abstract class ListCheckBoxItem extends LinearLayout implements View.OnClickListener,
    View.OnFocusChangeListener, View.OnKeyListener {
  public final ZenlaroCompoundButton checkBox;
  public TextView label = null;
  public final LinearLayout highlightLayout;
  /**
   * Set only through setState; true lets onClick toggle the selection and shows normalBackground.
   */
  public boolean checked;

  public StateListDrawable selectedBackground;
  public StateListDrawable normalBackground;

  public byte style = 0;

  public final ScreenCallback keyHandler;

  public ListCheckBoxItem(Context context, boolean selectionLabelPresent,
                          boolean conditionalEnabling, boolean checkState, boolean conditionalMode,
                          byte buttonStyle, ValueProvider colorValue, StyleState styleState, ScreenCallback keyHandler, String labelText, boolean isButtonEnabled) {
    // Arguments are passed on by position: conditionalEnabling becomes the button's initial
    // selected state, and checkState becomes the checked flag.
    super(context);
    this.keyHandler = keyHandler;
    this.style = buttonStyle;

    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    setMinimumHeight(Dimens.buttonSize);

    setOrientation(LinearLayout.HORIZONTAL);


    checkBox = new ZenlaroCompoundButton(getContext());
    checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;
    // These params replace the ones set just above and add vertical centering.
    checkBox.setLayoutParams(layoutParams);


    highlightLayout = new LinearLayout(getContext());
    // Keeping the wrapper out of focus lets focus land on the check box, which carries this item's
    // focus and key listeners.
    highlightLayout.setFocusable(false);
    highlightLayout.setFocusableInTouchMode(false);

    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;

    highlightLayout.setLayoutParams(layoutParams);

    highlightLayout.addView(checkBox);

    addView(highlightLayout);

    // button style 60 shows a text label beside the checkbox
    if(this.style == 60) {
      label = new TextView(getContext());
      label.setMinimumHeight(Dimens.buttonSize);
      label.setPadding(Dimens.marginTiny, 0, 0, 0);
      // Added after the highlight layout, so the label sits to the right of the box. Its clicks
      // reach onClick with the label as source, which also toggles.
      addView(label);
      // set the onclick event 
      label.setOnClickListener(this);
    }

    // initialize the background layers
    normalBackground = StyleDrawables.createSelectableBitmapStates(selectionLabelPresent,
        colorValue, styleState, true, conditionalMode);
    // The two backgrounds differ only in the fourth argument: true for the normal set, false for
    // the selected set.
    selectedBackground = StyleDrawables.createSelectableBitmapStates(selectionLabelPresent, colorValue,
        styleState, false, conditionalMode);

    // set up bg selection state
    setBackgroundDrawable(checkState);

    // set up checkbox data
    setupCheckBox(conditionalEnabling, checkState, labelText, isButtonEnabled);

  }

  /**
   * Sets the background drawable.
   *
   * @param normalState the normal state
   */
  private void setBackgroundDrawable(boolean normalState) {
    // True shows the normal set and false the selected set; both the constructor and setState
    // route through here.
    if(normalState) {
      checkBox.setBackground(normalBackground);
    } else {
      checkBox.setBackground(selectedBackground);
    }
  }

  /**
   * isEnabled goes to setState, updating the checked flag and background, while labelFontStyle
   * becomes the button's selected state.
   */
  public void setupCheckBox(boolean labelFontStyle, boolean isEnabled, String labelColor, boolean isSelected) {

    setState(isEnabled);

    checkBox.setSelected(labelFontStyle);

    checkBox.setOnFocusChangeListener(this);
    checkBox.setOnKeyListener(this);
  }

  public void setLabel(String labelText, Point2 colorValue, byte style) {
    if(label != null) {
      label.setText(labelText);
      // Without the style-60 label this is a no-op. colorValue must be non-null because its color
      // field is read.
      ViewStyles.applyTextStyleWithGravity(label, colorValue, style, colorValue.color);
    }
  }

  public ZenlaroCompoundButton getCheckBoxButton() {
    return checkBox;
  }
  
  public TextView getCheckBoxLabel() {
    return label;
  }

  public LinearLayout getHighlightCheckBoxItemLayout() {
    return highlightLayout;
  }

  @Override
  public boolean isSelected() {
    // Selection is read from the compound button, not from this layout's own selected state.
    checkBox.isSelected();
    return checkBox.isSelected();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      // Toggling happens only while checked is true, and only for clicks from the box, its wrapper
      // or the label.
      if (this.checked) {
        if (v.equals(checkBox) || v.equals(highlightLayout) || v.equals(label)) {
          checkBox.setSelected(!checkBox.isSelected());
        }
      }
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (v != null) {
      if (v.equals(checkBox) && hasFocus) {
        // Hides the soft keyboard whenever the box gains focus.
        KeyboardUtils.hideCurrentKeyboard();
      }
    }
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // In touch mode keys are left unconsumed so default handling applies.
    if (v.isInTouchMode()) {
      return false;
    }

    // handle selection
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_SPACE:
        // Both down and up are consumed but only the up acts, so one press toggles once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          this.onClick(v);
        }
        return true;

      case KeyEvent.KEYCODE_ENTER:
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // On key up, enter is handed to KeyboardUtils with the screen callback and its result
            // returned; the down event is consumed.
            return KeyboardUtils.handleKeyEvent(v, event, keyHandler);
        }
        return true;
      default:

    }
    // All other keys stay unconsumed.
    return false;
  }

  /**
   * Passing false both blocks toggling in onClick and switches to the selected background.
   */
  public void setState(boolean state) {
    this.checked = state;

    setBackgroundDrawable(state);

  }

}
