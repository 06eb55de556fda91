/*
 * Builds a row of single-line input boxes inside a flow layout, separated by text labels, and
 * treats them as one value joined with a separator character. configure creates the container and
 * then calls rebuildBoxes, which fills inputBoxes; validate then checks all boxes together and
 * writes an error text into each box. The boxes call back through the listener interfaces:
 * onViewUpdated moves focus to the next box or hands off to navigationListener after the last one,
 * onViewAttached steps back from an empty box, and onViewDetached and onChoiceSelected validate
 * and pass the joined value to changeListener when it is valid.
 */
package app.ui.form;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import java.util.ArrayList;

import app.client.ClientProxy;
import app.core.Translator;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import ui.widget.FlowLayout;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.BoxEventListener;
import app.ui3.ChoiceListener;
import app.ui3.ErrorReportable;
import app.ui3.InputEventListener;
import app.ui3.RequiredCheckable;
import app.ui3.TabListener;
import app.ui3.ViewCallback;
import app.util3.StringUtils2;

/**
 * An input field consisting of several {@link InputBox}es
 */
public class MultiInputField extends LinearLayout
    implements BoxEventListener, RequiredCheckable, ErrorReportable,
               ChoiceListener, ViewCallback, View.OnFocusChangeListener, InputEventListener
{
  /**
   * Holds the boxes and the separator labels alternately, so a child's index in the container
   * differs from its index in inputBoxes.
   */
  public FlowLayout container;

  public byte inputMode;
  public boolean mandatory;

  public StyleState theme;
  public ValueProvider layoutStyle;

  public ArrayList<InputBox> inputBoxes;

  /**
   * Besides sending focus to the first box in onFocusChange, this flag also switches on the
   * numeric and length checks in validate.
   */
  public boolean focusFirst;
  /**
   * Maximum characters per box, indexed like inputBoxes; validate throws unless its length equals
   * the number of boxes.
   */
  public int[] charCounts;
  public boolean checkLength;
  public boolean spaced;

  /**
   * Receives this view's index tag whenever validate finds the content valid and complete.
   */
  public TabListener errorCallback;
  public ViewCallback navigationListener;
  public ChoiceListener changeListener;
  public ScreenCallback fieldSpec;

  // observed variables
  public boolean valid = false;
  /**
   * A single translated text set in configure; getErrorText returns it whatever the per-box errors
   * are.
   */
  public String errorText;
  public boolean noBorder;

  /**
   * @param context context to get resources from
   */
  public MultiInputField(Context context) {
    super(context);
  }

  @Override
  public void onViewAttached(View view) {

    // not needed in single-input mode
    int n = inputBoxes.size();
    // With fewer than two boxes there is no previous box to step back to.
    if (n < 2)
      return;

    for (int i = 0; i < n; i++) {

      AutoCompleteTextView item = (TextItemEditText) inputBoxes.get(i);
      // Only the first focused box is examined; the loop breaks after it.
      if (item.hasFocus()) {

        // trigger refocus
        int nextIndex = i + 1;
        if (nextIndex > 0) {
          // A focused empty box that is not the first passes focus back one box, e.g. emptying box
          // 2 of 3 returns focus to box 1.
          if (item.getText().length() == 0) {
            if (i > 0)
              ((TextItemEditText) inputBoxes.get(i - 1)).requestFocus();
          }
        }

        break;
      }
    }

  }

  @Override
  public void onChoiceSelected(View view, Object value) {
    // The incoming value is ignored; listeners always receive the joined value of all boxes, and
    // only when validation passes.
    validate();
    if (valid && changeListener != null) {
      changeListener.onChoiceSelected(this, getValue());
    }
  }

  @Override
  public boolean isValid() {
    return valid;
  }

  @Override
  public void focusInput() {
    // After 200 ms, focuses the first box and shows the keyboard for inputMode, but only if no box
    // already has focus, so a box the user picked keeps it.
    postDelayed(new Runnable() {
      public void run() {
        if (inputBoxes.size() > 0) {
          boolean focused = false;
          for (InputBox box : inputBoxes) {
            if (box.hasFocus())
              focused = true;
          }
          if (!focused) {
            inputBoxes.get(0).requestFocus();
            KeyboardUtils.showKeyboardForType(inputBoxes.get(0), inputMode);
          }
        }
      }
    }, 200);
  }

  /**
   * Configure this widget
   *
   * @param inputMode    type of content to allow
   * @param numInputs    number of boxes to be created and laid out
   * @param spacings     separator string to be used between fields
   * @param theme        colors and fonts
   * @param fieldSpec    associated field specification
   * @param changeListener   used to trigger actions on change
   * @param navigationListener   notified when moving on past the last box
   */
  public void configure(
      byte inputMode,
      boolean mandatory,
      boolean focusFirst,
      int numInputs,
      String[] content,
      int[] charCounts,
      String spacings,
      boolean checkLength,
      boolean hideContent,
      Point2 tsd,
      byte gravity,
      boolean fitToContent,
      int minWidth,
      boolean spaced,
      StyleState theme,
      ValueProvider layoutStyle,
      ScreenCallback fieldSpec,
      ChoiceListener changeListener,
      ViewCallback navigationListener,
      boolean noBorder)

  {
    this.noBorder = noBorder;
    // The translator comes from the client singleton; errorText is fetched once here and never
    // updated.
    Translator jndt = ClientProxy.getInstance().helper;
    errorText = jndt.getText("invalid-value");
    this.navigationListener = navigationListener;
    this.fieldSpec = fieldSpec;
    this.changeListener = changeListener;
    this.theme = theme;
    this.layoutStyle = layoutStyle;
    ScreenUtils.dpToPx(6.0F);

    this.inputMode = inputMode;

    // The container and the list must exist before rebuildBoxes runs, since it clears both;
    // calling rebuildBoxes before configure meets null fields.
    addView(container = new FlowLayout(getContext()));
    inputBoxes = new ArrayList<InputBox>();
    setVerticalGravity(Gravity.CENTER);
    setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    setOrientation(LinearLayout.HORIZONTAL);

    // rebuild
    this.spaced = spaced;
    // Boxes are rebuilt before the initial validate so that valid reflects the supplied content.
    rebuildBoxes(mandatory, focusFirst, numInputs, content, charCounts, spacings, checkLength, hideContent, tsd, gravity,
                 fitToContent, minWidth);

    // initial validation
    validate();

  }

  /**
   * Only the first focused box is cleared; at most one box holds focus at a time.
   */
  public void clearFocus() {
    for (InputBox box : inputBoxes) {
      if (box.hasFocus()) {
        box.clearFocus();
        break;
      }
    }
  }

  @Override
  public boolean isMissingRequired() {
    // Returns true only when mandatory and every box is empty; a single filled box counts as
    // answered, and with no boxes a mandatory field counts as missing.
    if (!mandatory)
      return false;
    for (InputBox box : inputBoxes) {
      if (!StringUtils2.isEmpty(box.getText().toString()))
        return false;
    }
    return true;
  }

  public void styleLastBox() {
    int n = inputBoxes.size();
    // Only the last box gets the Done IME action; with no boxes nothing happens.
    if (n > 0)
      ViewStyles.setImeAction(inputBoxes.get(n - 1), EditorInfo.IME_ACTION_DONE);
  }

  /**
   * Rebuild all boxes, using the specified set-up informations
   *
   * @param content          String to be contained in each input box
   * @param spacingString    separator string to be used between fields
   */
  public void rebuildBoxes(
      boolean mandatory,
      boolean focusFirst,
      int numInputs,
      String[] content,
      int[] charCounts,
      String spacingString,
      boolean checkLength,
      boolean hideContent,
      Point2 tsd,
      byte gravity,
      boolean fitToContent,
      int minWidth)
  {
    // remove all fields
    inputBoxes.clear();
    // Views are removed without requesting a layout; the boxes added below trigger one.
    container.removeAllViewsInLayout();

    // The row itself does not take focus, so focus always lands on a box.
    setFocusable(false);
    setFocusableInTouchMode(false);

    this.mandatory = mandatory;
    this.focusFirst = focusFirst;
    this.checkLength = checkLength;
    this.charCounts = charCounts;

    // Gravity 0, 1 and 2 map to left, right and centre; any other value falls back to left, the
    // same as 0.
    switch (gravity) {
      case 0:
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        break;
      case 1:
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        break;
      case 2:
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        break;
      default:
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }


    // build input boxes
    for (int i = 0; i < numInputs; i++) {

      // create box

      InputBox box = new InputBox(getContext(), inputMode, charCounts[i], this, this, this);
      // content and charCounts must have at least numInputs entries, or indexing throws
      // ArrayIndexOutOfBoundsException.
      inputBoxes.add(box);
      box.setGravity(Gravity.CENTER_VERTICAL);
      box.configure(inputMode, (byte) 0, mandatory, focusFirst, fitToContent, minWidth,
                    content[i], tsd, gravity, spaced, fieldSpec, theme, layoutStyle, null, false, noBorder, false);

      box.setLines(1);
      box.noBorder = noBorder;
      box.setValueChangeListener(this);
      // Ids are the box indices, so the next-focus-down id i + 1 set below names the following
      // box; the last box gets none.
      box.setId(i);

      // next focus
      if (i < numInputs - 1)
        box.setNextFocusDownId(i + 1);

      // force max num. of chars
      ViewStyles.setMaxLength(box, charCounts[i]);

      // text alignment and style
      ViewStyles.applyTextStyleWithGravity(box, tsd, (byte) 2, tsd.color);

      // fixme move this to drawable?
      box.setHeight(Dimens.buttonSize);

      // The width sample has charCounts[i] + 1 'X' characters, measured with the box's paint and
      // padded left and right; e.g. a count of 4 measures "XXXXX".
      StringBuilder minWidthText = new StringBuilder();

      minWidthText.append("X");
      for (int j = 0; j < charCounts[i]; ++j)
        minWidthText.append("X");

      int padding = box.getPaddingLeft();
      int minWidthEditText = padding + (int) box.getPaint().measureText(minWidthText.toString()) + box.getPaddingRight();

      // width fitting the number of chars
      box.setLayoutParams(new app.ui3.FlowLayout.LayoutParams(minWidthEditText, LayoutParams.WRAP_CONTENT));

      box.setBackground(StyleDrawables
                               .createTextFieldBackground(theme, fitToContent, minWidth, focusFirst));

      container.addView(box);

      // box space/minus seperator
      if (i + 1 < numInputs) {
        // A separator label goes after every box but the last, so n boxes give 2n - 1 container
        // children.
        TextView minus = new TextView(getContext());
        ViewStyles.applyTextStyleWithGravity(minus, tsd, (byte) 2, tsd.color);
        minus.setTextColor(tsd.color);
        minus.setText(spacingString);
        minus.setLayoutParams(new app.ui3.FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        minus.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(minus);
      }
    }

    // style
    for (InputBox box : inputBoxes) {

      // hide password
      if (hideContent)
        box.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

  }

  /**
   * Validate all boxes
   */
  public void validate() {

    // With no boxes it returns before touching valid, so the previous result stands.
    int numInputBoxes = inputBoxes.size();
    if (numInputBoxes == 0)
      return;

    // values to check

    String[] values = new String[numInputBoxes];
    for (int i = 0; i < numInputBoxes; i++)
      values[i] = inputBoxes.get(i).getText().toString();

    String MSG_POOL_VALIDATION_ERROR_NUMERIC = "validation-error-numeric";
    String MSG_POOL_VALIDATION_ERROR_INPUTBOXES_MISMATCH_NUM_CHARS =
        "validation-error-inputboxes-mismatch-num-chars";

    String[] valuesErrors;

    Translator jndt = ClientProxy.getInstance().helper;

    String[] values2 = values;
    int[] charCounts = this.charCounts;
    boolean checkLength = this.checkLength;
    byte inputMode = this.inputMode;
    // focusFirst gates the numeric and length checks; when it is false valuesErrors stays null and
    // the field is always valid.
    boolean numeric = this.focusFirst;

    // Throws when the translator is missing, charCounts is null, or the number of counts differs
    // from the number of boxes.
    if (jndt == null || charCounts == null || values2.length != charCounts.length) {
      throw new IllegalArgumentException();
    }

    boolean allEmpty = true, noErrors = true;

    if (numeric) {

      // With checks on, only input modes 23 and 24 are accepted; any other mode throws.
      if (inputMode != 23 && inputMode != 24) {
        throw new IllegalArgumentException();
      }

      // Determine values and errors
      valuesErrors = new String[values2.length];
      for (int i = 0; i < values2.length; i++) {

        // collect errors
        valuesErrors[i] = "";
        if (allEmpty && !StringUtils2.isEmpty(values2[i])) {
          allEmpty = false;
        }

        // validate value
        String error = null;
        int charcount = charCounts[i];
        String value = values2[i];
        if (numeric) {

          // must be a number if not empty
          if (inputMode == 24 && !StringUtils2.isEmpty(value)) {
            try {
              // In mode 24 a non-empty value must parse as a long; "12a" fails, and so do digit
              // strings beyond the long range.
              Long.parseLong(value);
            } catch (NumberFormatException e) {
              error = jndt.getText(MSG_POOL_VALIDATION_ERROR_NUMERIC);
            }
          }

          // must have correct length if any
          if (error == null && checkLength && !StringUtils2.isEmpty(value) && value.length() != charcount) {
            // The mismatch message gets its %num% placeholder replaced with the box's expected
            // count.
            error = jndt.getText(MSG_POOL_VALIDATION_ERROR_INPUTBOXES_MISMATCH_NUM_CHARS).replace("%num%",
                                                                                                  Integer.toString(
                                                                                                      charcount));
          }
        }

        // collect
        if (!StringUtils2.isEmpty(error))
          valuesErrors[i] = error;
        if (noErrors && !StringUtils2.isEmpty(valuesErrors[i])) {
          noErrors = false;
        }
      }

      // OR: show error for all text fields if it is empty
      if (checkLength && !allEmpty) {
        // Once any box has content and checkLength is on, each empty box gets the mismatch error
        // too; e.g. counts {3,3,4} with values "123","","" mark boxes 2 and 3 with 3 and 4.
        for (int i = 0; i < values2.length; i++) {
          if (StringUtils2.isEmpty(values2[i])) {
            valuesErrors[i] =
                jndt.getText(MSG_POOL_VALIDATION_ERROR_INPUTBOXES_MISMATCH_NUM_CHARS)
                    .replace("%num%",
                             Integer.toString(charCounts[i]));
            noErrors = false;
          }
        }
      }

      // return results
      if (allEmpty || noErrors)
        valuesErrors = null;

    } else {
      valuesErrors = null;
    }

    // return results in boxes
    for (int i = 0; i < numInputBoxes; i++) {

      // A null array clears every box's error; all-empty input is valid here even when mandatory,
      // which isMissingRequired checks separately.
      if (valuesErrors == null)
        inputBoxes.get(i).setErrorText(null);
      else
        inputBoxes.get(i).setErrorText(valuesErrors[i]);
    }

    // overall content is valid if no errors at all
    valid = valuesErrors == null;

    // report the view index once the content is valid and complete
    if (valid && !isMissingRequired()) {
      if (errorCallback != null) {
        // The view index comes from a view tag; the callback is skipped if no tag was set.
        Integer vidx = (Integer) getTag(R.id.tag_view_index);
        if (vidx != null)
          errorCallback.onTabSelected(vidx);
      }
    }
  }

  @Override
  public String getErrorText() {
    return errorText;
  }

  public ArrayList<InputBox> getInputBoxes() {
    return inputBoxes;
  }

  /**
   * Concat the value of all boxes
   *
   * @return compound value of all fields
   */
  public String getValue() {

    // Box texts are joined with a separator character between them and none at the ends, e.g. "12"
    // and "34" give "12", separator, "34"; empty boxes still add their separators, and nothing is
    // validated here.
    StringBuffer value = new StringBuffer();
    int nboxes = inputBoxes.size();
    for (int i = 0; i < nboxes; i++) {
      TextItemEditText box = inputBoxes.get(i);
      value.append(box.getText().toString());
      if (i < nboxes - 1)
        value.append("\u00a4");
    }
    return value.toString();
  }

  @Override
  public void onViewDetached(View view) {

    // While any box still holds focus it returns early, so moving between boxes neither validates
    // nor notifies; only focus leaving the whole group does.
    for (InputBox box : inputBoxes)
      if (box.hasFocus()) {
        return;
      }

    validate();
    if (valid && changeListener != null) {
      changeListener.onChoiceSelected(this, getValue());
    }
  }


  public void onFocusChange(View view, boolean isFocused) {
    if (isFocused) {
      // Focus reaching the row is redirected to the first box when focusFirst is set.
      if (focusFirst && inputBoxes.size() > 0) {
        inputBoxes.get(0).requestFocus();
      }
    }
  }

  public void setInputErrorCallback(TabListener callback) {
    errorCallback = callback;
  }

  @Override
  public void onViewUpdated(View view) {
    int n = inputBoxes.size();
    for (int i = 0; i < n; i++) {
      TextItemEditText box = (TextItemEditText) inputBoxes.get(i);
      // Only an update from an InputBox advances focus: the focused box passes to the next one,
      // and from the last box navigationListener is called, so it must be set by then.
      if (box.hasFocus() && view instanceof InputBox) {
        int nextIndex = i + 1;
        if (nextIndex < n) { // not the last box
          box = (TextItemEditText) inputBoxes.get(nextIndex);
          box.requestFocus();
        } else {
          navigationListener.onViewUpdated(this);
        }
        return;
      }

    }
  }
}
