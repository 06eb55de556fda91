/*
 * Table-cell variant of the suggestion field. It sends validation, focus and click events to a
 * RowActionListener, and sends value changes to its own ChoiceListener, because
 * setValueChangeListener stores the listener here and not in the base field. setupTableCell
 * configures the cell through setupField with notifyChanges false, ties focusability to
 * singleLine, builds backgrounds and handles the IME next, done and previous actions.
 * setupFixedTableCell styles the cell directly without setupField. Key handling keeps the cursor
 * inside the text and blocks vertical moves.
 */
package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TableRow;
import android.widget.TextView;

import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.table3.Coordinate;
import app.table3.RowActionListener;
import app.table3.TableRowView;
import app.ui.util.EditTextUtils;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.ChoiceListener;
import app.util3.StringUtils2;

import com.zenlaro.client.android.app.R;

import screen.ScreenSearchHelper;

public class TableAutoSuggestEditText extends AutoSuggestEditText
{
	/**
	 * Must be set before validate2 runs, because validate2 calls it without a null check.
	 */
	public RowActionListener tableFieldSelectListener;
	public boolean timerBased = false;
	/**
	 * Time in milliseconds of the last focus change, used to skip focus gains that come too soon
	 * after the previous change.
	 */
	public long lastFocusTime = 0;
	public boolean highlighted = false;
	/**
	 * Together with highlighted, records the state the current backgrounds were built for; -1
	 * means no highlight position yet.
	 */
	public int highlightIndex = -1;
	public ChoiceListener cellValueChangeListener;

	public TableAutoSuggestEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void validate2(boolean timeTriggered)
	{
		// Replaces the base validation: valid text goes to onFieldFocusChanged and invalid text to
		// onFieldValueChanged, each followed by a background swap.
		valid = ScreenSearchHelper.validateInput(getText().toString(), type, handlesEnter, getAutoSuggestValuesArray());

        if (valid)
        {
			tableFieldSelectListener.onFieldFocusChanged(this, getText().toString());

			setBackground(validBackground);
        }
        else
        {
			tableFieldSelectListener.onFieldValueChanged(this, getText().toString());

			setBackground(stateBackground);
		}

        // Only timer-based cells that are focused and not time-triggered notify here, and they tag
        // the view first so the listener can tell this path apart.
        if (cellValueChangeListener != null && !timeTriggered && hasFocus() && timerBased)
        {
			setTag(R.id.tag_timerbased_valuechange, true);
			cellValueChangeListener.onChoiceSelected(this, getText().toString());
		}
	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);

        // Cells without handlesEnter hide the keyboard and report a toggle-off after the base
        // click logic.
        if (!handlesEnter)
        {
			KeyboardUtils.hideCurrentKeyboard();

            if (tableFieldSelectListener != null)
            {
				tableFieldSelectListener.onViewToggled(this, false);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		super.onFocusChange(v, hasFocus);
		long now = System.currentTimeMillis();
		// A focus gain within 300 ms of the previous change skips onViewToggled: a loss at 1000
		// followed by a gain at 1200 gives 200. On the first focus, lastFocusTime is 0, so the
		// difference is large.
		long diff = now - lastFocusTime;
		lastFocusTime = now;

		getText().toString();
		v.isInTouchMode();

        if (hasFocus)
        {
			if (diff > 300)
			{
				if (tableFieldSelectListener != null)
					tableFieldSelectListener.onViewToggled(this, hasFocus);
			}
			setTag(R.id.tag_field_focused, true);
        }
        else
        {
			// On focus loss, validate2 does not notify, since the cell has no focus, so the
			// valid-value notification below runs only once.
			validate2(false);

            if (cellValueChangeListener != null && valid)
            {
				cellValueChangeListener.onChoiceSelected(this, getText().toString());
			}
			setTag(R.id.tag_field_focused, false);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter is left to KeyboardUtils with this field's keyHandler instead of the base
            // onKey.
            return KeyboardUtils.handleKeyEvent(v, keyEvent, keyHandler);
        } else {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Prevent movement of cursor to the left when it was already the leftmost character
                    return (getSelectionStart() == 0) || super.onKey(v, keyCode, keyEvent);

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Prevent movement of cursor to the right when it was already the rightmost character
                    return (getSelectionEnd() == getText().length()) || super.onKey(v, keyCode, keyEvent);

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return true; // no vertical movement

                // Other keys are not consumed.
                default:
                    return false;
            }
        }
    }

	public final void updateDrawables(boolean newHighlight, int newHighlightIndex, boolean newEnabled) {
		// Backgrounds are rebuilt only when something differs. newEnabled is compared with
		// handlesEnter, which is not changed here, so a call that matches the stored state leaves
		// the backgrounds as they are, even when they are null.
		if (highlighted != newHighlight || highlightIndex != newHighlightIndex || newEnabled != handlesEnter) {
			highlighted = newHighlight;
			highlightIndex = newHighlightIndex;
			validBackground = StyleDrawables.createTextFieldBackground(theme, highlighted, highlightIndex, newEnabled);
			stateBackground = StyleDrawables.createInvalidTextFieldBackground(theme, highlighted, highlightIndex, newEnabled);
		}
	}

