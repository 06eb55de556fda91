/*
 * Hands out the digits of a number one at a time from the right, trimming the last character off
 * the stored decimal text on each call.
 */
package app.script;

/**
 * Reads the decimal digits of a number from the last one on.
 */
public class DigitReader {

    /** The digits not read yet, the most significant first. */
    public Object remaining;

    public DigitReader(long value) {
        // The sign is dropped: -305 yields 5, 0, 3, then null.
        this.remaining = Long.toString(Math.abs(value));
    }

    /** The next digit to the left, or null once all are read. */
    public String nextDigit() {
        String digits = (String) this.remaining;
        if (digits.length() == 0) {
            return null;
        }
        this.remaining = digits.substring(0, digits.length() - 1);
        return digits.substring(digits.length() - 1);
    }
}
