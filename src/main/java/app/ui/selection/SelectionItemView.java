/*
 * Builds one selectable row around a compound button, where mode chooses the layout and which
 * views receive clicks, touches, keys and focus. Clicks, key 23 and space go through onClick.
 * While the row is enabled, onClick hides the keyboard, toggles the button's selection (mode 1
 * only selects) and reports the new state to the SelectionItemListener. Enter instead calls the
 * ScreenCallback's onAction. Selection lives on the compound button rather than on this layout,
 * and addInfoView and updateInfoView manage an optional info view below the row.
 */
package app.ui.selection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import app.screen.ScreenCallback;
import app.style.Point2;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.util3.StringUtils2;
import ui.valueview.ValueTextView;

public class SelectionItemView extends LinearLayout implements View.OnClickListener, View.OnTouchListener, View.OnKeyListener, View.OnFocusChangeListener {

    /**
     * Layout and wiring depend on it: 5 shows only the button and the whole view is clickable, 3,
     * 4 and 6 show only the button, and anything else shows the button plus text. Mode 1 also
     * makes the selection impossible to clear by clicking.
     */
    public final int mode;
    public final ZenlaroCompoundButton compoundButton;
    public SelectionItemListener selectionListener;
    public TextView itemText;
    public LinearLayout buttonContainer;
    /**
     * Gates onClick and onTouch; setState keeps it in step with the button.
     */
    public boolean enabled;
    public ValueTextView infoView;
    public ScreenCallback actionListener;

    public SelectionItemView(Context context, int mode, int id, String text, boolean selected, Bitmap icon, StateListDrawable d, int textOffset, boolean enabled, SelectionItemListener selectionItemListener, ScreenCallback actionListener, String subText, boolean listIconsFirstInList) {
        super(context);
        this.mode = mode;
        compoundButton = new ZenlaroCompoundButton(context);
        compoundButton.setBackground(d);
        setOrientation(LinearLayout.VERTICAL);
        switch (this.mode) {
            case 5: // only the selection image, the whole view reacts to clicks
                setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imageParams.gravity = Gravity.CENTER_VERTICAL;
                compoundButton.setLayoutParams(imageParams);
                buttonContainer = new LinearLayout(getContext());
                LinearLayout.LayoutParams paramsButtonContainer = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                paramsButtonContainer.gravity = Gravity.CENTER_VERTICAL;
                buttonContainer.setLayoutParams(paramsButtonContainer);
                buttonContainer.addView(compoundButton);
                addView(buttonContainer);
                setOnClickListener(this);
                setOnTouchListener(this);
                break;
            case 3:
            case 4:
            case 6: // only the selection image, clicks handled by the button itself
                setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setPadding(0, 0, 0, 0);
                imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imageParams.gravity = Gravity.CENTER_VERTICAL;
                compoundButton.setLayoutParams(imageParams);
                buttonContainer = new LinearLayout(getContext());
                paramsButtonContainer = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                paramsButtonContainer.gravity = Gravity.CENTER_VERTICAL;
                if (this.mode == 6) {
                    paramsButtonContainer.gravity = Gravity.CENTER;
                }
                buttonContainer.setLayoutParams(paramsButtonContainer);
                buttonContainer.addView(compoundButton);
                addView(buttonContainer);
                // Only mode 4 wires the button to this view; modes 3 and 6 add no click or touch
                // listener here.
                if (this.mode == 4) {
                    compoundButton.setOnClickListener(this);
                    compoundButton.setOnTouchListener(this);
                }
                compoundButton.setEnabled(enabled);
                break;
            default:
                setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                LinearLayout parent = new LinearLayout(context);
                parent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                compoundButton.setLayoutParams(imageParams);
                parent.addView(compoundButton);
                itemText = new TextView(getContext());
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.CENTER_VERTICAL;
                itemText.setLayoutParams(textParams);
                itemText.setFocusable(true);
                itemText.setFocusableInTouchMode(true);
                itemText.setOnTouchListener(new ItemTouchListener(this));
                itemText.setOnKeyListener(new ItemKeyListener(this));
                itemText.setOnFocusChangeListener(new ItemFocusListener(this));
                parent.addView(itemText);
                addView(parent);
                setOnClickListener(this);
                setOnTouchListener(this);
                setOnFocusChangeListener(this);
                // Further down, ViewKeyListener replaces this for every mode except 6, since a
                // view holds a single OnKeyListener.
                setOnKeyListener(this);
                break;
        }
        this.enabled = enabled;
        // Mode 6 gets no id, selection listener or action callback; only its selection and enabled
        // state are applied.
        if (mode == 6) {
            setFocusable(false);
            setSelected(selected);
        } else {
            setFocusable(true);
            setFocusableInTouchMode(true);
            compoundButton.setFocusable(false);
            // The button never takes key focus here; modes 1 and 2 also keep it out of touch-mode
            // focus.
            if (mode != 2 && mode != 1)
                compoundButton.setFocusableInTouchMode(true);
            else
                compoundButton.setFocusableInTouchMode(false);

            this.actionListener = actionListener;
            setOnKeyListener(new ViewKeyListener(this));
            // Modes 3 and 4 have no text view. The icon goes to the left of the text and is built
            // by ViewStyles with the enabled flag.
            if (mode != 3 && mode != 4) {
                if (itemText != null) {
                    if (mode != 5)
                        itemText.setText(text);
                    if (icon != null) {
                        itemText.setCompoundDrawablesWithIntrinsicBounds(ViewStyles.createBitmapDrawable(icon, enabled), null, null, null);
                        itemText.setCompoundDrawablePadding(Dimens.smallGap);
                    }
                }
            }
            setId(id);
            setSelectionItemChangedListener(selectionItemListener);
            // setSelected only changes the button and does not call the listener, so construction
            // reports nothing.
            setSelected(selected);
            setState(enabled);
        }
    }

