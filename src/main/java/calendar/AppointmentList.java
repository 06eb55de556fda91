/*
 * Files each appointment under the year, month and day of its start, re-sorting that day's list by
 * ORDER on every add. Readers fetch one day's list or array. getOverlapColumns packs that day's
 * timed appointments into side-by-side columns and writes each one's columnSpan into the
 * appointment itself.
 */
package calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The appointments of a calendar filed by the day they start on: byYear maps the year to a map of
 * months (0-based, as Calendar.MONTH) to a map of days of the month to that day's list. Each
 * list holds the all-day appointments first, then the others by start time.
 */
public class AppointmentList {
    /**
     * Keys are autoboxed Integers, and the lookups in getAppointmentList box their int arguments
     * the same way, so they find these entries.
     */
    public final HashMap byYear = new HashMap();

    public static final Comparator ORDER = new Comparator() {
        @Override
        public int compare(Object a, Object b) {
            Appointment x = (Appointment) a;
            Appointment y = (Appointment) b;
            if (x.allDay != y.allDay) {
                return x.allDay ? -1 : 1;
            }
            // Two all-day or two timed appointments are ordered by start time alone.
            return x.start.compareTo(y.start);
        }
    };

    public void add(Appointment appointment) {
        // The appointment is filed only under its start day, so one that runs past midnight does
        // not appear in later days' lists.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(appointment.start);
        HashMap months = (HashMap) byYear.get(calendar.get(Calendar.YEAR));
        if (months == null) {
            months = new HashMap();
            byYear.put(calendar.get(Calendar.YEAR), months);
        }
        HashMap days = (HashMap) months.get(calendar.get(Calendar.MONTH));
        if (days == null) {
            days = new HashMap();
            months.put(calendar.get(Calendar.MONTH), days);
        }
        List list = (List) days.get(calendar.get(Calendar.DAY_OF_MONTH));
        if (list == null) {
            list = new ArrayList();
            days.put(calendar.get(Calendar.DAY_OF_MONTH), list);
        }
        list.add(appointment);
        // Sorting after each add keeps the start order that getOverlapColumns relies on.
        // Collections.sort is stable, so equal keys keep the order they were added in.
        Collections.sort(list, ORDER);
    }

    /** The day's list (empty when the day has none). */
    public List getAppointmentList(int year, int month, int day) {
        HashMap months = (HashMap) byYear.get(year);
        HashMap days = months == null ? null : (HashMap) months.get(month);
        List list = days == null ? null : (List) days.get(day);
        // For a known day the stored list itself is returned, so changes to it change the stored
        // day. The empty list is new on each call and is not stored.
        return list == null ? new ArrayList() : list;
    }

    public Appointment[] getAppointments(int year, int month, int day) {
        return (Appointment[]) getAppointmentList(year, month, day).toArray(new Appointment[0]);
    }

    /**
     * The timed appointments of the day in columns: each goes to the first column whose
     * appointments it does not overlap, and then spans to the right over the columns it overlaps
     * nothing in.
     */
    public Appointment[][] getOverlapColumns(int year, int month, int day) {
        List list = getAppointmentList(year, month, day);
        List columns = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            Appointment appointment = (Appointment) list.get(i);
            if (appointment.allDay) {
                continue;
            }
            // First fit in start order. For example, with A 9–10, B 9–10 and C 10–11, A goes to
            // column 0, B to a new column 1 because it overlaps A, and C back to column 0 because
            // touching at 10:00 is no overlap.
            int c = 0;
            while (c < columns.size() && overlapsAny((List) columns.get(c), appointment)) {
                c++;
            }
            if (c == columns.size()) {
                columns.add(new ArrayList());
            }
            ((List) columns.get(c)).add(appointment);
        }
        Appointment[][] result = new Appointment[columns.size()][];
        for (int c = 0; c < result.length; c++) {
            result[c] = (Appointment[]) ((List) columns.get(c)).toArray(new Appointment[0]);
        }
        // Each call rewrites columnSpan on the day's timed appointments; all-day ones keep
        // whatever they had.
        for (int c = 0; c < result.length; c++) {
            for (Appointment appointment : result[c]) {
                // In the example, C spans 2 because column 1 holds only B, which ends at 10:00,
                // while A and B span 1. Spanning stops at the first column with an overlap, even
                // if a later column is free.
                int span = 1;
                while (c + span < result.length && !overlapsAny(java.util.Arrays.asList(result[c + span]), appointment)) {
                    span++;
                }
                appointment.columnSpan = span;
            }
        }
        return result;
    }

    public static boolean overlapsAny(List column, Appointment appointment) {
        // Linear scan that returns at the first overlap; an empty column gives false.
        for (int i = 0; i < column.size(); i++) {
            if (((Appointment) column.get(i)).overlaps(appointment)) {
                return true;
            }
        }
        return false;
    }
}
