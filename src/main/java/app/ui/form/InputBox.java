/*
 * All three reports are skipped when callback is null, and the box then behaves as a plain
 * TextItemEditText. inputMode, noBorder and field are kept for the owner, and only maxLength and
 * callback are read in this class.
 */
package app.ui.form;

import android.content.Context;
import android.view.KeyEvent;

import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import app.ui3.ChoiceListener;
import app.ui3.InputEventListener;
import app.ui3.ViewCallback;

/**
 * One box of a MultiInputField. It tells the field's ViewCallback when it is full
 * (onViewUpdated: focus moves on), when delete is pressed while it is empty (onViewAttached:
 * focus moves back) and when it loses the focus (onViewDetached: the field validates).
 */
public class InputBox extends TextItemEditText {
    public final byte inputMode;
    public final int maxLength;
    public final ViewCallback callback;
    public final InputEventListener field;
    public boolean noBorder;

    public InputBox(Context context, byte inputMode, int maxLength, ViewCallback callback,
                    ChoiceListener changeListener, InputEventListener field) {
        super(context);
        this.inputMode = inputMode;
        this.maxLength = maxLength;
        this.callback = callback;
        this.field = field;
        setValueChangeListener(changeListener);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Fires only for the focused box when the text grew and reached maxLength; a maxLength of
        // 0 or less turns it off. Example: with maxLength 4, typing the fourth digit fires, but
        // deleting back to three or setting text while another box has focus does not.
        if (callback != null && hasFocus() && maxLength > 0 && lengthAfter > lengthBefore
                && text.length() >= maxLength) {
            callback.onViewUpdated(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumed so delete does nothing else on an empty box; on a box with text, delete works
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_DEL && length() == 0 && callback != null) {
            callback.onViewAttached(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Reported after super has updated the focus state, and only on losing focus, not on
        // gaining it.
        if (!focused && callback != null) {
            callback.onViewDetached(this);
        }
    }
}
