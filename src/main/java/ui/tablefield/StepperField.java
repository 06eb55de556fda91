/*
 * Builds a horizontal stepper for a table cell: a decrease button, a value view and an increase
 * button, all created in configure along with the stored listeners. When controlType is 21 the
 * value view is an editable text field whose validation, focus and IME actions are reported to a
 * RowActionListener and a ChoiceListener; otherwise it is a read-only ValueTextView. Focus gains
 * are debounced through lastFocusTime, and every focus change sets a focused tag. The setTag and
 * setOnLongClickListener overrides copy each call onto the child views, so tags such as the
 * focused marker, and long-press handling, are the same on the buttons, the value view and the
 * field itself.
 */
package ui.tablefield;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import app.ui.form.StepperItem;

import app.screen.ScreenCallback;

import app.ui3.ChoiceListener;

import app.table3.RowActionListener;
import app.table3.TableRowView;
import app.table3.Coordinate;

import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;

import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui2.TextMetrics;

import app.ui3.Refreshable;

import app.ui.util.KeyboardUtils;

import config.AnswerTypes;

/**
 * Stepper field used to display the stepper item inside table rows.
 */
public class StepperField extends StepperItem {


    /**
     * Row-level listener told about focus, value, toggle and long-click events from this field;
     * every use checks for null, so leaving it unset just drops those notifications.
     */
    public RowActionListener fieldSelectListener;

    /**
     * Timestamp indicating the last time this field was focused. Used to determine if the field focus was lost recently
     * and was regained.
     */
    public long lastFocusTime;


    public StepperField(Context aContext) {
        super(aContext);

        // Starting at 0 makes the first focus gain see a gap equal to the whole current time in
        // milliseconds, so it always passes the 300 check in onFocusChange.
        lastFocusTime = 0;
    }