    public void setActivityRef(Activity a) {
    }

    public void setIsFirstSelectionItem(boolean isFirst) {
    }

    /**
     * Enter fires the screen action on key-up only; keycode 23 and space toggle on key-up. Returns
     * false for every other key so the
     * default handling runs.
     */
    public static boolean handleKeyEvent(SelectionItemView view, View itemView, int keyCode, KeyEvent event) {
        // Starts true, so the key-down half of Enter, 23 and space is also consumed, while the
        // action runs once on key-up.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (view.actionListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                view.actionListener.onAction();
            }
        } else if (keyCode == 23) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                view.onClick(itemView);
            }
        } else if (keyCode == 62 /*space bar*/) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                view.onClick(itemView);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    public void updateState(boolean selected, boolean enabled, Bitmap bitmapIcon, Point2 textStyle, byte textAlignment) {
        setSelected(selected);
        setState(enabled);
        if (itemText != null) {
            // A null icon keeps the previous one rather than clearing it.
            if (bitmapIcon != null) {
                itemText.setCompoundDrawablesWithIntrinsicBounds(ViewStyles.createBitmapDrawable(bitmapIcon, enabled), null, null, null);
                itemText.setCompoundDrawablePadding(Dimens.smallGap);
            }
            ViewStyles.applyTextStyleWithGravity(getSelectionItemTextView(), textStyle, textAlignment, textStyle.color);
        }
    }

    public void addInfoView(String infoText, byte textAlignment, Point2 textStyle) {
        // Blank text creates no view and infoView stays null, so a later updateInfoView cannot
        // show any text.
        if (!StringUtils2.isBlank(infoText)) {
            infoView = new ValueTextView(getContext());
            ViewStyles.applyTextStyleWithGravity(infoView, textStyle, textAlignment, textStyle.color);
            infoView.setText(infoText);
            addView(infoView);
        }
    }

    /**
     * A blank text removes the view but keeps infoView set, and a later non-blank call shows it
     * again.
     */
    public void updateInfoView(String infoText, byte textAlignment, Point2 textStyle) {
        if (!StringUtils2.isBlank(infoText) && infoView != null) {
            ViewStyles.applyTextStyleWithGravity(infoView, textStyle, textAlignment, textStyle.color);
            infoView.setText(infoText);
            if (infoView.getParent() == null) {
                addView(infoView);
            }
        } else {
            if (infoView != null && infoView.getParent() != null) {
                removeView(infoView);
            }
        }
    }

    public CompoundButton getSelectionCompoundButton() {
        return compoundButton;
    }

    public TextView getSelectionItemTextView() {
        return itemText;
    }

    public boolean isSelected() {
        // Reads the button's flag, which setSelected maintains, not this layout's own selected
        // state.
        return compoundButton.isSelected();
    }

    /**
     * Updates the selection state of the compound button and informs the registered listener.
     */
    public void onClick(android.view.View view) {
        // While disabled, the selection does not change and the listener is not called.
        if (!enabled)
            return;
        KeyboardUtils.hideKeyboard(view);
        // A null view leaves the selection untouched, but the listener still receives the current
        // state.
        if (view != null) {
            boolean isSingle = mode == 1;
            // Example: in a multi-select mode a selected item becomes unselected and the listener
            // receives false; in mode 1 it stays selected and the listener receives true.
            if (!isSingle)
                setSelected(!compoundButton.isSelected());
            else // not deselectable
                setSelected(true);
        }

        // inform the registered listener about the state change
        if (selectionListener != null)
            selectionListener.onItemClicked(this, getId(), compoundButton.isSelected());
    }

    public void onFocusChange(android.view.View v, boolean hasFocus) {
        if (hasFocus) {
            itemText.requestFocus();
        }
    }

    public boolean onKey(android.view.View view, int keyCode, KeyEvent event) {
        // Consumes DPAD_LEFT always, and DPAD_UP when the view's id is 0, so these keys do not
        // move focus from here; other keys pass on.
        return (view.getId() == 0x00000000 && keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!enabled)
            return false;
        MotionEvent event = motionEvent;
        int touchAction = event.getActionMasked();
        int action = event.getAction();
        // Uses the raw action, so a second pointer going up does not count as a click. A focused
        // view with a click listener gets its click from the platform after this returns.
        if (action == MotionEvent.ACTION_UP && (view == null || !view.isFocused() || !view.hasOnClickListeners())) {
            onClick(view);
        }
        if (view != null) {
            // ACTION_DOWN refreshes drawables so the pressed look appears; every ending action
            // clears the button's pressed state.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    refreshDrawableState();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    compoundButton.setPressed(false);
                    break;
            }
            // False lets the view's own touch handling continue; a null view reports the event as
            // consumed.
            return false;
        } else {
            return true;
        }
    }

    public void setSelected(boolean selected) {
        // Mode 1 sets only the selected flag; other modes also set checked so that the button
        // shows its mark.
        boolean isSingle = mode == 1;
        if (isSingle)
            compoundButton.setSelected(selected);
        else {
            compoundButton.setChecked(selected);
            compoundButton.setSelected(selected);
        }
    }

    public void setSelectionItemChangedListener(SelectionItemListener selectedListener) {
        selectionListener = selectedListener;
    }

    public void setState(boolean enabled) {
        this.enabled = enabled;
        compoundButton.setEnabled(enabled);
    }

}
