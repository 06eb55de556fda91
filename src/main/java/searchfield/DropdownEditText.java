/*
 * Drop-down choice field built on DropDownEditText. In icon mode, the selected option's text is
 * replaced by an icon: none for option 0, and the first or second option icon for options 1 and 2,
 * each followed by a trailing drop-down icon. Every selection sends the item's text to an optional
 * ChoiceListener. Gaining focus notifies a SearchFocusListener and hides the soft keyboard.
 * Outside touch mode, up and down go to the base class while the popup is showing. Left and right
 * go to it unless the selection is already at that end, and otherwise they move focus to a
 * neighbouring view.
 */
package searchfield;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;

import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.answer.DropDownEditText;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui3.ChoiceListener;
import app.util2.ValueUtils;

import options.OptionItem;

public class DropdownEditText extends DropDownEditText {
	 
	public SearchFocusListener focusListener;
	public ChoiceListener valueListener;
	public final Drawable firstIcon;
	public final Drawable secondIcon;
	public final Drawable trailingIcon;
	public boolean useIcons;

	
	public DropdownEditText(Context context, boolean useVisualOptions,
			String questionUID, Point2 position, byte visibilityOption,
			String label, OptionItem[] items, boolean filterItems, boolean showEmptyOption,
			Point2 textSize, byte minimum_row_height,
			int inputType,
			ScreenCallback callback, StyleState layout,
			ValueProvider colorProvider, ThemeProvider textStyles) {
		super(context, questionUID, position, visibilityOption, label, items, filterItems, showEmptyOption,
				textSize, minimum_row_height, inputType,
				callback, layout, colorProvider, textStyles, null, false);
		useIcons = useVisualOptions;
		// The option icons are built only in icon mode and are null otherwise. onItemSelected
		// reads them only when useIcons is set; the trailing icon is always built.
		firstIcon = useVisualOptions
			? ViewStyles.createBitmapDrawable((Bitmap) colorProvider.getFirstOptionIcon(), true)
					: null;
		secondIcon = useVisualOptions
			? ViewStyles.createBitmapDrawable((Bitmap) colorProvider.getSecondOptionIcon(), true)
					: null;
		trailingIcon = ViewStyles.createBitmapDrawable(
				(Bitmap) colorProvider.getDropdownIcon(), true);
	}

	
	@Override
	public void onItemSelected(int op, Object selection) {
		super.onItemSelected(op, selection);
		if (useIcons) {
			setText("");
			switch (op) {
				case 0:
					setCompoundDrawablesWithIntrinsicBounds(null, null, trailingIcon, null);
					break;
				case 1:
					setCompoundDrawablesWithIntrinsicBounds(firstIcon, null, trailingIcon, null);
					break;
				case 2:
					setCompoundDrawablesWithIntrinsicBounds(secondIcon, null, trailingIcon, null);
			}
		}
		if (valueListener != null)
			valueListener.onChoiceSelected(this, items.get(op).text);
	}

	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (focusListener != null)
				focusListener.onSearchFocused();
			// The keyboard is hidden on every focus gain. The base focus handling runs only in
			// touch mode, and losing focus does nothing here.
			KeyboardUtils.hideCurrentKeyboard();
			if (v != null && v.isInTouchMode()) {
				super.onFocusChange(v, hasFocus);
			}
		}
	}

	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (view.isInTouchMode()) {
			return false;
		}
		switch (keyCode) {
			case 19: // KeyEvent.KEYCODE_DPAD_UP
				// Up reaches the base class only while the popup is showing; otherwise false lets
				// the key pass on.
				if (popup != null && popup.isShowing()) {
					return super.onKey(view, keyCode, event);
				} else {
		        	return false;
				}
			case 20: { // KeyEvent.KEYCODE_DPAD_DOWN
				if (popup != null && popup.isShowing()) {
					return super.onKey(view, keyCode, event);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				View next = FocusFinder.getInstance().findNextFocus(
						ValueUtils.findQuestionView(this), this, View.FOCUS_DOWN);
				if (next != null)
					next.requestFocus();
				return true;
			}
			case 21: { // KeyEvent.KEYCODE_DPAD_LEFT
				if (event.getAction() == KeyEvent.ACTION_UP)
					return true;
				// With no selection (-1) or the first item selected (0), left moves focus instead
				// of reaching the base class.
				if (selectedIndex != 0 && selectedIndex != -1) {
					// The base class gets the key when the popup is null or showing. A popup
					// that exists but is hidden moves focus instead.
					if (popup == null || popup.isShowing()) {
						return super.onKey(view, keyCode, event);
					}
				}
				View next = FocusFinder.getInstance().findNextFocus(
						ValueUtils.findQuestionView(this), this, View.FOCUS_LEFT);
				if (next != null)
					next.requestFocus();
				return true;
			}
			case 22: { // KeyEvent.KEYCODE_DPAD_RIGHT
				if (event.getAction() == KeyEvent.ACTION_UP)
					return true;
				// For example, with 3 items and selectedIndex 2, right moves focus. With
				// selectedIndex 1, the key goes to the base class when the popup is null or
				// showing.
				if (selectedIndex != (items.size() - 1)) {
					if (popup == null || popup.isShowing()) {
						return super.onKey(view, keyCode, event);
					}
				}
				View next = FocusFinder.getInstance().findNextFocus(
						ValueUtils.findQuestionView(this), this, View.FOCUS_RIGHT);
				if (next != null)
					next.requestFocus();
				return true;
			}
			default:
				return super.onKey(view, keyCode, event);
			}
	}

	
	public void setSearchFieldFocusListener(SearchFocusListener focusListener) {
		this.focusListener = focusListener;
	}

	
	public void setValueChangeListener(ChoiceListener valueListener) {
		this.valueListener = valueListener;
	}
	
}