    /**
     * Stores the style, limits and listeners, creates both step buttons with bitmap state
     * drawables for enabled and disabled looks, picks the value view by controlType, then calls
     * bind with the value and display settings. This field becomes the click listener of both
     * buttons and of the value view, and, for an editable type-21 field, the focus listener of the
     * text view.
     */
    public void configure(byte formViewStyle, String text, int minVal, int maxVal, byte step,
                          int width, boolean border, int color, Point2 imageDimensions,
                          byte imageScieName, boolean enabled, boolean notifyOnChange,
                          StyleState styleState, ValueProvider valueProvider,
                          ScreenCallback screenCallback, ChoiceListener valueChangeListener,
                          Refreshable refreshable, String placeholder, boolean hasError) {

        controlType = formViewStyle;
        editable = enabled;
        this.formatter = screenCallback;
        this.style = styleState;
        this.resources = valueProvider;
        this.step = width;
        minValue = minVal;
        maxValue = maxVal;

        this.valueChangeListener = valueChangeListener;
        this.focusListener = refreshable;

        spacing = Dimens.paddingMedium;
        setOrientation(LinearLayout.HORIZONTAL);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Prepare state drawables for both step buttons
        enabledDecreaseBackground = StyleDrawables.createBitmapStates((Bitmap) valueProvider.getFlaggedOptionLowerM(false), (Bitmap) valueProvider.getFlaggedOptionLowerM(true));
        disabledDecreaseBackground = StyleDrawables.createBitmapStates((Bitmap) valueProvider.getOptionLowerT(), (Bitmap) valueProvider.getOptionLowerT());
        enabledIncreaseBackground = StyleDrawables.createBitmapStates((Bitmap) valueProvider.getFlaggedOptionN(false), (Bitmap) valueProvider.getFlaggedOptionN(true));
        disabledIncreaseBackground = StyleDrawables.createBitmapStates((Bitmap) valueProvider.getOptionI(), (Bitmap) valueProvider.getOptionI());

        decreaseButton = new ZenlaroCompoundButton(getContext());
        LayoutParams leftButtonLayoutParams = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftButtonLayoutParams.gravity = Gravity.CENTER;
        decreaseButton.setLayoutParams(leftButtonLayoutParams);
        decreaseButton.setOnClickListener(this);

        increaseButton = new ZenlaroCompoundButton(getContext());
        LayoutParams rightButtonLayoutParams = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rightButtonLayoutParams.gravity = Gravity.CENTER;
        increaseButton.setLayoutParams(rightButtonLayoutParams);
        increaseButton.setOnClickListener(this);

        // Type 21 gets an editable text view whose validate2 override refreshes the error state
        // and then reports the text: while focused, to onFieldFocusChanged and, if notifyOnChange,
        // to the ChoiceListener passed to configure; when not focused, to onFieldValueChanged.
        if (controlType == 21) {
            AutoCompleteTextView tmpView = new TextItemEditText(getContext()) {
                @Override
                public void validate2(boolean showError) {
                    StepperField.this.updateError();
                    if (hasFocus()) {
                        if (fieldSelectListener != null) {
                            fieldSelectListener.onFieldFocusChanged(StepperField.this, getText().toString());
                        }
                        if (notifyOnChange) {
                            valueChangeListener.onChoiceSelected(StepperField.this, getText().toString());
                        }
                    } else if (fieldSelectListener != null) {
                        fieldSelectListener.onFieldValueChanged(StepperField.this, getText().toString());
                    }
                }
            };
            // Width 1 with weight 1 lets the value view take the space left between the two
            // wrap-content buttons.
            LayoutParams labelLayoutParams = new LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            tmpView.setLayoutParams(labelLayoutParams);
            valueView = tmpView;
        } else {
            ui.valueview.ValueTextView tmpView = new ui.valueview.ValueTextView(getContext());
            LayoutParams labelLayoutParams = new LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            tmpView.setLayoutParams(labelLayoutParams);
            // The read-only view keeps at least one body line of height even when empty.
            tmpView.setMinHeight(TextMetrics.bodyLineHeight);
            valueView = tmpView;
        }

        bind(text, minVal, maxVal, this.step, step, false, enabled, imageDimensions,
                imageScieName, color, border, placeholder, hasError);

        if (controlType == 21 && editable) {
            EditText label = (EditText) valueView;
            label.setOnFocusChangeListener(this);

            // For Next, the row is scanned for a later cell holding a focusable view; if one
            // exists, returning false leaves focus movement to the system, otherwise the row
            // listener receives the cell and the action is consumed. Previous is handed to
            // KeyboardUtils; other actions, or a cell without a Coordinate tag, are not consumed.
            label.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView tmpTextView, int tmpActionId,
                                              KeyEvent event) {
                    Coordinate tmpCoord = (Coordinate) ((View) tmpTextView.getParent()).getTag();
                    if (tmpActionId == EditorInfo.IME_ACTION_NEXT && tmpCoord != null) {
                        // Check if there is an editable item in the same row right to the current item
                        TableRowView tmpRow = (TableRowView) AnswerTypes.findParentOfType(tmpTextView, TableRowView.class);
                        View tmpView;
                        if (tmpRow != null) {
                            int tmpCount = tmpRow.getChildCount();
                            // The scan checks children from column + 2 through the last child.
                            // Example: column 0 in a row of 4 children starts the index at 1,
                            // checks children 2 and 3, and stops when the index reaches 3.
                            int index = tmpCoord.column + 1;
                            while (index < tmpCount - 1) {
                                index++;
                                tmpView = tmpRow.getChildAt(index);
                                if (tmpView instanceof ViewGroup) {
                                    ViewGroup tmpGroup = (ViewGroup) tmpView;
                                    // Only a cell whose first child is focusable counts as a
                                    // target.
                                    if (tmpGroup.getChildCount() > 0 && tmpGroup.getChildAt(0).isFocusable()) {
                                        return false;
                                    }
                                }
                            }

                            if (fieldSelectListener != null) {
                                // No focusable item to the right, so the row listener handles the row
                                fieldSelectListener.onViewLongClicked((View) tmpTextView.getParent());
                                return true;
                            }
                        }
                    } else if (tmpActionId == EditorInfo.IME_ACTION_PREVIOUS && tmpCoord != null) {
                        return KeyboardUtils.moveFocusOnEnter(tmpTextView, tmpActionId);
                    }
                    return false;
                }
            });
        }
        valueView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click anywhere on the field closes the keyboard and reports the field as toggled off
        // to the row listener before the superclass handles the click.
        KeyboardUtils.hideCurrentKeyboard();
        if (fieldSelectListener != null) {
            fieldSelectListener.onViewToggled(this, false);
        }
        super.onClick(v);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        final long now = System.currentTimeMillis();
        // lastFocusTime is updated on both gain and loss, so on a gain this is the time since the
        // last loss. Example: losing focus at 1000 and regaining it at 1200 gives 200, which skips
        // the redirect and the row notification; regaining at 1500 gives 500, and both run.
        final long timeSinceLastFocus = now - lastFocusTime;
        lastFocusTime = now;

        if (hasFocus) {
            if (timeSinceLastFocus > 300) {
                // Only react if the field did not just receive the focus and then lose it
                if (v instanceof StepperField && valueView instanceof TextItemEditText) {
                    // When the field container itself gains focus, focus is passed on to its
                    // editable text view.
                    valueView.requestFocus();
                }

                if (fieldSelectListener != null) {
                    fieldSelectListener.onViewToggled(this, hasFocus);
                }
            }
            // Mark this field as focused.
            setTag(R.id.tag_field_focused, Boolean.TRUE);
        } else {
            // On focus loss, the current value is reported only while it is valid.
            if (isValid()) {
                if (valueChangeListener != null) {
                    valueChangeListener.onChoiceSelected(this, getValue());
                }
            }
            // Mark this field as no longer focused.
            setTag(R.id.tag_field_focused, Boolean.FALSE);
        }
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        // Each child gets the same listener, so a long press on a button or the value view reaches
        // the same handler as one on the field; null checks skip children that configure has not
        // yet created.
        if (increaseButton != null) {
            increaseButton.setOnLongClickListener(l);
        }
        if (decreaseButton != null) {
            decreaseButton.setOnLongClickListener(l);
        }
        if (valueView != null) {
            valueView.setOnLongClickListener(l);
        }
        super.setOnLongClickListener(l);
    }

    /**
     * Replaces the row listener for all later notifications, including those from callbacks built
     * earlier in configure, since they read this field each time.
     */
    public void setTableFieldSelectListener(RowActionListener fieldSelectListener) {
        this.fieldSelectListener = fieldSelectListener;
    }

    @Override
    public void setTag(int key, Object tag) {
        // Keyed tags are copied to every child, so a tag set here, such as the focused marker, can
        // be read from whichever child view a listener receives.
        if (increaseButton != null) {
            increaseButton.setTag(key, tag);
        }
        if (decreaseButton != null) {
            decreaseButton.setTag(key, tag);
        }
        if (valueView != null) {
            valueView.setTag(key, tag);
        }
        super.setTag(key, tag);
    }

    @Override
    public void setValueChangeListener(ChoiceListener valueChangeListener) {
        // Changes the listener used on focus loss; the validate2 callback built in configure keeps
        // the listener that was passed to configure.
        this.valueChangeListener = valueChangeListener;
    }

    @Override
    public void setTag(Object tag) {
        // The unkeyed tag is copied the same way, so after this call the children and the field
        // return the same object from getTag.
        if (increaseButton != null) {
            increaseButton.setTag(tag);
        }
        if (decreaseButton != null) {
            decreaseButton.setTag(tag);
        }
        if (valueView != null) {
            valueView.setTag(tag);
        }
        super.setTag(tag);
    }
}
