/*
 * Immutable labelled span with two long bounds; the constructor takes the label between start and
 * end.
 */
package app.model2;

public class Range {

    public Range(long start, String key, long end) {
        this.start = start;
        this.label = key;
        this.end = end;
    }

    final public long start;
    final public String label;
    final public long end;
}
