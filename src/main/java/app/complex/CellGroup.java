/*
 * A sortable row of a complex composite, whose ordering compares only the byte row ids.
 */
package app.complex;

import app.model4.Sortable;
import formdata.MapDataSource;

import java.util.Hashtable;

/**
 * One row of a complex composite: its cells by their position in the row, and, once sorted, the
 * cells in order. Rows sort by their id.
 */
public class CellGroup implements Sortable {

	public final Hashtable cellsByKey;
	public final byte rowId;
	public MapDataSource[] items;

	public CellGroup(Hashtable cellsByKey, byte rowId) {
		this.cellsByKey = cellsByKey;
		this.rowId = rowId;
	}

	@Override
	public int compareTo(Object object) {
		// Subtracting two bytes cannot overflow, so row 3 against row 5 gives -2 and row 3 sorts
		// first.
		return this.rowId - ((CellGroup) object).rowId;
	}
}
