/*
 * Passes a null value and an empty emptyText up to SliderElement, then stores the number in value
 * as a boxed Long, so getText shows it in decimal.
 */
package ui.settings;

/**
 * A numeric platform option; with bounds it is picked between lower and upper, without them it is
 * typed in. value holds a Long.
 */
public class LongItem extends SliderElement {
    public final boolean bounded;
    public final long lower;
    public final long upper;

    public LongItem(int type, String title, long current, long lower, long upper) {
        super(type, null, title, null, null, null, "");
        this.value = current;
        this.bounded = true;
        // The bounds are put in order, so the pair (10, 1) becomes lower 1 and upper 10; current
        // is stored as given.
        this.lower = Math.min(lower, upper);
        this.upper = Math.max(lower, upper);
    }

    public LongItem(int type, String title, long current) {
        super(type, null, title, null, null, null, "");
        this.value = current;
        this.bounded = false;
        // The unbounded form takes the whole long range as its bounds.
        this.lower = Long.MIN_VALUE;
        this.upper = Long.MAX_VALUE;
    }
}
