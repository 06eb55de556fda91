/*
 * Compares a rule's calendar fields with a given year and, optionally, month, day and hour. Each
 * overload checks one more field after the shorter overload passes, so a year mismatch stops the
 * check at once.
 */
package config;

import app.time.CalendarFields;

/**
 * Tells whether a date, or its leading fields, equal those of a rule.
 */
public final class DateMatcher {

    private DateMatcher() {
    }

    public static boolean matches(CalendarFields rule, int year) {
        return rule.year == year;
    }

    public static boolean matches(CalendarFields rule, int year, int month) {
        return matches(rule, year) && rule.month == month;
    }

    public static boolean matches(CalendarFields rule, int year, int month, int day) {
        return matches(rule, year, month) && rule.dayOfMonth == day;
    }

    /**
     * The most precise check needs all four fields to equal the rule's, and the year is compared
     * first.
     */
    public static boolean matches(CalendarFields rule, int year, int month, int day, int hour) {
        return matches(rule, year, month, day) && rule.hourOfDay == hour;
    }
}
