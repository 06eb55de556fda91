package app.table3;

import androidx.annotation.NonNull;

/**
 * Mutable row/column pair compared by value.
 */
public class Coordinate {
    public int row;
    public int column;

    public Coordinate(int row, int column) {
        this.row = row;
        this.column = column;
    }

    /**
     * equals and hashCode both use row and column, so equal coordinates hash alike in
     * hash-based collections.
     */
    @Override
    public int hashCode() {
        return 31 * row + column;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Coordinate) {
            Coordinate coord = (Coordinate) obj;
            return coord.row == row && coord.column == column;
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "[" + row + ", " + column + "]";
    }
}
