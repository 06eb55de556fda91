/*
 * Date field built on BaseDateField. It opens the date picker on click and on focus, shows a clear
 * icon once a value is present, and reports every picked or cleared value to an optional
 * ChoiceListener. Tapping the clear icon empties the text, resets dateSet and reports an empty
 * string. Outside touch mode, up and down go to an open picker. Otherwise down, left and right
 * move focus within the enclosing question view, and up returns false.
 */
package searchfield;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.ui3.ChoiceListener;
import app.util2.ValueUtils;
import app.util3.StringUtils2;

import app.datepicker.BaseDateField;
import app.datepicker.DateConfigHolder;
import app.datepicker.DateSuggestHost;

import app.datetimepicker.DatePickerView;

public class DateEditText extends BaseDateField {

	public ChoiceListener valueListener;
	public SearchFocusListener focusListener;
	public boolean consumeEvent = false;
	public int clickTolerance = 5;
	public Drawable clearIcon;

	
	public DateEditText(Context context,
			byte transition, byte backend, ScreenCallback callback, String questionUID,
			Point2 position, StyleState placement,
			ValueProvider colorProvider, ThemeProvider fonts) {
		// Transition codes 26, 25 and 27 become 65, 67 and 66 before reaching the base class; for
		// example, 25 is passed on as 67. Every other value passes through unchanged.
		super(context,
				transition == 26 ? 65 : transition == 25 ? 67 : transition == 27 ? 66 : transition,
				backend, questionUID, position, null, placement, colorProvider, fonts);
		clearIcon = new BitmapDrawable(getResources(),
				(Bitmap) colorProvider.getClearIcon());
		// By default a tap on the clear icon is consumed and does not also reach onTouchEvent.
		setConsumeEvent(true);
	}

	private void setClickTolerance(int clickTolerance) {
		this.clickTolerance = clickTolerance;
	}

	private void setConsumeEvent(boolean position) {
		this.consumeEvent = position;
	}

	@Override
	public void onFrame(DatePickerView view, long date) {
		// The base class handles the picked date first; afterwards the clear icon is shown and
		// getDateAsString is sent to the listener.
		super.onFrame(view, date);
		showClearIcon();
		if (valueListener != null)
			valueListener.onChoiceSelected(this, getDateAsString());
	}

	public final void showClearIcon() {
		setCompoundDrawablesWithIntrinsicBounds(null,
				null, clearIcon, null);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			showPicker();
		}
	}

	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (focusListener != null)
				focusListener.onSearchFocused();
			// Empty text goes to updateIcon; any text shows the clear icon.
			if (getText().toString().length() == 0) {
				updateIcon();
			} else if (getText().toString().length() > 0) {
				showClearIcon();
			}
			DateSuggestHost host = dialogController;
			// dialogController must be a DateConfigHolder, or the cast throws. The picker opens
			// only when no controller exists yet or its dialog is not shown, so an open dialog is
			// not opened again.
			if (host == null || !((DateConfigHolder) host).dateDialog.shown) {
				showPicker();
			}
		} else {
			// When focus is lost, only empty text resets the icon; a present value keeps the clear
			// icon.
			if (StringUtils2.isEmpty(getText().toString()))
				updateIcon();
		}
	}

	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Returning false in touch mode leaves keys to the default handling.
		if (view.isInTouchMode()) {
			return false;
		}
		switch (keyCode) {
			case 19: { // KeyEvent.KEYCODE_DPAD_UP
				// If the picker is open already, delegate to the inherited handling
				DateSuggestHost host = dialogController;
				if (host != null && ((DateConfigHolder) host).dateDialog.shown) {
					return super.onKey(view, keyCode, event);
				} else {
					return false;
				}
			}
			case 20: { // KeyEvent.KEYCODE_DPAD_DOWN
				DateSuggestHost host = dialogController;
				if (host != null && ((DateConfigHolder) host).dateDialog.shown) {
					return super.onKey(view, keyCode, event);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				// The search for the next view is limited to the enclosing question view. The key
				// is consumed even when no view is found.
				View next = FocusFinder.getInstance().findNextFocus(
						ValueUtils.findQuestionView(this), this, View.FOCUS_DOWN);
				if (next != null)
					next.requestFocus();
				return true;
			}
			case 21: { // KeyEvent.KEYCODE_DPAD_LEFT
				if (event.getAction() == KeyEvent.ACTION_UP)
					return true;
				View next = FocusFinder.getInstance().findNextFocus(
						ValueUtils.findQuestionView(this), this, View.FOCUS_LEFT);
				if (next != null)
					next.requestFocus();
				return true;
			}
			case 22: { // KeyEvent.KEYCODE_DPAD_RIGHT
				if (event.getAction() == KeyEvent.ACTION_UP)
					return true;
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

	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Hit test for the clear icon. With a width of 300, icon bounds 40 wide, paddingRight 10
		// and tolerance 5, x must lie between 300-40-5=255 and 300-10+5=295. y must lie between
		// paddingTop-5 and height-paddingBottom+5.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int eventX = (int) event.getX();
			int eventY = (int) event.getY();
			// The clear icon reacts only while it exists and the field has text.
			if (clearIcon != null && !StringUtils2.isEmpty(getText().toString())) {
				Rect bounds = clearIcon.getBounds();
				// Touch on the clear icon, widened by the click tolerance
				if (eventX >= (this.getRight() - this.getLeft() - bounds.width()-clickTolerance) &&
						eventX <= (this.getRight() - this.getLeft() - this.getPaddingRight()+clickTolerance) &&
					eventY >= (this.getPaddingTop() - clickTolerance) &&
					eventY <= (this.getHeight() - this.getPaddingBottom()+clickTolerance)) {
					setText("");
					dateSet = false;
					updateIcon();
					if (valueListener != null)
						valueListener.onChoiceSelected(this, "");
					if (consumeEvent) {
						// With consumeEvent set, the event is marked cancelled and handled here.
						// Otherwise the same ACTION_DOWN continues to onTouchEvent below.
						event.setAction(MotionEvent.ACTION_CANCEL);
						return true;
					}
				}
			}
		}
		// Touches outside the clear icon, and every touch other than ACTION_DOWN, take the view's
		// normal touch handling.
		return onTouchEvent(event);
	}

	public void setSearchFieldFocusListener(SearchFocusListener searchFocusListener) {
		focusListener = searchFocusListener;
	}

	public void setValueChangeListener(ChoiceListener valueListener) {
		this.valueListener = valueListener;
	}
	
}
