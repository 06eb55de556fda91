/*
 * Keeps one appointment's times, text and display style as fixed values, with defaults for a
 * missing end, style or spacing. Two calendars, filled once from start and end, supply hours and
 * minutes. overlaps is the test that AppointmentList uses to place appointments into columns.
 * columnSpan is the only field that changes after construction.
 */
package calendar;

import app.style.EdgeInsets;
import app.style.Point2;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One appointment of a calendar: its time span (or the whole day), its text, colour and style.
 * The column span is set by the AppointmentList that lays out the appointment's day.
 */
public class Appointment {
    public final int id;
    public final Date start;
    public final Date end;
    public final boolean allDay;
    public final String summary;
    public final int color;
    public final boolean enabled;
    public final Point2 textStyle;
    public final byte gravity;
    public final EdgeInsets margin;
    public final EdgeInsets padding;
    /**
     * Calendar.getInstance uses the default time zone, so the hours and minutes read below are
     * local times.
     */
    public final Calendar startCalendar = Calendar.getInstance();
    public final Calendar endCalendar = Calendar.getInstance();
    /** Number of overlap columns of its day that the appointment covers, at least 1. */
    public int columnSpan = 1;

    public Appointment(int id, Date start, Date end, boolean allDay, String summary, int color, boolean enabled,
            Point2 textStyle, byte gravity, EdgeInsets margin, EdgeInsets padding) {
        this.id = id;
        this.start = start;
        // An appointment without an end is a point in time.
        this.end = end == null ? start : end;
        this.allDay = allDay;
        this.summary = summary;
        this.color = color;
        this.enabled = enabled;
        // Without a style of its own an appointment uses the default text style and no spacing.
        this.textStyle = textStyle == null ? Point2.DEFAULT : textStyle;
        this.gravity = gravity;
        this.margin = margin == null ? EdgeInsets.ZERO : margin;
        this.padding = padding == null ? EdgeInsets.ZERO : padding;
        // Run after end is defaulted, so an appointment with no end gets its start time in both
        // calendars. setTime copies the milliseconds, so a later change to a Date object leaves
        // the calendars as they are.
        startCalendar.setTime(this.start);
        endCalendar.setTime(this.end);
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the summary, just as getSummary does.
     */
    public String getTitle() {
        return summary;
    }

    public String getSummary() {
        return summary;
    }

    public int getColor() {
        return color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAllDay() {
        return allDay;
    }

    /**
     * Returns the same flag as isAllDay.
     */
    public boolean isWholeDay() {
        return allDay;
    }

    public int getStartHour() {
        return startCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getStartMinute() {
        return startCalendar.get(Calendar.MINUTE);
    }

    public int getEndHour() {
        return endCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getEndMinute() {
        return endCalendar.get(Calendar.MINUTE);
    }

    /** Length in hours. */
    public float getDuration() {
        // 9:00 to 10:30 gives 5400000 / 3600000 = 1.5. An appointment with no end gives 0, and an
        // end before the start gives a negative length.
        return (end.getTime() - start.getTime()) / 3600000f;
    }

    public String getStartTime() {
        // Formats with the default locale's short time style, built anew on each call.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(start);
    }

    public String getEndTime() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(end);
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public Point2 getTextStyle() {
        return textStyle;
    }

    public byte getGravity() {
        return gravity;
    }

    public EdgeInsets getMargin() {
        return margin;
    }

    public EdgeInsets getPadding() {
        return padding;
    }

    /** Whether the two time spans share more than a point. */
    public boolean overlaps(Appointment other) {
        // Both comparisons are strict. 9:00–10:00 and 10:00–11:00 do not overlap. A point at 9:30
        // overlaps 9:00–10:00, but a point at 9:00 does not.
        return start.before(other.end) && other.start.before(end);
    }
}
