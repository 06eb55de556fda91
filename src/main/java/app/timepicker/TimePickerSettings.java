/*
 * Mutable set of defaults for a time picker: labels, colors, visibility and the start, end and
 * current times.
 */
package app.timepicker;

import android.graphics.drawable.Drawable;

import app.callback2.FrameListener;
import app.style.ThemeProvider;
import app.time.CalendarFields;

public class TimePickerSettings {

  	public Drawable background;

	public int mode = 1;
	public String okLabel = "OK";

	public String title = "TimePicker";
	/**
	 * ARGB values; the 0x4F alpha of the selected color makes it translucent, while the other two
	 * are opaque.
	 */
	public int selectedColor = 0x4FA0A0A0;
	public int unselectedColor = 0xffa0a0a0;
	public int borderColor = 0xff303030;
	public boolean visible = true;

  	public String subtitle = "";
	public CalendarFields startTime = new CalendarFields(0);
	public CalendarFields endTime = new CalendarFields(0);
	/**
	 * The current and created times are read at construction, so each instance holds the moment it
	 * was made.
	 */
	public CalendarFields currentTime = new CalendarFields(System.currentTimeMillis());

	public long createdTime = System.currentTimeMillis();

  	public FrameListener picker;
  	public ThemeProvider callback = null;
}
