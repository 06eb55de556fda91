/*
 * Builds a vertical row: an optional description, then a horizontal layout holding the CheckBox
 * and its label, then the option label, then the description when it goes below. The whole row,
 * not the box, takes clicks and keys. onClick toggles the box only when the view is editable.
 * onKey turns space or D-pad center into a click and passes Enter to KeyboardUtils with the screen
 * callback. Both labels start hidden and appear once setLabel or setOptionLabel gives them text.
 */
package app.ui.form;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import ui.valueview.ValueTextView;

/**
 * A check box input: the box with its label, an optional option label (type 60) and an optional
 * description above or below. isSelected() tells whether the box is checked.
 */
public class CheckBoxItemView extends LinearLayout implements View.OnClickListener, View.OnKeyListener {
    public final byte type;
    public final boolean editable;
    public final ScreenCallback keyHandler;
    public final LinearLayout highlightLayout;
    public final CheckBox checkBox;
    public final TextView labelView;
    public final TextView optionLabelView;

    public CheckBoxItemView(Context context, boolean hasHardwareKeyboard, boolean checked, boolean editable,
                            boolean focusable, byte type, ValueProvider icons, StyleState theme,
                            ScreenCallback keyHandler, String description, boolean descriptionOnTop) {
        super(context);
        this.type = type;
        this.editable = editable;
        this.keyHandler = keyHandler;
        setOrientation(VERTICAL);

        highlightLayout = new LinearLayout(context);
        highlightLayout.setOrientation(HORIZONTAL);
        checkBox = new CheckBox(context);
        checkBox.setChecked(checked);
        // A read-only box is shown disabled, and onClick also ignores clicks when editable is
        // false.
        checkBox.setEnabled(editable);
        // The row handles clicks and keys, so the box itself never takes them.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        highlightLayout.addView(checkBox);
        labelView = new ValueTextView(context);
        labelView.setVisibility(GONE);
        // Width 0 with weight 1 lets the label fill the space left beside the box.
        highlightLayout.addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        optionLabelView = new ValueTextView(context);
        optionLabelView.setVisibility(GONE);

        TextView descriptionView = null;
        // A null or empty description adds no view at all, and descriptionOnTop then has no
        // effect.
        if (description != null && description.length() > 0) {
            descriptionView = new ValueTextView(context);
            descriptionView.setText(description);
        }
        if (descriptionView != null && descriptionOnTop) {
            addView(descriptionView);
        }
        addView(highlightLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(optionLabelView);
        if (descriptionView != null && !descriptionOnTop) {
            addView(descriptionView);
        }

        // A read-only row never takes focus, whatever focusable says.
        setFocusable(focusable && editable);
        // With a hardware keyboard the row keeps focus in touch mode too, so keys reach it.
        setFocusableInTouchMode(focusable && editable && hasHardwareKeyboard);
        setOnClickListener(this);
        setOnKeyListener(this);
    }

    public void setLabel(String text, Point2 style, byte alignment) {
        labelView.setText(text);
        // The alignment byte is passed on to ViewStyles as it is, and the text color comes from
        // the style.
        ViewStyles.applyTextStyleWithGravity(labelView, style, alignment, style.color);
        labelView.setVisibility(VISIBLE);
    }

    public void setOptionLabel(String text, Point2 style, byte alignment) {
        optionLabelView.setText(text);
        ViewStyles.applyTextStyleWithGravity(optionLabelView, style, alignment, style.color);
        // Unlike setLabel, which always shows its view, an empty option text hides the view again.
        optionLabelView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public LinearLayout getHighlightCheckBoxItemLayout() {
        return highlightLayout;
    }

    @Override
    public boolean isSelected() {
        // checkBox is assigned only after super(context) has run, so the check makes isSelected
        // return false until then.
        return checkBox != null && checkBox.isChecked();
    }

    @Override
    public void onClick(View v) {
        if (editable) {
            checkBox.toggle();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Both the down and the up event are consumed, but only the up toggles, so one press
        // toggles once and a held key does not repeat the toggle.
        if (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onClick(v);
            }
            return true;
        }
        // Enter is left to the shared keyboard handling with the screen callback; any other key
        // returns false and gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return KeyboardUtils.handleKeyEvent(v, event, keyHandler);
        }
        return false;
    }
}
