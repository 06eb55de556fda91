package app.list;

/**
 * Index paired with an optional timestamp.
 *
 */
public class TimedId {
    /**
     * An index with a timestamp that may be null.
     */
    public final int index;
    public final Long timestamp;

    public TimedId(final int index, final Long timestamp) {
        this.index = index;
        this.timestamp = timestamp;
    }
}
