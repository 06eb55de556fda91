/*
 * Parses and writes the date, time, timestamp and duration strings of the stores. Every parse goes
 * through parse, which tries a list of patterns in UTC and accepts the first one that consumes the
 * whole trimmed text. The is- methods reuse it in strict mode and turn a failure into false. The
 * String forms of formatDate, formatTime and formatTimestamp parse a value and write it back in
 * one fixed UTC form, while the Date forms write in a given zone.
 */
package app.imagecodec;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates, times and durations as the server and the stores keep them, in ISO 8601 form:
 * "2024-01-09", "13:45:00", "2024-01-09T13:45:00" and durations as "H:mm:ss". A parsed value is
 * the instant at which a UTC clock shows it; formatting writes the same forms back.
 */
public final class DateParser {

    public static final TimeZone utc = TimeZone.getTimeZone("UTC");

    private static final String DATE = "yyyy-MM-dd";
    private static final String TIME = "HH:mm:ss";
    private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateParser() {
    }

    /**
     * A new SimpleDateFormat is made on each call, because that class keeps parse state and cannot
     * be shared across threads. strict turns leniency off, so "2024-02-30" fails instead of
     * rolling over to March 1.
     */
    private static SimpleDateFormat format(String pattern, TimeZone zone, boolean strict) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        format.setLenient(!strict);
        return format;
    }

    private static Date parse(String value, String[] patterns, boolean strict) {
        if (value != null) {
            // A space may stand for the T, so "2024-01-09 13:45" reads as "2024-01-09T13:45".
            String text = value.trim().replace(' ', 'T');
            for (String pattern : patterns) {
                try {
                    SimpleDateFormat format = format(pattern, utc, strict);
                    java.text.ParsePosition position = new java.text.ParsePosition(0);
                    Date date = format.parse(text, position);
                    // The whole text must be consumed: against yyyy-MM-dd'T'HH:mm:ss,
                    // "2024-01-09T13:45:00Z" stops before the Z, and the next pattern is tried.
                    if (date != null && position.getIndex() == text.length()) {
                        return date;
                    }
                } catch (RuntimeException e) {
                    // the next pattern may fit
                }
            }
        }
        // Null input and input that no pattern fits both end here.
        throw new IllegalArgumentException("Not a date or time: " + value);
    }

    private static boolean parses(String value, String[] patterns) {
        try {
            parse(value, patterns, true);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static final String[] DATES = {DATE};
    private static final String[] TIMES = {TIME, "HH:mm"};
    /**
     * Date-times with seconds, without seconds, with milliseconds and with a literal Z; the Z is
     * read as UTC because every pattern is parsed in UTC.
     */
    private static final String[] DATE_TIMES = {DATE_TIME, "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss'Z'", TIMESTAMP};

    public static Date parseDate(String value, boolean strict) {
        return parse(value, DATES, strict);
    }

    public static Date parseTime(String value, boolean strict) {
        return parse(value, TIMES, strict);
    }

    public static Date parseDateTime(String value, boolean strict) {
        return parse(value, DATE_TIMES, strict);
    }

    /** "H:mm" or "H:mm:ss", any number of hours; the duration as a date after the epoch. */
    public static Date parseDuration(String value, boolean strict) {
        if (isDuration(value)) {
            String[] parts = value.trim().split(":");
            // For example, "1:30:15" is 3600 + 1800 + 15 = 5415 seconds, a Date of 5,415,000 ms.
            long seconds = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60
                    + (parts.length > 2 ? Long.parseLong(parts[2]) : 0);
            return new Date(seconds * 1000);
        }
        throw new IllegalArgumentException("Not a duration: " + value);
    }

    public static boolean isDate(String value) {
        return parses(value, DATES);
    }

    public static boolean isTime(String value) {
        return parses(value, TIMES);
    }

    public static boolean isTimestamp(String value) {
        return parses(value, DATE_TIMES);
    }

    public static boolean isDuration(String value) {
        // Minutes and seconds need two digits below 60, and hours have no limit, so "125:30"
        // passes and "1:5" does not.
        return value != null && value.trim().matches("\\d+:[0-5]\\d(:[0-5]\\d)?");
    }

    /** The value in the given zone, or in UTC when inUtc is set. */
    public static String formatDate(Date date, TimeZone zone, boolean inUtc) {
        return format(DATE, inUtc ? utc : zone, false).format(date);
    }

    public static String formatTime(Date date, TimeZone zone, boolean inUtc) {
        return format(TIME, inUtc ? utc : zone, false).format(date);
    }

    public static String formatDateTime(Date date, TimeZone zone, boolean inUtc) {
        return format(DATE_TIME, inUtc ? utc : zone, false).format(date);
    }

    public static String formatDuration(Date duration, TimeZone zone, boolean inUtc) {
        long seconds = duration.getTime() / 1000;
        // Hours are not wrapped at 24: 5,415,000 ms gives "1:30:15", and 90,000,000 ms gives
        // "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The stored value in its one written form, so that such values sort as text in time order. */
    public static String formatDate(String value, boolean strict) {
        // Numeric fields accept fewer digits when parsing, so "2024-1-9" comes back as
        // "2024-01-09".
        return formatDate(parseDate(value, strict), utc, true);
    }

    public static String formatTime(String value, boolean strict) {
        return formatTime(parseTime(value, strict), utc, true);
    }

    public static String formatTimestamp(String value, boolean strict) {
        // Example: "2024-01-09 13:45" becomes "2024-01-09T13:45:00.000Z".
        return format(TIMESTAMP, utc, false).format(parseDateTime(value, strict));
    }

    /**
     * With toUtc set, the instant at which a UTC clock shows what a clock in the zone shows at
     * date; otherwise the date itself.
     */
    public static Date convertTimeZone(Date date, TimeZone zone, boolean toUtc) {
        // getOffset includes daylight saving at that instant; in a zone one hour ahead, 12:00 UTC
        // becomes 13:00 UTC.
        return toUtc ? new Date(date.getTime() + zone.getOffset(date.getTime())) : date;
    }

    /** The calendar fields of the date in the zone, indexed by the Calendar field numbers. */
    public static int[] toFields(Date date, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone, Locale.US);
        calendar.setTime(date);
        int[] fields = new int[Calendar.FIELD_COUNT];
        for (int i = 0; i < fields.length; i++) {
            // Calendar.get computes each field from the time in the zone, so each entry matches
            // its field constant.
            fields[i] = calendar.get(i);
        }
        return fields;
    }

    /** The milliseconds into the day of the fields, as TimeZone.getOffset takes them after the day of week. */
    public static int dayOfWeek(int[] fields) {
        // Example: 13:45:30.250 gives ((13 × 60 + 45) × 60 + 30) × 1000 + 250 = 49,530,250.
        return ((fields[Calendar.HOUR_OF_DAY] * 60 + fields[Calendar.MINUTE]) * 60 + fields[Calendar.SECOND]) * 1000
                + fields[Calendar.MILLISECOND];
    }
}
