/*
 * Breaks a millisecond timestamp into week, date and time fields using the calendar supplied by
 * ScreenSearchHelper; a timestamp of 0 only sets isEmpty and leaves every field 0.
 */
package app.time;

import java.util.Calendar;
import screen.ScreenSearchHelper;

public class CalendarFields {

	public int weekOfYear;
	public int year;
	public int month;
    public int dayOfMonth;
    public int hourOfDay;
    public int minute;
    public boolean isEmpty = false;

    public CalendarFields(long l) {

    	if (l == 0) {
    		isEmpty = true;
    		return;
    	}
    	
    	Calendar c = ScreenSearchHelper.getCurrentCalendar();
    	c.clear();
        c.setTimeInMillis(l);
        weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 makes January 1.
        month = c.get(Calendar.MONTH) +1;
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
    }
}
