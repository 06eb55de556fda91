/*
 * Two tests fill an AppointmentList with appointments built by local helpers and check what it
 * returns for one day. They look at the ordered day array, the overlap columns and each
 * appointment's column span. The helpers fix every field except id, times and the all-day flag.
 * at() clears the calendar first, so seconds and milliseconds are zero and times compare exactly.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The day lists and overlap columns that the month, week and day views draw from.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentListTest {

    static Date at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Times are in the default time zone, which both the helpers and the list's day lookup
        // share.
        c.set(2024, Calendar.MAY, day, hour, minute);
        return c.getTime();
    }

    static Appointment appointment(int id, Date start, Date end, boolean allDay) {
        return new Appointment(id, start, end, allDay, "A" + id, 0xFF336699, true, null, (byte) 0, null, null);
    }

    @Test
    public void aDayListsItsAllDayAppointmentsFirstThenTheOthersByStart() {
        AppointmentList list = new AppointmentList();
        Appointment late = appointment(1, at(6, 15, 0), at(6, 16, 0), false);
        Appointment early = appointment(2, at(6, 8, 0), at(6, 9, 0), false);
        // An all-day appointment has start equal to end at midnight, yet it must come first in the
        // day.
        Appointment allDay = appointment(3, at(6, 0, 0), at(6, 0, 0), true);
        list.add(late);
        list.add(early);
        list.add(allDay);
        // This one is on the 7th and must not appear among the 6th's three appointments.
        list.add(appointment(4, at(7, 8, 0), at(7, 9, 0), false));

        Appointment[] day = list.getAppointments(2024, Calendar.MAY, 6);
        assertEquals(3, day.length);
        assertSame(allDay, day[0]);
        assertSame(early, day[1]);
        assertSame(late, day[2]);
        // A day without appointments gives an empty array, not null.
        assertEquals(0, list.getAppointments(2024, Calendar.MAY, 8).length);
        // byYear is keyed by the year number.
        assertTrue(list.byYear.containsKey(2024));
    }

    @Test
    public void overlappingAppointmentsGoSideBySideAndFreeOnesSpanTheWidth() {
        AppointmentList list = new AppointmentList();
        Appointment a = appointment(1, at(6, 9, 0), at(6, 11, 0), false);
        Appointment b = appointment(2, at(6, 10, 0), at(6, 12, 0), false);
        Appointment c = appointment(3, at(6, 11, 0), at(6, 12, 30), false);
        Appointment d = appointment(4, at(6, 14, 0), at(6, 15, 0), false);
        list.add(a);
        list.add(b);
        list.add(c);
        list.add(d);
        // The all-day appointment takes no column: the two columns hold only the four timed ones,
        // 3 + 1.
        list.add(appointment(5, at(6, 0, 0), at(6, 0, 0), true));

        Appointment[][] columns = list.getOverlapColumns(2024, Calendar.MAY, 6);

        assertEquals(2, columns.length);
        // c starts when a ends, so it shares a's column; b overlaps both
        assertEquals(3, columns[0].length);
        assertSame(a, columns[0][0]);
        assertSame(c, columns[0][1]);
        assertSame(d, columns[0][2]);
        assertSame(b, columns[1][0]);
        assertEquals(1, a.getColumnSpan());
        assertEquals(1, c.getColumnSpan());
        // d, from 14:00 to 15:00, overlaps nothing, so it spans both columns; a, b and c sit in
        // one column each.
        assertEquals(2, d.getColumnSpan());
        assertEquals(1, b.getColumnSpan());
        // Duration is in hours: 09:00 to 11:00 gives 2.
        assertEquals(2f, a.getDuration(), 0.001f);
    }
}
