/*
 * Builds a numeric stepper: a value view flanked by decrease and increase buttons. initialize must
 * run first, since it creates the buttons, their backgrounds and the value view (an editable field
 * for type 21, a read-only text view otherwise) and then calls bind, which can be repeated to
 * rebind values and reorder children. A button click moves the value by step within minValue and
 * maxValue; updateError then range-checks the field, repaints its background and reports the error
 * or its clearing to inputErrorCallback under the view's index tag, and valueChangeListener
 * receives the new text.
 */
package app.ui.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import app.checksum.Checksum;
import app.client.ClientProxy;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui2.TextMetrics;
import app.ui3.BoxEventListener;
import app.ui3.ChoiceListener;
import app.ui3.ErrorReportable;
import app.ui3.RequiredCheckable;
import app.ui3.Refreshable;
import app.ui3.TabListener;
import app.ui3.ViewCallback;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import ui.valueview.ValueTextView;

/**
 * Numeric stepper with a value view and decrease and increase buttons.
 * Control type 21 uses an editable number field, type 20 a read-only value view.
 */

public class StepperItem extends LinearLayout implements BoxEventListener, RequiredCheckable, ErrorReportable, View.OnClickListener, View.OnFocusChangeListener, ChoiceListener {
    /**
     * 21 selects the editable number field; 20 additionally reports to actionHandler when focus
     * leaves.
     */
    public byte controlType;
    public ZenlaroCompoundButton decreaseButton;
    public ZenlaroCompoundButton increaseButton;
    /**
     * Gap in pixels between children, from 6 dp.
     */
    public int spacing;
    public TextView valueView;
    public int step;
    /**
     * Inclusive bounds used both for clamping clicks and for the range check.
     */
    public int minValue;
    public int maxValue;
    /**
     * When false, clicks do nothing, the disabled backgrounds are shown and no focus listener is
     * set.
     */
    public boolean editable;
    public boolean required;
    public boolean notifyOnChange;
    public Refreshable focusListener;
    public ScreenCallback formatter;
    public ChoiceListener valueChangeListener;
    public boolean autoHeight;
    /**
     * The four backgrounds are built once in initialize and swapped by bind according to editable.
     */
    public StateListDrawable enabledDecreaseBackground;
    public StateListDrawable disabledDecreaseBackground;
    public StateListDrawable enabledIncreaseBackground;
    public StateListDrawable disabledIncreaseBackground;
    public StyleState style;
    public ValueProvider resources;
    public ViewCallback actionHandler;
    public boolean filled;
    public int fillColor;
    /**
     * Fixed text from the helper's invalid-value entry, returned by getErrorText; it is not the
     * range-check message.
     */
    public String errorText;
    /**
     * Gets onPageLoaded with the message when a range error appears and onTabSelected when it
     * clears, both keyed by the view index tag.
     */
    public TabListener inputErrorCallback;
    /**
     * When true, a type 21 field forwards its text to valueChangeListener even while invalid.
     */
    public boolean usedInTableForm = false;

    public StepperItem(Context context) {
        super(context);
    }

    /**
     * Called by the field's value change hook; for type 21 it reruns the range check, repaints the
     * background from the edit's valid flag and forwards the text when valid or in table form.
     * Other types ignore the event.
     */
    @Override
    public void onChoiceSelected(View origin, Object event) {
        if (controlType == 21) {
            ValidatedEditText valueEdit = (ValidatedEditText) valueView;
            valueEdit.setErrorText(ValueUtils.validateNumericRange(ClientProxy.getInstance().helper, getValue(), minValue, maxValue, editable));
            valueEdit.setBackground(!valueEdit.valid ? StyleDrawables.createInvalidTextFieldBackground(style, filled, fillColor, editable) : StyleDrawables.createTextFieldBackground(style, filled, fillColor, editable));
            if (valueEdit.valid || (controlType == 21 && usedInTableForm)) {
                if (valueChangeListener != null) {
                    valueChangeListener.onChoiceSelected(this, valueEdit.getText().toString());
                }
            }
        }
    }

    /**
     * Check if the current value fulfills the given range restriction
     *
     * @return true if value is in range
     */
    @Override
    public boolean isValid() {
        // The value is acceptable when the range check gives no error text.
        if (controlType == 21) {
            // Type 21 creates a TextItemEditText in initialize, which this cast relies on.
            TextItemEditText edit = (TextItemEditText) valueView;
            return StringUtils2.isEmpty(ValueUtils.validateNumericRange(ClientProxy.getInstance().helper, edit.getText().toString(), minValue, maxValue, editable));
        }
        // A read-only value view has no range check and counts as valid.
        return true;
    }

