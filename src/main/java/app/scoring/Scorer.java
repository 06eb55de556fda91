/*
 * Scores date parts against the start-time rules of a TimePickerSettings. Each scoreN passes N
 * values to DateMatcher and, on a match, returns one field of those rules: month, dayOfMonth,
 * hourOfDay, or minute plus 1. With no match, or when the rules are empty, scoreOne and scoreTwo
 * return 1 and the others return 0. getMaxScore gives the rules' year, or 1900 when they are
 * empty.
 */
package app.scoring;

import app.time.CalendarFields;
import app.timepicker.TimePickerSettings;
import config.DateMatcher;

public class Scorer {
    public TimePickerSettings question;
    public CalendarFields primaryRules;
    public CalendarFields secondaryRules;
    public boolean skipPrimary;
    public boolean skipSecondary;

    public Scorer(TimePickerSettings question) {
        this.question = question;
        primaryRules = question.startTime;
        secondaryRules = question.endTime;
        // Emptiness is read once here, so later changes to isEmpty are not seen.
        skipPrimary = primaryRules.isEmpty;
        skipSecondary = secondaryRules.isEmpty;
    }

    public int scoreTwo(int a, int b) {
        if (!skipPrimary && DateMatcher.matches(primaryRules, a, b)) {
            return primaryRules.dayOfMonth;
        }
        return 1;
    }

    public int scoreThree(int a, int b, int c) {
        if (!skipPrimary && DateMatcher.matches(primaryRules, a, b, c)) {
            return primaryRules.hourOfDay;
        }
        return 0;
    }

    public int scoreFour(int a, int b, int c, int d) {
        if (!skipPrimary && DateMatcher.matches(primaryRules, a, b, c, d)) {
            return 1 + primaryRules.minute;
        }
        return 0;
    }

    public int scoreOne(int a) {
        if (!skipPrimary && DateMatcher.matches(primaryRules, a)) {
            return primaryRules.month;
        }
        return 1;
    }

    public int getMaxScore() {
        if (skipPrimary) {
            return 1900;
        }
        return primaryRules.year;
    }
}
