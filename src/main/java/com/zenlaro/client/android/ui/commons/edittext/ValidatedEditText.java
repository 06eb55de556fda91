/*
 * Provides a base edit text that sets its keyboard, input type and error text from an answer type
 * code, and validates input after a pause in typing. configure stores the type, flags and
 * listeners, computes the first validity and picks the input type and error message. After that,
 * afterTextChanged normalizes decimal separators, tells valueChangeListener about changes made
 * while the field is unfocused, and restarts a 750 ms timer whose message calls the subclass's
 * validate2(false). The valid and errorMessage fields hold the result; getErrorText reads them,
 * and onFocusChange reports them to inputErrorCallback when focus leaves. focusInput and
 * focusRequester share the host PendingHandler to request focus after a delay.
 */
package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.client.ClientProxy;
import config.AnswerTypes;
import app.ui3.BoxEventListener;
import app.ui3.ChoiceListener;
import app.ui3.CustomToast;
import app.ui3.ErrorReportable;
import app.ui3.RequiredCheckable;
import app.ui3.TabListener;
import app.core.Translator;
import app.ui2.Dimens;
import app.ui.PendingHandler;
import app.screen.ScreenCallback;
import screen.ScreenSearchHelper;
import app.util3.StringUtils2;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import suggestview.SoftInputRunnable;
import app.ui.util.EditTextUtils;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import survey.validation.AnswerValidator;

import com.zenlaro.client.android.app.R;

/**
 * Base class for edit texts that validate their input. The subclass does the actual validation.
 */
