/*
 * Checks DateParser's fixed text forms: each parse gives a Date, and the matching format writes it
 * back. A true flag works in UTC; with false the result is written in the zone given. The is*
 * methods accept only well-formed values, and timestamps are normalised to one sortable form.
 */
package app.imagecodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored forms of dates, times and durations that answers, sort keys and pickers use. */
@RunWith(RobolectricTestRunner.class)
public class DateParserTest {

    @Test
    public void storedFormsRoundTripInUtc() {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        Date date = DateParser.parseDate("2024-01-09", true);
        // Midnight UTC of that day: 19731 days of 86,400,000 ms each is 1704758400000.
        assertEquals(1704758400000L, date.getTime());
        assertEquals("2024-01-09", DateParser.formatDate(date, berlin, true));
        assertEquals("13:45:00", DateParser.formatTime(DateParser.parseTime("13:45", true), berlin, true));
        assertEquals("2024-01-09T13:45:00",
                DateParser.formatDateTime(DateParser.parseDateTime("2024-01-09 13:45:00", true), berlin, true));
        // With the flag false the time is written in the given zone, and 13:45 UTC is 14:45 in
        // Berlin in winter.
        assertEquals("14:45:00", DateParser.formatTime(DateParser.parseTime("13:45", true), berlin, false));
    }

    @Test
    public void recognisesOnlyItsOwnForms() {
        assertTrue(DateParser.isDate("2024-02-29"));
        // 2023 is not a leap year, so February has no 29th. Dotted day-first text is refused as
        // well.
        assertFalse(DateParser.isDate("2023-02-29"));
        assertFalse(DateParser.isDate("09.01.2024"));
        assertTrue(DateParser.isTime("23:59:59"));
        assertFalse(DateParser.isTime("24:61"));
        assertTrue(DateParser.isTimestamp("2024-01-09T13:45"));
        try {
            // Free text makes parseDateTime throw IllegalArgumentException rather than return
            // null.
            DateParser.parseDateTime("tomorrow", true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void timestampsAndDurationsWriteSortableText() {
        String early = DateParser.formatTimestamp("2024-01-09T09:05", true);
        String late = DateParser.formatTimestamp("2024-01-09 13:45:00.250", true);
        // A space separator, or minutes without seconds, both become the same T…Z form with
        // milliseconds, so comparing the strings orders the times.
        assertEquals("2024-01-09T13:45:00.250Z", late);
        assertTrue(early.compareTo(late) < 0);
        // Durations may exceed 24 hours, so 26 hours round-trips.
        assertEquals("26:03:04", DateParser.formatDuration(DateParser.parseDuration("26:03:04", true), null, true));
        // 75 minutes is out of range.
        assertFalse(DateParser.isDuration("1:75"));
    }
}
