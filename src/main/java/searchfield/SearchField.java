/*
 * A single-line text input that reports its value to a ChoiceListener after a typing delay, shows
 * a right-hand clear icon that empties the field when tapped, and moves focus between views with
 * the D-pad. initialize must be called first: it sets the mode, the listeners, the input type and
 * the icon, and it registers the text watcher. The three watcher callbacks share the textEmpty
 * flag. onTextChanged sets textEmpty, and afterTextChanged then uses it either to post a delayed
 * message to delayHandler or to report an empty value at once. A tap on the icon cancels that
 * pending message and reports an empty value directly.
 */
package searchfield;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import app.ui.util.EditTextUtils;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.screen.ScreenCallback;
import app.ui3.ChoiceListener;
import app.style.ValueProvider;
import config.AnswerTypes;
import survey.validation.AnswerValidator;
import app.util3.StringUtils2;
import app.util2.ValueUtils;
import app.ui2.Dimens;

public class SearchField extends CustomEditText implements TextWatcher, View.OnFocusChangeListener,
        View.OnKeyListener {

    /**
     * Question type code stored by initialize, and checked for decimal handling.
     */
    public byte mode;
    public boolean consumeEvent = false;
    /**
     * Extra pixels added around the clear icon's hit box in onTouchEvent.
     */
    public int clickTolerance = 5;

    public ChoiceListener valueChangeListener;
    public SearchFocusListener searchFocusListener;
    public Drawable clearIcon;
    public boolean textEmpty = true;
    public ScreenCallback keyEventContext;

    public SearchField(Context context) {
        super(context);
    }

    /**
     * Message code 1 carries the field text, so cancelling code 1 drops the pending report. The
     * no-argument Handler binds to the looper of the thread that creates the view.
     */
    public final Handler delayHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (valueChangeListener != null)
                        valueChangeListener.onChoiceSelected(SearchField.this, (String) msg.obj);
            }
        }
    };

    private void setClickTolerance(int clickTolerance) {
        this.clickTolerance = clickTolerance;
    }

    private void setConsumeEvent(boolean consumeEvent) {
        this.consumeEvent = consumeEvent;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // For decimal types, the alternate separator is rewritten to the localized one. The
        // watcher is removed first so that setText does not re-enter this method, and the cursor
        // index is restored afterwards.
        if (AnswerTypes.isDecimalType(this.mode) && s != null && s.toString().indexOf(AnswerValidator.getAlternateDecimalSeparator()) > -1) {
            removeTextChangedListener(this);
            int selectionIndex = getSelectionStart();
            this.setText(AnswerValidator.localizeDecimalSeparator(this.getText().toString()));
            this.setSelection(selectionIndex);
            addTextChangedListener(this);
        }
        // A new edit cancels any pending report, so only the last edit in a burst is delivered. A
        // single character waits 1500 ms and longer text waits 750 ms.
        if (!textEmpty) {
            delayHandler.removeMessages(1);
            Message msg = Message.obtain(delayHandler, 1, getText().toString());
            if (s != null && s.toString().length() == 1) {
                delayHandler.sendMessageDelayed(msg, 1500);
            } else {
                delayHandler.sendMessageDelayed(msg, 750);
            }
        } else {
            // An empty field is reported at once, with no delay.
            delayHandler.removeMessages(1);
            if (valueChangeListener != null)
                valueChangeListener.onChoiceSelected(SearchField.this, "");
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // When the text is empty just before an edit, as when the first character is typed, the
        // clear icon is shown. onTextChanged then recomputes textEmpty.
        if (getText().toString().length() == 0) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
            textEmpty = true;
        }
    }

    public void initialize(byte questionType, String content, ValueProvider rs,
                           ScreenCallback keyListener) {
        mode = questionType;
        setSingleLine(true);
        setFocusable(true);
        setOnFocusChangeListener(this);
        setOnKeyListener(this);
        keyEventContext = keyListener;
        // The resource object is cast to Bitmap and wrapped as a drawable. It becomes the icon
        // shown whenever text is present.
        clearIcon = ViewStyles.createBitmapDrawable((Bitmap) rs.getClearIcon(),
                true);
        if (!StringUtils2.isBlank(content)) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
            setText(content);
            textEmpty = false;
        }
        // Input is capped at 255 characters.
        ViewStyles.setMaxLength(this, 255);
        setConsumeEvent(true);
        ViewStyles.setImeAction(this, EditorInfo.IME_ACTION_DONE);
        setCompoundDrawablePadding(Dimens.smallGap);

        EditTextUtils.setInputTypeForCode(this, questionType);

        // Listed codes set their own input type, and any other code gets plain text with sentence
        // capitalization.
        switch (questionType) {
            case 1:
                this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;

            case 2:
            case 16:
            case 35:
            case 36:
                EditTextUtils.setIntegerInputType(this);
                break;

            case 3:
                this.setInputType(InputType.TYPE_CLASS_PHONE);
                break;

            case 4:
                this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;

            case 5:
            case 15:
                EditTextUtils.setDecimalInputType(this);
                break;

            case 7:
                this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;

            default:
                this.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        setCursorVisible(true);
        // Registered last, so the setText(content) above does not trigger a report.
        addTextChangedListener(this);
    }


    /**
     * Removing the icon leaves clearIcon set, because setCompoundDrawables keeps the previous
     * value when right is null.
     */
    public void clear() {
        setText("");
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    public String getSearchValue() {
        if (AnswerTypes.isDecimalType(this.mode)) {
            // Commas become dots for decimal types, so "3,5" returns "3.5".
            return this.getText().toString().replace(",", ".");
        }
        return this.getText().toString();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (searchFocusListener != null)
                searchFocusListener.onSearchFocused();
        }
        // On losing focus, the icon is hidden only if the text is blank.
        if (!hasFocus) {
            if (StringUtils2.isBlank(getText().toString())) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // In touch mode, keys get default handling.
        if (v.isInTouchMode()) {
            return false;
        }
        switch (keyCode) {

            case KeyEvent.KEYCODE_ENTER:
                return (KeyboardUtils.handleKeyEvent(v, event, keyEventContext));
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The key-up event is consumed. On key-down, focus leaves only when the cursor is
                // at index 0; otherwise false lets the cursor move within the text.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                } else {
                    if (getSelectionStart() == 0) {
                        View target = FocusFinder.getInstance().findNextFocus(ValueUtils
                                        .findQuestionView(this), this,
                                View.FOCUS_LEFT);
                        if (target != null) {
                            target.requestFocus();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                } else {
                    // Focus leaves only when the selection end reaches the text length.
                    if (getSelectionEnd() == getText().length()) {
                        View nextView = FocusFinder.getInstance().findNextFocus(ValueUtils
                                        .findQuestionView(this), this,
                                View.FOCUS_RIGHT);
                        if (nextView != null) {
                            nextView.requestFocus();

                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Runs for both down and up actions and always consumes the key, even when no view
                // lies below.
                View target = FocusFinder.getInstance().findNextFocus(ValueUtils
                                .findQuestionView(this), this,
                        View.FOCUS_DOWN);
                if (target != null) {
                    target.requestFocus();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // True only when the change leaves the field empty. For example, deleting the last
        // character gives start 0, count 0 and length 0, while typing "a" gives count 1, which
        // sets it to false.
        textEmpty = (start == 0 && count == 0 && getText().toString().length() == 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (clearIcon != null && !StringUtils2.isBlank(getText().toString())) {
                Rect bounds = clearIcon.getBounds();
                // check whether the x/y is inside the clear icon based on the actual bounding box
                // of the icon, widened by the click tolerance

                if (x >= (getRight() - getLeft() - bounds.width() - clickTolerance)
                        && x <= (getRight() - getLeft() - getPaddingRight() + clickTolerance)
                        && y >= (getPaddingTop() - clickTolerance)
                        && y <= (getHeight() - getPaddingBottom() + clickTolerance)) {
                    requestFocus();
                    this.setText("");
                    // Cancels any delayed report, so the earlier text is not delivered after the
                    // clear.
                    delayHandler.removeMessages(1);
                    if (valueChangeListener != null) {
                        valueChangeListener.onChoiceSelected(SearchField.this, "");
                    }
                    if (consumeEvent) {
                        // cancel the event so the text field itself does not handle it
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        // Returning here skips super.onTouchEvent. When consumeEvent is false, the
                        // down event also reaches the normal handling.
                        return false;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // store the last non-null right drawable as the clear icon
        if (right != null) {
            // setCompoundDrawablesWithIntrinsicBounds routes through here, so the icon also gets
            // the bounds that onTouchEvent reads.
            this.clearIcon = right;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    public void setSearchFieldFocusListener(SearchFocusListener searchFocusListener) {
        this.searchFocusListener = searchFocusListener;
    }

    public void setValueChangeListener(ChoiceListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

}
