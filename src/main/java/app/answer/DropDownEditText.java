/*
 * Shows a read-only, single-line text field that stands for a list of answer options and opens a
 * SelectionDialog to choose one. configure builds the AnswerItem list from the options and sets
 * the starting selection. showPopup turns that list into ChoiceItems, and the dialog reports the
 * pick back through onItemSelected, which updates selectedIndex, selectedText and the shown text.
 * Taps, clicks and the D-pad, space, center and enter keys either lead to showPopup or step the
 * selection directly. selectedText keeps the full label, while the visible text is an ellipsized
 * copy that is rebuilt on each layout.
 */
package app.answer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import options.OptionItem;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.ui.selection.ChoiceItem;
import app.ui.selection.ItemListener;
import app.ui.util.KeyboardUtils;
import app.ui.util.TextEllipsizer;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui3.BoxEventListener;
import app.ui3.RequiredCheckable;
import app.ui3.TabListener;
import icons.DensityUtils;
import dialog.SelectionDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class DropDownEditText extends CustomEditText
    implements BoxEventListener, RequiredCheckable, ItemListener, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener {
  /**
   * Full label of the current choice; the text on screen may be a shortened copy of it, so read
   * the value from here.
   */
  public String selectedText;
  /**
   * -1 means nothing is chosen; isMissingRequired and the key handlers rely on this value.
   */
  public int selectedIndex = -1;
  public List<AnswerItem> items;
  /**
   * Holds the last dialog opened by showPopup and stays set after that dialog closes, so checks
   * test isShowing as well as null.
   */
  public SelectionDialog popup;
  public boolean required;
  public boolean editable;
  public String title;
  public final StyleState tableField;
  public final ValueProvider iconSource;
  public TabListener errorCallback;
  public ScreenCallback keyHandler;
  public ThemeProvider dataSource;


  public DropDownEditText(Context context, String labelText, Point2 labelProps, byte labelAlign, String tokens,
                          OptionItem[] options, boolean required, boolean editable, Point2 inputProps,
                          byte rendering, int value, ScreenCallback keyHandler, StyleState tableField,
                          ValueProvider iconSource, ThemeProvider dataSource, String fontTokens, boolean measured) {

    // Wrapping the context applies the light theme to this field whatever theme the host uses.
    super(new ContextThemeWrapper(context, R.style.ThemeLight));

    this.iconSource = iconSource;
    this.tableField = tableField;
    this.keyHandler = keyHandler;
    this.dataSource = dataSource;

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setLayoutParams(lp);

    setSingleLine(true);
    // With no key listener the text cannot be typed; configure clears it again for the same
    // reason.
    setKeyListener(null);
    setCursorVisible(false);
    setOnTouchListener(this);
    setClickable(true);
    setOnClickListener(this);
    setCompoundDrawablePadding(Dimens.smallGap);

    // configure runs only after the providers are stored, because it reads iconSource for the end
    // icon.
    configure(labelText, labelProps, labelAlign, tokens, options, required, editable, inputProps, rendering, value, fontTokens, measured);
  }

  @Override
  public void onItemSelected(int index, Object o) {
    if (popup != null) {
      popup.cancel();
    }
    // index is the list position given to the ChoiceItem in showPopup, so it maps straight into
    // items.
    selectedText = items.get(index).answer.label.toString();

    // Text width is the measured width less twice the start padding, the end padding and a scaled
    // allowance for the icon. Example: width 400, paddings 16 and 16, allowance 70 gives 400 - 32
    // - 16 - 70 = 282 px for the label.
    String toDisplay = TextEllipsizer.ellipsizeText(this, getMeasuredWidth() - (2 * getPaddingLeft()) - getPaddingRight() - DensityUtils.SCALE_35.scale(getResources().getDisplayMetrics().density), selectedText);
    setText(toDisplay);
    selectedIndex = index;

    if (errorCallback != null) {
      // The index tag is set outside this class; when it is absent, no callback is made.
      Integer position = (Integer) getTag(R.id.tag_view_index);
      if (position != null) {
        errorCallback.onTabSelected(position);
      }
    }

    // Focus is kept after a pick only when a hardware keyboard is present.
    if (!KeyboardUtils.hasHardwareKeyboard(getContext())) {
      clearFocus();
    }

  }

  @Override
  public void focusInput() {
    // After 200 ms the field takes focus and simulates a click, which opens the popup when
    // editable; this does nothing if the field already has focus by then.
    postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    if (!hasFocus()) {
                      requestFocus();
                      callOnClick();
                    }
                  }
                }
      , 200);
  }

  @Override
  public boolean isMissingRequired() {
    // Only a required field with no selection counts as missing; index 0 is a valid choice.
    return (required && selectedIndex == -1);
  }

  public void configure(String labelText, Point2 labelProps, byte labelAlign, String tokens,
                        OptionItem[] options, boolean required, boolean editable,
                        Point2 inputProps, byte rendering, int value, String fontTokens, boolean measured) {

    this.editable = editable;
    this.required = required;
    selectedIndex = -1;
    title = labelText;

    ViewStyles.applyTextStyleWithGravity(this,inputProps, rendering, inputProps.color);

    setHeight(Dimens.buttonSize);
    setCompoundDrawablesWithIntrinsicBounds(null, null, ViewStyles.createBitmapDrawable((Bitmap) iconSource.getOptionA(), editable), null);

    int count = options.length;

    // Each configure replaces the list, so earlier AnswerItems and their selected flags are
    // dropped.
    items = new ArrayList();
    selectedIndex = -1;

    setText("");
    selectedText = "";

    // If several options are marked selected, the last one wins, since each overwrites the index
    // and text. With no options the index stays -1 and the text stays empty.
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        AnswerItem answerItem = new AnswerItem(options[i]);
        items.add(answerItem);
        if (answerItem.selected) {
          selectedIndex = i;
          selectedText = answerItem.answer.label.toString();
          setText(selectedText);
        }
      }
    }

    // Focusability follows editable, so a read-only field cannot take focus.
    setFocusable(editable);
    setFocusableInTouchMode(editable);
    setCursorVisible(editable);
    setFocusable(editable);
    setFocusableInTouchMode(editable);
    setOnFocusChangeListener(this);
    setOnKeyListener(this);

    // the text should not be editable
    setKeyListener(null);
    // The cursor ends up hidden even when editable, overriding the value set a few lines above.
    setCursorVisible(false);
  }

  public final void showPopup() {
    if (!editable) {
      return;
    }

    // Before building the dialog rows, the selected flags are synced so that only the current
    // choice is marked. Each ChoiceItem takes its list position as its id, which comes back as the
    // index in onItemSelected.
    int len = items.size();
    ArrayList<ChoiceItem> choiceItems = new ArrayList<>();
    for (int i = 0; i < len; i++) {
      items.get(i).selected = i == selectedIndex;
      choiceItems.add(new ChoiceItem(i,
          items.get(i).answer.label,
          null, null, null, i,
          null,
          dataSource.getOrigin()
          , (byte) 0,
          items.get(i).selected,
          items.get(i).text));
    }
    popup = new SelectionDialog(this.title, (byte) 0, choiceItems, this, dataSource);
    popup.show();
  }

  public String getDropDownValue() {
    return selectedText;
  }

  public int getSelectedAnswerItemIndex() {
    return selectedIndex;
  }

  @Override
  public void onClick(View v) {
    if (!editable) {
      return;
    }
    showPopup();
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // hide any keyboard if returning to spinner
    if (v != null && v.hasFocus()) {
      KeyboardUtils.hideKeyboard(v);
    }
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // In touch mode all keys are left to default handling.
    if (v.isInTouchMode()) {
      return false;
    }

    switch (keyCode) {
      // With the popup showing, left moves the list selection. Otherwise a key press steps back
      // one item, e.g. from 2 to 1, and runs onItemSelected so the text and callbacks update as
      // they would for a dialog pick. At 0 nothing changes, but the key is still consumed.
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (popup != null && popup.isShowing()) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            setListSelection(getListSelection() - 1);
          }
          return true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (selectedIndex > 0) {
            selectedIndex--;
            setText(items.get(selectedIndex).answer.label);
            items.get(selectedIndex).selected = true;
            selectedText = getText().toString();
            onItemSelected(selectedIndex, null);
          }
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (popup != null && popup.isShowing()) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            setListSelection(getListSelection() + 1);
          }
          return true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
          // Right stops at the last index: with 3 items and index 2, nothing changes.
          if (selectedIndex < items.size() - 1) {
            selectedIndex++;
            setText(items.get(selectedIndex).answer.label);
            items.get(selectedIndex).selected = true;
            selectedText = getText().toString();
            onItemSelected(selectedIndex, null);
          }
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_UP:
        // Up is consumed only while the list selection is on its first row.
        return getListSelection() == 0;
      // On enter release, an open popup commits its list selection; otherwise the event goes to
      // KeyboardUtils with keyHandler. An enter press falls through to the space and center
      // handling below.
      case KeyEvent.KEYCODE_ENTER:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          if (null != popup && popup.isShowing()) {
            selectedIndex = getListSelection();
            performCompletion();
            return true;
          } else {
            return KeyboardUtils.handleKeyEvent(v, event, keyHandler);
          }
        }
        // other enter actions are handled like space and center
      case KeyEvent.KEYCODE_SPACE:
      case KeyEvent.KEYCODE_DPAD_CENTER:
        // On a read-only field, space, center and enter presses are left unhandled.
        if (!editable) {
          return false;
        }
        // The popup opens on key release and only if it is not already showing; the press is
        // consumed without action.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          if (popup == null || !popup.isShowing()) {
            KeyboardUtils.hideCurrentKeyboard();
            showPopup();
          }
        }
        return true;
      default:
        return false;
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Uses the same width formula as onItemSelected but takes the width from the layout bounds, so
    // the label is shortened again whenever the size changes.
    int toMeasure = right - left - 2 * getPaddingLeft() - getPaddingRight() - DensityUtils.SCALE_35.scale(getResources().getDisplayMetrics().density);

    String toDisplay = TextEllipsizer.ellipsizeText(this, toMeasure, selectedText);
    setText(toDisplay);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // On a touch release, an editable field that is not focused performs a click. The method
    // returns false, so default touch handling still runs.
    if (event.getAction() == MotionEvent.ACTION_UP && editable) {
      if (!isFocused()) {
        performClick();
      }
    }
    return false;
  }


  /**
   * The callback receives the view index tag after each pick.
   */
  public void setInputErrorCallback(TabListener callback) {
    errorCallback = callback;
  }
}
