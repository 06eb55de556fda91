/*
 * A single-line text field shows a date, a time, or a date and time held in a Calendar, and the
 * user sets it only through a picker dialog, never by typing. bindDate applies the style, the
 * initial value, the enabled state and the listeners. Clicks, touch-ups and DPAD_CENTER/SPACE lead
 * to showPicker, which builds a DateConfigHolder for the dateType. The picker reports back through
 * onFrame, which stores the time, sets dateSet and reformats the text. getDateAsString returns
 * null until a date is set, and the required check depends on that.
 */
package app.datepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import screen.ScreenSearchHelper;
import app.client.ClientProxy;
import app.core.Translator;
import app.datetimepicker.DatePickerView;
import app.imagecodec.DateParser;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.BoxEventListener;
import app.ui3.RequiredCheckable;
import app.ui3.TabListener;
import app.callback2.FrameListener;
import app.util3.StringUtils2;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public abstract class BaseDateField extends CustomEditText implements
		BoxEventListener, RequiredCheckable, View.OnClickListener,
		View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener,
		FrameListener {

	public Drawable icon;

	/**
	 * Components
	 */
	public final Calendar calendar;

	/**
	 * Base Date
	 */
	public final byte dateType;
	/**
	 * Format code passed to the Translator's date and date-time formatting in updateText.
	 */
	public byte dateFormat;
	/**
	 * Whether the calendar holds a chosen or bound value rather than a default time; while false,
	 * getDateAsString returns null and the required check fails.
	 */
	public boolean dateSet;

	public StyleState styleState;

	public ValueProvider valueProvider;

	public ThemeProvider themeProvider;

	public Point2 point;
	public TabListener errorCallback;
	/**
	 * Set from bindDate's required argument; isMissingRequired reports a missing value only when
	 * this is true.
	 */
	public boolean editable;

	public ScreenCallback callback;

	// controller
	public DateSuggestHost dialogController;
	/**
	 * Null until the first bindDate. onClick and onTouch unbox it, so they must not run before
	 * bindDate, or they throw. bindDate compares against it to skip restyling when the state is
	 * unchanged.
	 */
	public Boolean enabled = null;
	public String title = "";

	public Translator strings;

	{
		// Translator used by updateText to turn the stored date string into display text.
		strings = ClientProxy.getInstance().helper;

	}

	public BaseDateField(Context context, byte type, byte format, String title2,
			Point2 point2, ScreenCallback cb, StyleState styleState2,
			ValueProvider valueProvider2, ThemeProvider themeProvider2) {
		super(context);
		this.dateType = type;
		this.dateFormat = format;
		this.callback = cb;
		this.title = title2;
		this.styleState = styleState2;
		this.valueProvider = valueProvider2;
		this.themeProvider = themeProvider2;
		this.point = point2;
		setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		// A null key listener turns off typing, so the text changes only through updateText and
		// bindDate.
		setKeyListener(null);
		setCursorVisible(false);
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		// Holds the selected moment; showPicker opens the dialog at its time, and getDateAsString
		// formats it.
		calendar = ScreenSearchHelper.getCalendar(Locale.getDefault());

	}

	@Override
	public void focusInput() {
		// Waits 200 ms, then focuses and clicks only if the field lacks focus. The click opens the
		// picker through onClick, so an already focused field does not open it twice.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				final boolean focused = hasFocus();
				if (focused == false) {
					requestFocus();
					callOnClick();
				}
			}
		}, 200L);
	}

	@Override
	public void onFrame(DatePickerView dialog, long millis) {
		// dateSet must be true before updateText, because getDateAsString returns null otherwise.
		dateSet = true;
		Date dateValue = new Date(millis);
		calendar.setTime(dateValue);
		updateText();
		if (errorCallback != null) {
			// The view index stored under R.id.tag_view_index is passed on only when both the
			// callback and the tag are present.
			Integer indexObj = (Integer) getTag(R.id.tag_view_index);
			if (indexObj != null) {
				int index = indexObj;
				errorCallback.onTabSelected(index);
			}
		}
	}

	@Override
	public boolean isMissingRequired() {
		// Before any date is set, getDateAsString returns null, so a required field counts as
		// missing.
		return editable && StringUtils2.isBlank(getDateAsString());
	}

	public void dismissDialog() {
		DateSuggestHost suggestHost = dialogController;
		if (suggestHost != null) {
			DateConfigHolder suggestController = (DateConfigHolder) suggestHost;
			// Dismisses only while the dialog reports itself shown; nothing happens if no picker
			// has been opened yet.
			if (suggestController.dateDialog.shown == true) {

				suggestController.dateDialog.dismiss();
			}
		}
	}

	/** Forgets the chosen date: the picker opens at the current time again. */
	public void clearDate() {
		// Only the calendar is reset. dateSet keeps its value, so a field that already had a date
		// will report the current time on the next getDateAsString.
		calendar.setTimeInMillis(System.currentTimeMillis());
	}

	public void updateIcon() {
		if (icon != null) {
			setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
		}
	}

	public void updateText() {
		// Stays empty if formatting throws or dateType is not 65, 66 or 67, so the field then
		// shows blank text.
		String value = "";
		try {
			String dateTime = getDateAsString();
			switch (dateType) {
				case 65: // date
					value = strings.formatDate(dateTime, dateFormat);
					break;
				case 66: // time
					value = strings.formatTime(dateTime);
					break;
				case 67: // date and time
					value = strings.formatDateTime(dateTime, dateFormat);
					break;
			}
		} catch (Exception e) {
		}
		setText(value);
	}

	public int getConstraint() {
		return dateType;
	}

	public String getDateAsString() {
		if (!dateSet) {
			return null;
		}
		Date selectedDate = calendar.getTime();
		// The calendar time is shifted with the default time zone and then formatted with that
		// same zone. The branch matches the field type; any other type yields null.
		Date db = DateParser.convertTimeZone(selectedDate, TimeZone.getDefault(), false);
		TimeZone timeZone = TimeZone.getDefault();
		switch (dateType) {
			case 65:
				return DateParser.formatDate(db, timeZone, false);
			case 66:
				return DateParser.formatTime(db, timeZone, false);
			case 67:
				return DateParser.formatDateTime(db, timeZone, false);
		}
		return null;
	}

	public void showPicker() {
		// Each field type picks its own picker mode, and the dialog starts at the calendar's
		// current millis. For any other type, dialogController keeps its previous value, and the
		// check below throws if that is null.
		switch (dateType) {
			case 65:
				dialogController = new DateConfigHolder(this, title, false,
								calendar.getTimeInMillis(),
								2, themeProvider);
				break;
			case 66:
				dialogController = new DateConfigHolder(this, title, false,
								calendar.getTimeInMillis(),
								3, themeProvider);
				break;
			case 67:
				dialogController = new DateConfigHolder(this, title, false,
								calendar.getTimeInMillis(),
								1, themeProvider);
				break;
		}
		DateConfigHolder configHolder = (DateConfigHolder) dialogController;
		configHolder.dateDialog.setCancelable(true);
		DateSuggestHost host = dialogController;
		Objects.requireNonNull(host);
		// Without a hardware keyboard, dismissing clears focus. onTouch only clicks an unfocused
		// field, so this lets the next tap open the picker again. With a keyboard, focus stays for
		// key navigation.
		DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.i("movii", "onDismiss");
				Context context = getContext();
				final boolean hasKeyboard = KeyboardUtils.hasHardwareKeyboard(context);
				if (!hasKeyboard) {

					clearFocus();
				}
			}
		};
		DateConfigHolder configHolder2 = (DateConfigHolder) host;
		configHolder2.dialogDismissListener = listener;
		DateSuggestHost suggestHost = dialogController;
		DateConfigHolder suggestController = (DateConfigHolder) suggestHost;
		suggestController.show();
	}

	public void bindDate(Date dateValue, String hint, boolean required, boolean enabled2, boolean boxed, int backgroundColor, Point2 point2, byte align,
			String text, boolean arrow) {
		// The required flag is stored as editable, which drives isMissingRequired.
		this.editable = required;
		ViewStyles.applyTextStyleWithGravity(this, point2, align,
				point2.color);
		setHeight(Dimens.buttonSize);
		if (dateValue != null) {
			calendar.setTime(dateValue);
			// Date-only fields drop the time of day: a bound 14:35:20 becomes 00:00:00 on the same
			// day, while milliseconds are left as they are.
			if (dateType == 65) {
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			}
			dateSet = true;
		} else {
			// With no value, the calendar starts at the current time but dateSet stays false, so
			// the text is cleared and the field counts as empty.
			Calendar localCalendar = ScreenSearchHelper.getCurrentCalendar();
			calendar.setTime(localCalendar.getTime());
			dateSet = false;
		}
		if (dateValue == null) {
			setText("");
		} else {
			updateText();
		}
		// Focusability, background and icon are rebuilt only on the first bind or when the enabled
		// state changes.
		if (this.enabled == null || this.enabled != enabled2) {
			this.enabled = enabled2;
			setFocusable(enabled2);
			setFocusableInTouchMode(enabled2);
			setCursorVisible(enabled2);

			setBackground(
							StyleDrawables.createTextFieldBackground(styleState,
											boxed, backgroundColor, enabled2));
			switch (dateType) {
				case 65:
					icon = ViewStyles.createBitmapDrawable(
									(Bitmap) valueProvider.getDateIcon(),
									this.enabled);
					break;
				case 66:
					icon = ViewStyles.createBitmapDrawable(
									(Bitmap) valueProvider.getTimeIcon(),
									this.enabled);
					break;
				case 67:
					icon = ViewStyles.createBitmapDrawable(
									(Bitmap) valueProvider.getDateTimeIcon(),
									this.enabled);
					break;
			}

			updateIcon();
		}
		ViewStyles.setHintWithStyle(hint, styleState.getCornerRadius(), this, point);
		// Listeners are set again on each bind; each setter replaces the previous listener.
		setOnFocusChangeListener(this);
		setOnClickListener(this);
		setOnKeyListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!enabled) {
			return;
		}
		showPicker();
	}

	@Override
	public void onFocusChange(View v, boolean focus) {
		if (focus) {
			KeyboardUtils.hideCurrentKeyboard();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key handling applies only outside touch mode.
		if (v.isInTouchMode()) return false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				// Both the down and the up of centre/space are consumed, but the click fires only
				// on the up.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					performClick();
				}
				return true;
		}
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter is handed to KeyboardUtils together with the screen callback.
			return KeyboardUtils.handleKeyEvent(v, event, callback);
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// On an unfocused view, the first tap would only take focus, so the click is triggered
		// here on ACTION_UP. Returning false lets the default touch handling go on.
		if (event.getAction() == MotionEvent.ACTION_UP && enabled && !isFocused()) {
			performClick();
		}
		return false;
	}

	public void setInputErrorCallback(TabListener listener) {
		errorCallback = listener;
	}

}