public abstract class ValidatedEditText
    extends CustomEditText
    implements BoxEventListener, RequiredCheckable, ErrorReportable, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

  public StyleState theme;
  public ScreenCallback keyHandler;
  public ValueProvider inputListener;

  /**
   * Whether the field is editable and handles the Enter key.
   */
  public boolean handlesEnter;

  /**
   * Answer type code.
   */
  public byte type;
  /**
   * When true, isMissingRequired treats text that is blank by StringUtils2.isBlank as missing.
   */
  public boolean required;
  public byte fieldStyle;
  
  /**
   * Starts true, so the field counts as valid until configure, setErrorText or the subclass's
   * validate2 says otherwise.
   */
  public boolean valid = true;
  /**
   * Set by configure only for types 1, 2, 3, 4, 5 and 35; for other codes it keeps any earlier
   * value.
   */
  public String errorMessage;
  /**
   * In input mode 2, onFocusChange hides the keyboard for numeric fields instead of showing it.
   */
  public boolean numeric;

  /**
   * Receives the view index tag and a message when focus leaves a field that is invalid or is
   * required but empty.
   */
  public TabListener inputErrorCallback;

  /**
   * Receives the current text after changes made while the field has no focus.
   */
  public ChoiceListener valueChangeListener;

  public ValidatedEditText(Context context) {
    // The context is wrapped in the ThemeLight style, so the view is styled with that theme
    // whatever the caller's theme is.
    super(new ContextThemeWrapper(context, R.style.ThemeLight));
  }

  public ValidatedEditText(Context context, AttributeSet attrs) {
    super(new ContextThemeWrapper(context, R.style.ThemeLight), attrs);
  }

  @Override
  public boolean isValid() {
    return valid;
  }
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Only changes made while the field is unfocused are reported. The call is posted to a later
    // message-loop turn and the focus check runs again there, so nothing is reported if the field
    // gained focus in the meantime.
    if (!hasFocus()) {
      // Send change callback
      Handler handler = new Handler();
      Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
          if (!hasFocus()) {
            if (valueChangeListener != null) {
              valueChangeListener.onChoiceSelected(ValidatedEditText.this, getText().toString());
            }
          }
        }
      };
      handler.post(focusRunnable);
    }

    // Typing the alternate separator into a decimal field rewrites the whole text with the
    // localized separator. The watcher is removed around setText because setText would otherwise
    // call afterTextChanged again from inside this call. The caret position is saved before the
    // rewrite and restored after it.
    if (AnswerTypes.isDecimalType(type) && s != null) {
      String alternateSeparator = String.valueOf(AnswerValidator.getAlternateDecimalSeparator());
      String string = s.toString();
      int indexOf = string.indexOf(alternateSeparator);
      if (indexOf > -1) {
        // Remove text watcher, in order to prevent it from triggering again.
        removeTextChangedListener(this);
        int selectionStart = getSelectionStart();
        String newString = AnswerValidator.localizeDecimalSeparator(getText().toString());
        setText(newString);
        setSelection(selectionStart);
        // Add text watcher again.
        addTextChangedListener(this);
      }
    }

    // Validate after a short delay instead of on every keystroke
    validationHandler.removeMessages(MSG);
    // Removing any queued MSG first means only the last edit in a burst triggers validation. For
    // example, three characters typed 200 ms apart produce one validate2(false) call, 750 ms after
    // the third character.
    Message msg = Message.obtain(validationHandler, MSG);
    validationHandler.sendMessageDelayed(msg, 750);
  }

  /**
   * Built on the looper of the thread that constructs the view. cancelValidation drops its pending
   * message.
   */
  public final Handler validationHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MSG) {
        validate2(false);
      }
    }
  };

  /**
   * Runs on the host PendingHandler. It requests focus and opens the keyboard for this answer type
   * only if the field is not already focused, and it always clears the enabled flag that
   * focusInput set.
   */
  public Runnable focusRequester = new Runnable() {
    @Override
    public void run() {
      PendingHandler ph = ClientProxy.getInstance().host.handler;
      if (!hasFocus()) {
        requestFocus();
        KeyboardUtils.showKeyboardForType(ValidatedEditText.this, type);
      }
      // disable pending handler
      ph.enabled = false;
    }
  };

  @Override
  public void focusInput() {
    // Enables the shared handler and removes any focus request already queued, so repeated calls
    // within 200 ms lead to a single request.
    PendingHandler ph = ClientProxy.getInstance().host.handler;
    ph.enabled = true;
    ph.removeCallbacks(focusRequester);
    ph.postDelayed(focusRequester, 200);
  }

  /**
   * Subclasses perform the actual check here. The debounced path in afterTextChanged always passes
   * false.
   */
  public abstract void validate2(boolean enable);
  
  @Override
  public boolean isMissingRequired() {
    return required && StringUtils2.isBlank(this.getText().toString());
  }

  /**
   * Identifies the delayed validation message for afterTextChanged, validationHandler and
   * cancelValidation.
   */
  private static final int MSG = 1;

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // The default dispatch runs first and its result is returned unchanged, so Back still gets
    // normal handling. Hiding the keyboard is an extra step scheduled 200 ms later.
    boolean result = super.dispatchKeyEventPreIme(event);

    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !KeyboardUtils.hasHardwareKeyboard(this.getContext())) {
      // Hide the soft keyboard shortly after Back, unless a hardware keyboard is present.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          KeyboardUtils.hideKeyboard(ValidatedEditText.this);
        }
      }, 200);
    }
    return result;
  }

  /**
   * Call before the field is shown. valid is computed from the incoming text, and the switch then
   * overrides the input type that setInputTypeForCode has just set.
   */
  public void configure(byte answerType, boolean required, boolean handlesEnter, String text, Point2 displaySettings, byte fieldStyle,
      ScreenCallback keyHandler, StyleState theme, ValueProvider inputListener, String defValue, boolean allowDraw) {
    this.type = answerType;
    this.required = required;
    this.handlesEnter = handlesEnter;
    this.fieldStyle = fieldStyle;
    this.theme = theme;
    this.inputListener = inputListener;
    this.keyHandler = keyHandler;
    valid = ScreenSearchHelper.validateInput(text, answerType, handlesEnter, null);
    setEllipsize(TextUtils.TruncateAt.END);
    EditTextUtils.setInputTypeForCode(this, this.type);
    Translator printer = ClientProxy.getInstance().helper;
    // Configure the view depending on its answer type
    switch (answerType) {
      case 1:
        setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        errorMessage = printer.getText("validation-error-email");
        numeric = false;
        break;
      case 2:
        EditTextUtils.setIntegerInputType(this);
        errorMessage = printer.getText("validation-error-numeric");
        numeric = true;
        break;
      case 3:
        setInputType(InputType.TYPE_CLASS_PHONE);
        errorMessage = printer.getText("validation-error-phonenumber");
        numeric = false;
        break;
      case 4:
        setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        errorMessage = printer.getText("validation-error-url");
        numeric = false;
        break;
      case 5:
        EditTextUtils.setDecimalInputType(this);
        // A key listener is installed only when a hardware keyboard is present. It accepts digits,
        // both separators and the minus sign; afterTextChanged then normalizes whichever separator
        // was typed.
        if (KeyboardUtils.hasHardwareKeyboard(getContext())) setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        errorMessage = printer.getText("validation-error-decimal");
        numeric = true;
        break;
      case 7:
        // A field without Enter handling gets the password variation plus a masking
        // transformation. A field with Enter handling gets the password variation combined with
        // the text class.
        if (!handlesEnter) {
          setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
          setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
          setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        numeric = false;
        break;
      case 21:
        EditTextUtils.setIntegerInputType(this);
        numeric = true;
        break;
      case 35:
        EditTextUtils.setIntegerInputType(this);
        errorMessage = printer.getText("validation-error-numeric");
        numeric = true;
        break;
      case 23:
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        numeric = false;
        break;
      case 24:
        EditTextUtils.setIntegerInputType(this);
        numeric = true;
        break;
      default:
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        numeric = false;
        break;
    }
    // Input is capped at 1023 characters.
    ViewStyles.setMaxLength(this, 1023);
    setHighlightColor(theme.getElevation());
    setSelectAllOnFocus(true);
    ViewStyles.applyTextStyleWithGravity(this, displaySettings, fieldStyle, displaySettings.color);
    setHeight(Dimens.buttonSize);
    // The text is set only when it differs, which avoids an extra afterTextChanged pass that would
    // restart validation and could notify the listener. Decimal text is localized first, so the
    // comparison is made against the form that is shown.
    if (AnswerTypes.isDecimalType(this.type)) {
      String anwerText = AnswerValidator.localizeDecimalSeparator(text);
      if (!StringUtils2.isSameText(this.getText().toString(), anwerText)) {
        this.setText(anwerText);
      }
    } else {
      if (!StringUtils2.isSameText(this.getText().toString(), text)) {
        this.setText(text);
      }
    }
    // Fields that do not handle Enter lose all focusability and get no key listener; editable
    // fields send their keys to onKey.
    if (!this.handlesEnter) {
      setFocusable(false);
      setFocusableInTouchMode(false);
    } else {
      setOnKeyListener(this);
    }
  }

  public void clearDrawables() {
    // Clearing the drawables is posted to the view's queue instead of being done immediately.
    post(new Runnable() {
      @Override
      public void run() {
        ValidatedEditText.this.setCompoundDrawables(null, null, null, null);
      }
    });
  }

  /**
   * Cancels the pending delayed validation.
   */
  public void cancelValidation() {
    validationHandler.removeMessages(MSG);
  }

  @Override
  public String getErrorText() {
    // Returns null while the field is valid, even if errorMessage is set.
    if (valid) {
      return null;
    }
    return errorMessage;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // When focus arrives, input mode 1 always hides the keyboard. Mode 2 hides it for numeric or
    // non-editable fields and shows it otherwise. Any other mode leaves the keyboard as it is.
    if (v != null && hasFocus) {
      int inputMode = KeyboardUtils.getInputMode(getContext());
      if (inputMode != 1) {
        if (inputMode == 2) {
          if (numeric || !handlesEnter) {
            KeyboardUtils.hideCurrentKeyboard();
          } else {
            KeyboardUtils.showKeyboard(v);
          }
        }
      } else {
        KeyboardUtils.hideCurrentKeyboard();
      }
      // Unless the window already resizes for the soft input, adjust it after a short delay
      if (handlesEnter && ClientProxy.getInstance().host.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
        postDelayed(new SoftInputRunnable(this), 200);
      }
    } else if (!hasFocus) {
      if (!valid && inputErrorCallback != null && !StringUtils2.isBlank(errorMessage)) {
        Object indexTag = getTag(R.id.tag_view_index);
        if (indexTag != null) {
          inputErrorCallback.onPageLoaded((Integer) indexTag, errorMessage);
        }
      } else if (valid && inputErrorCallback != null && isMissingRequired()) {
        Object indexTag = getTag(R.id.tag_view_index);
        if (indexTag != null) {
          inputErrorCallback.onPageLoaded((Integer) indexTag, ClientProxy.getInstance().helper.getText("required-input"));
        }
      }
      CustomToast.cancelCurrent();
    }
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    boolean returnValue = false;
    // Only Enter is passed to KeyboardUtils; every other key returns false, so default handling
    // continues.
    switch (keyCode) {
      // Only Enter is handled here
      case KeyEvent.KEYCODE_ENTER:
        returnValue = KeyboardUtils.handleKeyEvent(v, event, this.keyHandler);
        break;
    }
    return returnValue;
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
  }

  @Override
  public boolean onTextContextMenuItem(int id) {
    if (id == android.R.id.shareText) {
      CharSequence sequence = getText();
      // The selection ends are ordered because the start can lie after the end when selecting
      // backwards; for example, start 7 and end 2 give substring(2, 7). A blank selection sends
      // nothing, but the menu item is still consumed.
      int start = Math.min(getSelectionStart(), getSelectionEnd());
      int end = Math.max(getSelectionStart(), getSelectionEnd());
      sequence = sequence.toString().substring(start, end);
      if (!StringUtils2.isBlank(sequence.toString())) {
        Intent tempIntent = new Intent();
        tempIntent.setAction(Intent.ACTION_SEND);
        tempIntent.putExtra(Intent.EXTRA_TEXT, sequence.toString());
        tempIntent.setType("text/plain");
        // NEW_TASK lets startActivity launch from a context that is not an activity.
        tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(tempIntent);
      }
      return true;
    } else {
      return super.onTextContextMenuItem(id);
    }
  }

  public void setErrorText(String errorMessage) {
    this.errorMessage = errorMessage;
    // A null or blank message marks the field valid; for example, setErrorText("") sets valid to
    // true.
    valid = StringUtils2.isBlank(errorMessage);
  }

  public void setInputErrorCallback(TabListener inputErrorCallback) {
    this.inputErrorCallback = inputErrorCallback;
  }

  public void setValueChangeListener(ChoiceListener changeListener) {
    this.valueChangeListener = changeListener;
  }
}
