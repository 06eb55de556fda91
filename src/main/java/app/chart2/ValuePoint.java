/*
 * An immutable carrier: every field is set once in the constructor and only read afterwards.
 */
package app.chart2;

/**
 * One bar value of a series before it becomes a bar entry: its x and y, the index of its series
 * (its data set), the series colour and label, and the tooltip text of the value.
 */
public class ValuePoint {

    public final float x;
    public final float y;
    public final int index;
    public final int color;
    public final String label;
    public final String stackLabel;

    /**
     * No argument is checked; a null label or tooltip text is stored as given.
     */
    public ValuePoint(float x, float y, int index, int color, String label, String stackLabel) {
        this.x = x;
        this.y = y;
        this.index = index;
        this.color = color;
        this.label = label;
        this.stackLabel = stackLabel;
    }
}
