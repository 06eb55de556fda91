/*
 * Pairs a label with an integer order so that labels can be sorted by that order.
 */
package app.model.key;

import app.model4.Sortable;

public class OrderedEntry implements Sortable {

    public final int index;

    public final String label;

    public OrderedEntry(int index, String label) {
        super();

        this.index = index;
        this.label = label;
    }

    @Override
    public int compareTo(Object obj) {
        OrderedEntry other = (OrderedEntry) obj;
        // Sorts ascending by index, so indexes 3 and 7 give -4.
        return index - other.index;
    }
}