    @Override
    public void focusInput() {
        final StepperItem self = this;

        // Runs 200 ms later; only an EditText value view that is not yet focused takes focus and
        // shows the keyboard, so repeated calls do not reopen it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                TextView view = valueView;
                if (view != null && view instanceof EditText) {
                    if (!view.hasFocus()) {
                        view.requestFocus();
                        KeyboardUtils.showKeyboardForType(valueView, self.controlType);
                    }
                }
            }
        }, 200);
    }

    /**
     * Range-checks a type 21 field, reports the outcome to inputErrorCallback and sets the message
     * and background; other types are left unchanged.
     */
    public void updateError() {
        if (controlType == 21) {
            ValidatedEditText valueEdit = (ValidatedEditText) valueView;
            String errorText = ValueUtils.validateNumericRange(ClientProxy.getInstance().helper, valueEdit.getText().toString(), minValue, maxValue, editable);
            if (inputErrorCallback != null) {
                boolean hasError = !StringUtils2.isEmpty(errorText);
                // Without an index tag no callback is made.
                Integer pos = (Integer) getTag(R.id.tag_view_index);
                if (pos != null) {
                    // A range error reports onPageLoaded; no error and no missing required value
                    // reports onTabSelected; an empty required field with no range error reports
                    // neither.
                    if (hasError) {
                        inputErrorCallback.onPageLoaded(pos, errorText);
                    } else if (!isMissingRequired() && !hasError) {
                        inputErrorCallback.onTabSelected(pos);
                    }
                }
            }
            valueEdit.setErrorText(errorText);
            // The edit's valid flag picks the invalid or normal text-field background.
            valueEdit.setBackground(!valueEdit.valid ?
                    StyleDrawables.createInvalidTextFieldBackground(style, filled, fillColor, editable) :
                    StyleDrawables.createTextFieldBackground(style, filled, fillColor, editable));
        }
    }

    @Override
    public boolean isMissingRequired() {
        // True only for a required stepper whose value text is empty.
        return required && StringUtils2.isEmpty(valueView.getText().toString());
    }

    /**
     * Stores configuration, picks icons, creates the children and finally defers to bind for
     * values and layout.
     */
    public void initialize(byte type, boolean required, String text, int min, int max, byte labelPosition, int step, boolean filled, int fillColor, Point2 fontPoint, byte alignment, boolean editable, boolean autoHeight,
                           boolean notifyOnChange, StyleState styleState, ValueProvider provider, ScreenCallback formatter, ChoiceListener choiceListener, Refreshable listener, ViewCallback actionHandler, String placeHolder, boolean required1) {
        this.errorText = ClientProxy.getInstance().helper.getText("invalid-value");
        this.controlType = type;
        this.editable = editable;
        this.required = required;
        this.step = step;
        this.minValue = min;
        this.maxValue = max;
        this.valueChangeListener = choiceListener;
        this.focusListener = listener;
        this.spacing = (int) ScreenUtils.dpToPx(6);
        this.notifyOnChange = notifyOnChange;
        this.style = styleState;
        this.resources = provider;
        this.formatter = formatter;
        this.actionHandler = actionHandler;
        this.autoHeight = autoHeight;

        Bitmap[] icons;
        // autoHeight switches between two icon sets; in each, entries 0 to 2 serve the decrease
        // button and 3 to 5 the increase button, with the third of each group used for both states
        // of its disabled drawable.
        if (autoHeight) {
            icons = new Bitmap[]{
                    (Bitmap) provider.getFlaggedOptionLowerB(false), (Bitmap) provider.getFlaggedOptionLowerB(true), (Bitmap) provider.getOptionLowerG(),
                    (Bitmap) provider.getFlaggedOptionLowerC(false), (Bitmap) provider.getFlaggedOptionLowerC(true), (Bitmap) provider.getFlaggedOptionLowerN(false)
            };
        } else {
            icons = new Bitmap[]{
                    (Bitmap) provider.getFlaggedOptionLowerM(false), (Bitmap) provider.getFlaggedOptionLowerM(true), (Bitmap) provider.getOptionLowerT(),
                    (Bitmap) provider.getFlaggedOptionN(false), (Bitmap) provider.getFlaggedOptionN(true), (Bitmap) provider.getOptionI()
            };
        }
        enabledDecreaseBackground = StyleDrawables.createBitmapStates(icons[0], icons[1]);
        disabledDecreaseBackground = StyleDrawables.createBitmapStates(icons[2], icons[2]);
        enabledIncreaseBackground = StyleDrawables.createBitmapStates(icons[3], icons[4]);
        disabledIncreaseBackground = StyleDrawables.createBitmapStates(icons[5], icons[5]);

        setOrientation(HORIZONTAL);
        setFocusable(true);
        // Focusable in touch mode so the container can take focus and hand it to the value view in
        // onFocusChange.
        setFocusableInTouchMode(true);

        decreaseButton = new ZenlaroCompoundButton(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        decreaseButton.setLayoutParams(params);
        decreaseButton.setOnClickListener(this);

        increaseButton = new ZenlaroCompoundButton(getContext());
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        increaseButton.setLayoutParams(params);
        increaseButton.setOnClickListener(this);

        if (controlType == 21) {
            // Overrides validation so each check runs updateError and then forwards the text when
            // valid with notifyOnChange set, or when invalid in table form; valueChangeListener
            // must be non-null in those cases.
            TextItemEditText edit = new TextItemEditText(getContext()) {
                @Override
                public void validate2(boolean onFocus) {
                    StepperItem.this.updateError();
                    if (valid && notifyOnChange) {
                        valueChangeListener.onChoiceSelected(StepperItem.this, getText().toString());
                    } else if (!valid && (controlType == 21 && usedInTableForm)) {
                        valueChangeListener.onChoiceSelected(StepperItem.this, getText().toString());
                    }
                }
            };
            // Width 1 with weight 1 lets the value view fill whatever width the two buttons leave.
            params = new LayoutParams(1, LayoutParams.WRAP_CONTENT, 1f);
            params.gravity = Gravity.CENTER_VERTICAL;
            edit.setLayoutParams(params);
            edit.setValueChangeListener(this);
            valueView = edit;
        } else {
            TextView view = new ValueTextView(getContext());
            params = new LayoutParams(1, LayoutParams.WRAP_CONTENT, 1f);
            params.gravity = Gravity.CENTER_VERTICAL;
            view.setLayoutParams(params);
            valueView = view;
        }
        // The first bind builds the layout, the same path used for later rebinds.
        bind(text, min, max, step, labelPosition, required, editable, fontPoint, alignment, fillColor, filled, placeHolder, required1);
    }

    public void bind(String text, int min, int max, int step, byte labelPosition, boolean required, boolean editable, Point2 fontPoint, byte alignment, int fillColor, boolean filled, String placeHolder, boolean required1) {
        // Clearing first lets bind re-add the same three views in a new order without duplicates.
        removeAllViewsInLayout();

        this.editable = editable;
        this.required = required;
        this.step = step;
        this.minValue = min;
        this.maxValue = max;

        this.filled = filled;
        this.fillColor = fillColor;
        // Only an editable stepper reacts to container focus.
        setOnFocusChangeListener(editable ? this : null);

        if (editable) {
            decreaseButton.setBackground(enabledDecreaseBackground);
            increaseButton.setBackground(enabledIncreaseBackground);
        } else {
            decreaseButton.setBackground(disabledDecreaseBackground);
            increaseButton.setBackground(disabledIncreaseBackground);
        }

        if (controlType == 21) {
            TextItemEditText edit = (TextItemEditText) valueView;
            edit.configure((byte) 21, (byte) 0, this.required, this.editable,
                    filled, this.fillColor, text, fontPoint, alignment, this.notifyOnChange, formatter, style, resources, placeHolder, required1, autoHeight, false);
            edit.setValueChangeListener(this);
            // Runs after configure so the message and background reflect the new text.
            updateError();
            ViewStyles.applyTextStyleWithGravity(edit, fontPoint, alignment, fontPoint.color);
            edit.setHeight(Dimens.buttonSize);
        } else {
            TextView view = valueView;
            // Without filled the background is not touched, so a fill color from an earlier bind
            // stays.
            if (filled) {
                view.setBackgroundColor(fillColor);
            }
            view.setText(text);
            view.setMinimumHeight(TextMetrics.bodyLineHeight);
            int sidePadding = (int) ScreenUtils.dpToPx(4);
            view.setPadding(sidePadding, 0, sidePadding, 0);
            ViewStyles.applyTextStyleWithGravity(view, fontPoint, alignment, fontPoint.color);
        }

        // Position 0 puts the value first, 1 puts it after both buttons, any other value puts it
        // between them; the first two children get a right margin of spacing.
        switch (labelPosition) {
            case 0:
                ((LayoutParams) valueView.getLayoutParams()).setMargins(0, 0, spacing, 0);
                ((LayoutParams) decreaseButton.getLayoutParams()).setMargins(0, 0, spacing, 0);
                addView(valueView);
                addView(decreaseButton);
                addView(increaseButton);
                break;
            case 1:
                ((LayoutParams) decreaseButton.getLayoutParams()).setMargins(0, 0, spacing, 0);
                ((LayoutParams) increaseButton.getLayoutParams()).setMargins(0, 0, spacing, 0);
                addView(decreaseButton);
                addView(increaseButton);
                addView(valueView);
                break;
            default:
                ((LayoutParams) decreaseButton.getLayoutParams()).setMargins(0, 0, spacing, 0);
                ((LayoutParams) valueView.getLayoutParams()).setMargins(0, 0, spacing, 0);
                addView(decreaseButton);
                addView(valueView);
                addView(increaseButton);
                break;
        }
    }

    @Override
    public String getErrorText() {
        return errorText;
    }

    public TextItemEditText getStepperEditText() {
        if (this.controlType == 21) { // If it is an edit text...
            // ...use the value view.
            return (TextItemEditText) this.valueView;
        } // Else there is no edit text.

        return null;
    }

    public String getValue() {
        return valueView.getText().toString();
    }

    public View getValueView() {
        return valueView;
    }

    @Override
    public void onClick(View view) {
        if (!editable) {
            return;
        }
        // Integer.MIN_VALUE marks that neither button was the source, in which case the text is
        // left alone but the error check and listener still run.
        int newValue = Integer.MIN_VALUE;
        int increment = step;
        int min = minValue;
        int max = maxValue;
        String valueString = valueView.getText().toString();
        // Both buttons start from min, which is kept for empty or non-numeric text and for values
        // below min; values above max snap to max. For example, with min 0 and max 10, text 15
        // becomes 10 and text -3 becomes 0 on either button.
        if (view == increaseButton) {
            newValue = min;
            if (!StringUtils2.isEmpty(valueString)) {
                try {
                    int currentValue = Integer.parseInt(valueString);
                    if (currentValue > max) {
                        newValue = max;
                    } else if (currentValue >= min) {
                        // Increase results at or above max are clamped to max.
                        newValue = Checksum.adjust(currentValue, min, increment, true);
                        if (newValue >= max) {
                            newValue = max;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    // Number was invalid, keep the minimum
                }
            }
        } else if (view == decreaseButton) {
            newValue = min;
            if (!StringUtils2.isEmpty(valueString)) {
                try {
                    int currentValue = Integer.parseInt(valueString);
                    if (currentValue > max) {
                        newValue = max;
                    } else if (currentValue >= min) {
                        // Decrease results at or below min are clamped to min.
                        newValue = Checksum.adjust(currentValue, min, increment, false);
                        if (newValue <= min) {
                            newValue = min;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    // Number was invalid, keep the minimum
                }
            }
        }
        // focusListener is refreshed and the keyboard hidden before the new text is written.
        if (focusListener != null) {
            focusListener.refresh2();
        }
        KeyboardUtils.hideKeyboard(view);
        if (newValue != Integer.MIN_VALUE) {
            valueView.setText(String.valueOf(newValue));
            // A value written by a click reports onTabSelected for the index tag; updateError
            // below can still report an error for it.
            if (this.inputErrorCallback != null) {
                Integer pos = (Integer) getTag(R.id.tag_view_index);
                if (pos != null) {
                    inputErrorCallback.onTabSelected(pos);
                }
            }
        }
        // After the new text is written, so that the error and the background follow the new value.
        updateError();

        // Notified on every click of an editable stepper, even when the value did not change.
        if (this.valueChangeListener != null) {
            this.valueChangeListener.onChoiceSelected(this, getValue());
        }
    }

    /**
     * Gaining focus passes it on to a focusable value view; losing it, or gaining it with no
     * focusable value view, refreshes focusListener, and type 20 then calls actionHandler, which
     * must be set.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && valueView != null && valueView.isFocusable()) {
            valueView.requestFocus();
        } else {
            if (focusListener != null) {
                focusListener.refresh2();
            }

            if (controlType == 20) {
                actionHandler.onViewUpdated(this);
            }
        }
    }

    public void setInputErrorCallback(TabListener inputErrorCallback) {
        this.inputErrorCallback = inputErrorCallback;
    }

    /**
     * Affects whether invalid text of a type 21 field is still forwarded in onChoiceSelected and
     * validate2.
     */
    public void setIsUsedInTableForm(boolean usedInTableForm) {
        this.usedInTableForm = usedInTableForm;
    }

    /**
     * Replaces the listener passed to initialize.
     */
    public void setValueChangeListener(ChoiceListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }
}
