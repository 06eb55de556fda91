/*
 * Text field with a suggestion dropdown built on TextItemEditText. setupField configures the
 * field, wraps the suggestion values in an AutoSuggestAdapter and registers this view as its own
 * click, item-click and key listener. Text changes, clicks and focus gains all lead to
 * updateSuggestions, which opens the dropdown after a delay, and only when the input is empty or
 * at least one suggestion matches it. updateValidity checks the text against the suggestion list,
 * reports the result through inputErrorCallback and swaps the background. The dropDownShowing flag
 * is kept in step with the real popup by the showDropDown and dismissDropDown overrides.
 */
package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.client.ClientProxy;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.util3.StringUtils2;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import screen.ScreenSearchHelper;

import suggestview.AutoSuggestAdapter;
import suggestview.BaseSuggestAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoSuggestEditText extends TextItemEditText implements View.OnClickListener,
        AdapterView.OnItemClickListener
{
	/**
	 * Null until setupField receives a non-empty suggestion array; updateSuggestions and
	 * setSuggestionValues check for null before using it.
	 */
	public BaseSuggestAdapter suggestAdapter;
	/**
	 * Last array accepted by setSuggestionValues, compared by content so that an identical list
	 * does not trigger a new filter pass; setupField does not set it.
	 */
	public String[] previousValues;
	/**
	 * List searched by updateSuggestions and turned into an array for validation; while it is
	 * null, getAutoSuggestValuesArray returns null.
	 */
	public List<String> suggestions;
	/**
	 * Set by showDropDown and cleared by dismissDropDown; onKey completes an entry only when this
	 * flag and isPopupShowing are both true.
	 */
	public boolean dropDownShowing;
    public ThemeProvider fieldInfo;

    public AutoSuggestEditText(Context context, AttributeSet attr)
	{
		super(context, attr);
	}

    // Horizontal padding of a dropdown entry styled like this field, plus twice this field's own padding
    private int getAutosuggestViewPadding() {
        // Inflates a detached simple_list_item_1 row through the host's inflater and styles it
        // like this field. For example, 16 px of total padding on each side of the row plus 8 px
        // of padding on each side of the field gives 32 + 32 = 64.
        LayoutInflater inflater = (LayoutInflater) ClientProxy.getInstance().host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView popupView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        setAutoSuggestViewProperties(popupView);

        return popupView.getTotalPaddingLeft() + popupView.getTotalPaddingRight() + 2*getPaddingLeft()+2*getPaddingRight();
    }

    private void setAutoSuggestViewProperties(TextView view) {
        // Clears both the View and the TextView minimum heights, so that setHeight can make the
        // row as short as this field.
        view.setMinimumHeight(0);
        view.setMinHeight(0);
        view.setHeight(getHeight());
        view.setTextColor(getCurrentTextColor());
        // getTextSize is in pixels and setTextSize(float) takes scaled pixels, so 42 px at density
        // 3.0 becomes 14.
        view.setTextSize(getTextSize() / getResources().getDisplayMetrics().density);
        view.setTypeface(getTypeface());
    }

    @Override
    public void afterTextChanged(Editable editable)
	{
		super.afterTextChanged(editable);
		// Focus is taken on every text change, because the delayed showDropDown posted by
		// updateSuggestions only runs while the field is focused.
		if(!hasFocus())
			requestFocus();

        // Nothing is refreshed while the popup is open and the text is non-empty.
        if (StringUtils2.isEmpty(editable.toString()) || !isPopupShowing())
        {
			updateSuggestions();
		}
    }

    @Override
	public void dismissDropDown()
	{
		android.util.Log.i("movii", " dismissDropDown() ");
		dropDownShowing = false;
		super.dismissDropDown();
	}

	@Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
	{
		// On touch-only devices, a Back key-down closes an open popup and consumes the event; with
		// no popup open, it goes to super.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && !KeyboardUtils.hasHardwareKeyboard(getContext()))
		{
			if(event.getAction() != KeyEvent.ACTION_UP)
			{
				if(isPopupShowing())
				{
					dismissDropDown();
					return true;
				}
				else
					return super.dispatchKeyEventPreIme(event);
			}

			// Back key-up events are neither consumed nor passed to super.
			return false;
		}
		else
			return super.dispatchKeyEventPreIme(event);
    }

    public String[] getAutoSuggestValuesArray()
	{
		// Returns a fresh array on each call, or null when no suggestions were ever set.
		return (suggestions == null) ? null : suggestions.toArray(new String[0]);
	}

    /**
     * Static bridges that let code outside this class style a dropdown row and measure its padding
     * against a given field.
     */
    public static void applyAutoSuggestProperties(AutoSuggestEditText editText, TextView view)
	{
		editText.setAutoSuggestViewProperties(view);
	}

    public static int computeAutoSuggestViewPadding(AutoSuggestEditText editText)
	{
		return editText.getAutosuggestViewPadding();
	}

    @Override
	public void onClick(View view)
	{
        // Runs only for fields with handlesEnter while no popup is open. Input mode 0 and any
        // unknown mode only refresh; mode 1 hides the keyboard first; mode 2 shows the keyboard
        // for non-numeric fields and hides it otherwise.
        if (handlesEnter && !isPopupShowing())
        {
			switch(KeyboardUtils.getInputMode(getContext()))
			{
				default:
				case 0:
					updateSuggestions();

					break;
				case 1:
					KeyboardUtils.hideCurrentKeyboard();
					updateSuggestions();

					break;
				case 2:
					if(!numeric && handlesEnter)
                    {
						KeyboardUtils.showKeyboard(view);
					}
                    else
					{
						KeyboardUtils.hideCurrentKeyboard();
					}

					updateSuggestions();

					break;
			}
		}
	}

    @Override
	public void onConfigurationChanged(Configuration configuration)
	{
        // Only a dropdown that is open during the change is restored, and it is filtered again
        // with the current text.
        if (isPopupShowing())
        {
			dismissDropDown();

			// Reopen the dropdown shortly after the configuration change
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showDropDown();

					suggestAdapter.valueFilter.filter(getText());
				}
			}, 200);
		}

		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		super.onFocusChange(v, hasFocus);

        // Gaining focus acts as a click, so the onClick logic, including any subclass override,
        // runs on focus as well.
        if (v != null && hasFocus)
        {
			performClick();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// With snap false, validate2 refreshes validity and notifies only when the field has
		// focus, so the following check covers the unfocused case without notifying twice.
		validate2(false);

		// validate2 has already told the listener of a focused field
		if(valueChangeListener != null && notifyChanges && !hasFocus())
			valueChangeListener.onChoiceSelected(this, getText().toString());
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Other keys, and Enter on devices with a hardware keyboard, are left to other handlers.
		if(keyCode != KeyEvent.KEYCODE_ENTER || KeyboardUtils.hasHardwareKeyboard(ClientProxy.getInstance().host))
			return false;

        // Enter key-down is consumed without action; on key-up, an open dropdown completes the
        // current entry and closes, otherwise the field acts as clicked.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
			if(dropDownShowing && isPopupShowing())
			{
				performCompletion();

				dismissDropDown();

				KeyboardUtils.hideKeyboard(v);
            }
			else
				performClick();
		}

		return true;
	}

	public void setSuggestionValues(String[] suggestionValues, byte adapterMode)
	{
        // Null or empty arrays are ignored, as is any call made before setupField has created an
        // adapter.
        if (suggestAdapter != null && suggestionValues != null && suggestionValues.length > 0)
        {
            if (!Arrays.deepEquals(previousValues, suggestionValues))
            {
				previousValues = suggestionValues;
				// Arrays.asList wraps the caller's array in a fixed-size list, unlike the
				// ArrayList copy made in setupField.
				suggestions = Arrays.asList(suggestionValues);
				suggestAdapter.setValues(suggestions, adapterMode);

                suggestAdapter.valueFilter.filter(getText());
            }
        }
    }

	public void setupField(byte fieldType, boolean handlesEnter, boolean singleLine, boolean highlight, int highlightPosition,
                           String font, Point2 textStyle, byte gravity, boolean timerBased, ScreenCallback screenCallback,
                           String[] suggestionValues, byte adapterMode, boolean showDatePicker, StyleState format,
                           ValueProvider valueProvider, ThemeProvider fieldInfo, String placeholderText, boolean userCanScroll,
                           boolean notifyChanges)
	{
		// A date picker forces type 2 into configure, but the type field below keeps the raw
		// fieldType, which is the one validation uses.
		configure(showDatePicker ? (byte) 2 : fieldType, (byte) 0, handlesEnter, singleLine, highlight, highlightPosition, font,
				textStyle, gravity, timerBased, screenCallback, format, valueProvider, placeholderText, userCanScroll,
				notifyChanges, false);

        this.fieldInfo = fieldInfo;
        type = fieldType;

        if (suggestionValues != null && suggestionValues.length > 0)
        {
			// Threshold 1 makes the dropdown filter from the first typed character.
			suggestions = new ArrayList<>(Arrays.asList(suggestionValues));
            suggestAdapter = new AutoSuggestAdapter(this, getContext(), android.R.layout.simple_list_item_1, suggestions, adapterMode, fieldStyle);
			setAdapter(suggestAdapter);
			setThreshold(1);
		}

		// Message reported by updateValidity through inputErrorCallback when the text is invalid.
		errorMessage = ClientProxy.getInstance().helper.getText("validation-error-autosuggest-choose");

		setOnClickListener(this);
		setOnItemClickListener(this);
		setOnKeyListener(this);

		// Runs after the adapter is built, so validation sees the suggestion list.
		updateValidity();

        ViewStyles.applyDialogScrollbarStyleFromSettings(this, this.fieldInfo);
    }

    public void updateSuggestions()
	{
        // Does nothing while the popup is already showing.
        if (!isPopupShowing())
        {
			String input = getText().toString();

			if(suggestAdapter != null)
			{
				// Empty input always offers the full list.
				boolean showSuggestions = StringUtils2.isEmpty(input);

				// Non-empty input only opens the dropdown if at least one value matches it
				if(!showSuggestions && input != null)
				{
					byte matchMode = suggestAdapter.matchMode;
					int matchCount = 0;

					for(String suggestion : suggestions)
					{
						// Case-insensitive matching: matchMode 0 tests containment and any other
						// mode tests the prefix, so "an" matches "Banana" in mode 0 but not in
						// prefix mode.
						if(matchMode == 0 ? suggestion.toLowerCase().contains(input.toLowerCase())
								: suggestion.toLowerCase().startsWith(input.toLowerCase()))
						{
							matchCount++;
						}
					}

					showSuggestions = matchCount > 0;
				}

				if(showSuggestions)
				{
					// Filters at once but opens the dropdown 500 ms later, and only if the field
					// still has focus then.
					suggestAdapter.valueFilter.filter(input);

					postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if(isFocused())
								showDropDown();
						}
					}, 500l);
				}
			}

			// If a range is selected after layout, the whole text is reselected; with "abc" and
			// "b" selected, the selection becomes 0 to 3.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if(getSelectionEnd() - getSelectionStart() != 0)
					{
						setSelection(0);
						setSelection(0, getText().toString().length());
					}
				}
			});
		}
	}

	@Override
	public void validate2(boolean snap)
	{
		// snap true updates validity and background but never notifies.
		updateValidity();

        if (valueChangeListener != null && !snap)
        {
            if (hasFocus() && notifyChanges)
            {
				valueChangeListener.onChoiceSelected(this, getText().toString());
			}
		}
	}

	public final void updateValidity()
	{
		// Other views are told only when the field carries an index tag; invalid text reports
		// errorMessage, and valid text clears the error unless a required value is missing.
		valid = ScreenSearchHelper.validateInput(getText().toString(), type, handlesEnter, getAutoSuggestValuesArray());

        if (inputErrorCallback != null)
        {
            Integer index = (Integer) getTag(R.id.tag_view_index);

            if (index != null)
            {
                if (!valid)
                {
					inputErrorCallback.onPageLoaded(index, errorMessage);
                }
                else if (valid && !isMissingRequired())
                {
					inputErrorCallback.onTabSelected(index);
				}
            }
        }

        if (valid)
        {
			setBackground(validBackground);
        }
        else
        {
			setBackground(stateBackground);
		}
	}

	@Override
	public void showDropDown()
	{
        // Returns early only when both the flag and the real popup say it is open, so a set flag
        // with a hidden popup still reopens it.
        if (dropDownShowing && isPopupShowing())
        {
			return;
		}

		android.util.Log.i("movii", " showDropDown() ");
		dropDownShowing = true;

		super.showDropDown();
	}
}
