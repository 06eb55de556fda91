/*
 * A DatePickerView dialog is built from TimePickerSettings. The constructor collects localized
 * labels, a two-state background and colors from the theme, stores the start time and the picker
 * mode, and registers this holder as the dialog's dismiss and show listener. show() displays the
 * dialog through the host activity's FragmentManager, and onShow passes the event on to
 * dialogShowListener when one is set.
 */
package app.datepicker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import app.callback2.DismissListener;
import app.callback2.FrameListener;
import app.client.ClientProxy;
import app.core.Translator;
import app.datetimepicker.DatePickerView;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.timepicker.TimePickerSettings;
import app.time.CalendarFields;
import app.ui2.StyleDrawables;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DateConfigHolder implements DateSuggestHost, DismissListener, DialogInterface.OnShowListener {

	public DatePickerView dateDialog;
	public DialogInterface.OnDismissListener dialogDismissListener;
	public DialogInterface.OnShowListener dialogShowListener;

	public DateConfigHolder(FrameListener dateField, String title, boolean showTime, long value, int mode, ThemeProvider theme) {
		Translator helper = ClientProxy.getInstance().helper;
		// Labels come from the shared Translator by key.
		String okText = helper.getText("command-ok");
		ValueProvider values = theme.getPaintProvider();
		StateListDrawable background = StyleDrawables.createBitmapStates((Bitmap) values.getStateBitmap(false), (Bitmap) values
						.getStateBitmap(true));
		int color = theme.getOrigin().color;
		// Both picker colors come from masking the theme's origin color with fixed constants; the
		// border uses the origin color unmasked.
		int unselectedColor = color & 1342177279;
		int selectedColor = color & 805306367;

		TimePickerSettings dateSettings = new TimePickerSettings();
		dateSettings.picker = dateField;
		dateSettings.background = background;
		dateSettings.callback = theme;
		dateSettings.okLabel = okText;
		dateSettings.title = title;
		// The caller's showTime flag goes to visible; BaseDateField passes false in every case.
		dateSettings.visible = showTime;
		// The same millis serve as both the initial field values and createdTime.
		CalendarFields calendarFields = new CalendarFields(value);
		dateSettings.currentTime = calendarFields;
		dateSettings.createdTime = value;
		dateSettings.mode = mode;
		dateSettings.subtitle = helper.getText("calendar-calendarweek");
		dateSettings.unselectedColor = unselectedColor;
		dateSettings.selectedColor = selectedColor;
		dateSettings.borderColor = color;
		DatePickerView datePickerView = new DatePickerView();
		datePickerView.params = dateSettings;
		dateDialog = datePickerView;
		// Registered before show, so the show and dismiss events reach this holder.
		dateDialog.dismissListener = this;
		dateDialog.showListener = this;

	}

	@Override
	public void show() {
		Activity activity = ClientProxy.getInstance().host;
		FragmentManager fragmentManager = activity.getFragmentManager();
		// The host activity from ClientProxy must be set, and the dialog is added with an empty
		// tag.
		dateDialog.show(fragmentManager, "");
	}

	@Override
	public void onShow(DialogInterface dialog) {
		if (dialogShowListener != null) {
			dialogShowListener.onShow(dialog);
		}

	}

}
