/*
 * Abstract base for calendar layouts. The constructor picks three cell styles from the mode,
 * builds a locale-aware, rotated list of short weekday names, and records the columns where Sunday
 * and Saturday land. Subclasses supply the selected date and react to onSelectionChanged, which
 * setRange calls after storing inclusive day bounds. isDateDisabled cuts a date to midnight with
 * truncateToDay and compares it against those bounds, so minDate and maxDate only work as intended
 * when they are set through setRange.
 */
package app.calendar;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.widget.LinearLayout;

import screen.ScreenSearchHelper;
import app.style.Point2;
import app.style.StyleState;
import app.util3.StringUtils2;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class CalendarBase extends LinearLayout {
    /**
     * Calendar day constant of the first weekday, 1 for Sunday through 7 for Saturday; it decides
     * the column order of weekdayNames.
     */
    public int firstDayOfWeek;
    public byte flagByte;
    public boolean flag;
    public final StyleState config;
    public final DisplayMetrics metrics;
    public Locale locale = Locale.getDefault();
    public final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * The three cell styles start at POINT_A and change only when the constructor receives a
     * nonzero mode.
     */
    public Point2 todayStyle = Point2.POINT_A;
    public Point2 selectedStyle = Point2.POINT_A;
    public Point2 outOfMonthStyle = Point2.POINT_A;
    public Point2 style = Point2.POINT_A;
    public DateSelectionView calendarView;
    public MonthDisplayHelper monthHelper;
    public final int mode;
    /**
     * Inclusive lower bound at midnight; null leaves the range open on that side, and maxDate
     * below works the same way as the upper bound.
     */
    public Date minDate;
    public Date maxDate;
    /**
     * Column positions in weekdayNames: index 0 holds Sunday's column, index 1 holds Saturday's.
     */
    public int[] weekendDays = new int[2];
    public String[] weekdayNames;
    public final CalendarHost host;

    public abstract Date getCurrentlySelectedDate();

    public abstract void onSelectionChanged(boolean z);

    public interface CalendarHost {
    }

    public CalendarBase(Context context, StyleState styleState, int mode, DisplayMetrics displayMetrics, CalendarHost calendarHost, Point2 point2, boolean flag, byte flagByte) {
        super(context);
        this.host = calendarHost;
        this.config = styleState;
        this.mode = mode;
        this.metrics = displayMetrics;
        this.style = point2;
        this.flag = flag;
        this.flagByte = flagByte;
        // mode holds an enum ordinal plus one; 0 means no mode
        if (mode != 0) {
            if (mode != 0) {
                int ordinal = mode - 1;
                // Ordinals 0 and 1 share one style set, and ordinal 2 shares another with every
                // ordinal above 5 or below 0. Ordinal 3 differs from ordinal 2 only in its
                // out-of-month style, and ordinals 4 and 5 share a third set. Every branch gives
                // selected and today the same value.
                if (ordinal != 0 && ordinal != 1) {
                    if (ordinal != 2) {
                        if (ordinal != 3) {
                            if (ordinal == 4 || ordinal == 5) {
                                this.selectedStyle = new Point2((byte) 1, (byte) 2);
                                this.todayStyle = new Point2((byte) 1, (byte) 2);
                                this.outOfMonthStyle = new Point2((byte) 0, (byte) 2);
                            } else {
                                this.selectedStyle = new Point2((byte) 1, (byte) 1);
                                this.todayStyle = new Point2((byte) 1, (byte) 1);
                                this.outOfMonthStyle = new Point2((byte) 0, (byte) 1);
                            }
                        } else {
                            this.selectedStyle = new Point2((byte) 1, (byte) 1);
                            this.todayStyle = new Point2((byte) 1, (byte) 1);
                            this.outOfMonthStyle = new Point2((byte) 0, (byte) 0);
                        }
                    } else {
                        this.selectedStyle = new Point2((byte) 1, (byte) 1);
                        this.todayStyle = new Point2((byte) 1, (byte) 1);
                        this.outOfMonthStyle = new Point2((byte) 0, (byte) 1);
                    }
                } else {
                    this.selectedStyle = new Point2((byte) 1, (byte) 0);
                    this.todayStyle = new Point2((byte) 1, (byte) 0);
                    this.outOfMonthStyle = new Point2((byte) 0, (byte) 0);
                }
            } else {
                throw null;
            }
        }
        // Read from the default locale's calendar before the names are built, because the rotation
        // below indexes by this value.
        this.firstDayOfWeek = ScreenSearchHelper.getCalendar(this.locale).getFirstDayOfWeek();
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(this.locale);
        String[] shortWeekdays = dateFormatSymbols.getShortWeekdays();
        dateFormatSymbols.getWeekdays();
        // The rotation needs the Calendar layout of a 1-based array of length 8, with slot 0
        // unused and slots 1 to 7 holding Sunday to Saturday. Otherwise both the names and the
        // first weekday come from English, while the locale field keeps its value.
        if (shortWeekdays == null || shortWeekdays.length != 8) {
            Locale locale = Locale.ENGLISH;
            this.firstDayOfWeek = ScreenSearchHelper.getCalendar(locale).getFirstDayOfWeek();
            DateFormatSymbols dateFormatSymbols2 = new DateFormatSymbols(locale);
            shortWeekdays = dateFormatSymbols2.getShortWeekdays();
            dateFormatSymbols2.getWeekdays();
        }
        // Rotate the weekday names so that the first day of the week comes first.
        this.weekdayNames = new String[7];
        int nameIndex = 0;
        int filled = 0;
        // Copies from firstDayOfWeek up to Saturday. With Monday (2) this runs for nameIndex 0 to
        // 5, placing Monday to Saturday and leaving filled at 6; with Sunday (1) it fills all 7
        // slots.
        while (nameIndex <= this.weekdayNames.length - this.firstDayOfWeek) {
            String[] strArr = this.weekdayNames;
            int firstDay = this.firstDayOfWeek;
            strArr[nameIndex] = shortWeekdays[firstDay + nameIndex];
            nameIndex++;
            filled++;
        }
        if (this.firstDayOfWeek != 1) {
            int dayOfWeek = 1;
            // Wraps around and appends Sunday and any later days that come before firstDayOfWeek;
            // with Monday first, only Sunday goes into slot 6.
            while (filled < 7) {
                this.weekdayNames[filled] = shortWeekdays[dayOfWeek];
                dayOfWeek++;
                filled++;
            }
            int index = 0;
            while (true) {
                String[] strArr2 = this.weekdayNames;
                if (index < strArr2.length) {
                    // Columns are found by matching names, so with Monday first this yields Sunday
                    // at 6 and Saturday at 5; if two names were equal, the later column wins.
                    if (StringUtils2.areEqual(strArr2[index], shortWeekdays[1])) {
                        this.weekendDays[0] = index;
                    }
                    if (StringUtils2.areEqual(this.weekdayNames[index], shortWeekdays[7])) {
                        this.weekendDays[1] = index;
                    }
                    index++;
                } else {
                    return;
                }
            }
        } else {
            // With Sunday first the order is unrotated, so Sunday sits at 0 and Saturday at 6.
            int[] iArr = this.weekendDays;
            iArr[0] = 0;
            iArr[1] = 6;
        }
    }

    /**
     * Returns true when the date's day lies before minDate or after maxDate; both bounds are
     * inclusive and a null bound never disables. A time late on the maxDate day still counts as
     * enabled, because only the day part is compared.
     */
    public boolean isDateDisabled(Date date) {
        Date truncateToDay = truncateToDay(date);
        Date min = this.minDate;
        if ((min == null || !min.after(truncateToDay)) && ((date = this.maxDate) == null || !date.before(truncateToDay))) {
            return false;
        }
        return true;
    }

    /**
     * Returns midnight of the date's day in the time zone of the calendar from
     * ScreenSearchHelper.getCurrentCalendar; fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and
     * MILLISECOND.
     */
    public Date truncateToDay(Date date) {
        Calendar currentCalendar = ScreenSearchHelper.getCurrentCalendar();
        currentCalendar.setTime(date);
        currentCalendar.set(11, 0);
        currentCalendar.set(12, 0);
        currentCalendar.set(13, 0);
        currentCalendar.set(14, 0);
        return currentCalendar.getTime();
    }

    /**
     * Stores both bounds only when both are non-null; a single null keeps the previous range.
     * onSelectionChanged runs either way with the given flag. If the start falls after the end,
     * isDateDisabled returns true for every day.
     */
    public void setRange(Date date, Date endDate, boolean z4) {
        if (!(date == null || endDate == null)) {
            this.minDate = truncateToDay(date);
            this.maxDate = truncateToDay(endDate);
        }
        onSelectionChanged(z4);
    }
}