	public final void refreshBackground() {
		if (valid)
        {
            if (handlesEnter) {
				setBackground(validBackground);
            } else if (!handlesEnter && !ScreenSearchHelper.validateInput(getText().toString(), type, true,
					getAutoSuggestValuesArray())) {
				setBackground(stateBackground);
            } else {
				setBackground(validBackground);
			}
        }
        else
        {
			setBackground(stateBackground);
		}
	}

	public void setTableFieldSelectListener(RowActionListener tableFieldSelectListener)
	{
		this.tableFieldSelectListener = tableFieldSelectListener;
	}

	@Override
	public void setValueChangeListener(ChoiceListener valueChangeListener)
	{
		this.cellValueChangeListener = valueChangeListener;
	}

    public void setupTableCell(byte type, boolean handlesEnter, boolean singleLine, String font,
                               Point2 textStyle, byte gravity, boolean highlight, int highlightPosition,
                               boolean timerBased, ScreenCallback screenCallback, String[] suggestionValues,
							   byte adapterMode, boolean showDatePicker, StyleState format,
							   ValueProvider valueProvider, ThemeProvider fieldInfo, String placeholderText,
							   boolean userCanScroll)
	{
		// notifyChanges false stops base-class notifications; this class sends its own through
		// cellValueChangeListener.
		setupField(type, handlesEnter, singleLine, highlight, highlightPosition, font, textStyle, gravity, timerBased, screenCallback,
                suggestionValues, adapterMode, showDatePicker, format, valueProvider, fieldInfo, placeholderText, userCanScroll, false);
		this.timerBased = timerBased;

		setSelectAllOnFocus(true);
		// Only single-line cells can take focus and show a cursor.
		setFocusable(singleLine);
		setFocusableInTouchMode(singleLine);
		setCursorVisible(singleLine);

		// Validity is recomputed with singleLine in the handlesEnter position.
		valid = ScreenSearchHelper.validateInput(getText().toString(),
				this.type, singleLine, getAutoSuggestValuesArray());

		updateDrawables(highlight, highlightPosition, singleLine);

		// Fallback for when updateDrawables found nothing changed and no backgrounds exist yet.
		if (validBackground == null || stateBackground == null)
        {
			validBackground = StyleDrawables.createTextFieldBackground(theme, highlighted, highlightIndex, this.handlesEnter);
			stateBackground = StyleDrawables.createInvalidTextFieldBackground(theme, highlighted, highlightIndex, this.handlesEnter);
		}

		refreshBackground();

		setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The view tag must be a Coordinate; without it, every action below falls through
				// to false.
				Coordinate coordinate = (Coordinate) v.getTag();

				if (actionId == EditorInfo.IME_ACTION_NEXT && coordinate != null)
                {
					// The row is the view's grandparent.
					TableRow row = (TableRowView) v.getParent().getParent();
					int count = row.getChildCount();
					// i is incremented before use, so the scan starts at column + 2; for column 1
					// in a row of 5 children, it checks children 3 and 4.
					int i = coordinate.column + 1;

					// Another focusable cell further along the row handles "next" itself
					while (i < count - 1)
					{
						i++;

						View view = row.getChildAt(i);

						if (!(view instanceof ViewGroup))
							continue;

						ViewGroup container = ((ViewGroup) view);

						if (container.getChildCount() > 0 && container.getChildAt(0).isFocusable())
						{
							return false;
						}
					}

					// When no later cell can take focus, "next" becomes a long-click on the
					// listener and is consumed.
					if (tableFieldSelectListener != null)
					{
						tableFieldSelectListener.onViewLongClicked(v);
						return true;
					}
                }
                else if (actionId == EditorInfo.IME_ACTION_DONE && coordinate != null)
                {
					// Done clears focus and hides the keyboard but still returns false.
					clearFocus();
					KeyboardUtils.hideKeyboard(v);
                }
                else if (actionId == EditorInfo.IME_ACTION_PREVIOUS && coordinate != null)
                {
					return KeyboardUtils.moveFocusOnEnter(v, actionId);
				}

				return false;
			}
		});
	}

    public void setupFixedTableCell(byte type, boolean handlesEnter, String value, Point2 textStyle,
                                    byte gravity, boolean highlight, int highlightPosition, boolean timerBased,
									String[] suggestions, byte adapterMode, boolean numberInput)
	{
		ViewStyles.applyTextStyleWithGravity(this, textStyle, gravity, textStyle.color);
		setHeight(Dimens.buttonSize);

		// Caps input at 1023 characters.
		ViewStyles.setMaxLength(this, 1023);

		setSelectAllOnFocus(true);

		this.timerBased = timerBased;

        if (numberInput)
        {
			EditTextUtils.setIntegerInputType(this);
			// The base onClick reads numeric in input mode 2 to decide whether to show the
			// keyboard.
			numeric = true;
        }
        else
        {
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			numeric = false;
		}

		// Has effect only if an adapter already exists from an earlier setupField call.
		setSuggestionValues(suggestions, adapterMode);

		// Validity is judged on the incoming value and the given suggestions, not on the current
		// text, and is stored in a view tag.
		valid = ScreenSearchHelper.validateInput(value, type, handlesEnter, suggestions);
		setTag(R.id.tag_field_valid, valid);

		updateDrawables(highlight, highlightPosition, handlesEnter);

		refreshBackground();

        // setText is skipped when the text is unchanged, which avoids text-change callbacks that
        // would refresh suggestions and take focus.
        if (!StringUtils2.equalsNullable(getText().toString(), value))
        {
			setText(value);
		}
	}
}
