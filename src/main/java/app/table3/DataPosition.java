/*
 * Immutable pair of a data row id and an adapter position; TableAdapter attaches one to each bound
 * row as its plain tag.
 */
package app.table3;

public class DataPosition {

    public final int dataIdx;
    public final int position;

    public DataPosition(int dataIdx, int position) {
        this.dataIdx = dataIdx;
        this.position = position;
    }

    @Override
    public String toString() {
        return "DataIdx:" + dataIdx + " Position:" + position;
    }
}
