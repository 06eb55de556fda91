/*
 * Immutable holder of a label with its index and position; note the constructor takes index first,
 * then position, then label.
 */
package app.table3;

public class IndexedLabel {
    public final String label;
    public final int position;
    public final int index;

    public IndexedLabel(int index,int position, String label) {

        this.index = index;
        this.position = position;
        this.label = label;
    }
}
