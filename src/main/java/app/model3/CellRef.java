/*
 * Names a table cell by row and column, passing both unchanged to Coordinate.
 */
package app.model3;

import app.table3.Coordinate;

/**
 * The row and column of a cell of a table model.
 */
public class CellRef extends Coordinate {
    public CellRef(int row, int column) {
        super(row, column);
    }
}
