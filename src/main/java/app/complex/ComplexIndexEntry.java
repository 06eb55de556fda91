/*
 * Pairs an index with a cell's ComplexInfo so that entries can be sorted by grid position.
 */
package app.complex;

import app.model4.Sortable;

public class ComplexIndexEntry implements Sortable {
	
	public ComplexInfo info;
	public int index;

	public ComplexIndexEntry(int index, ComplexInfo info) {
		this.index = index;
		this.info = info;
	}
	
	
	@Override
	public int compareTo(Object o) {

		ComplexIndexEntry big = (ComplexIndexEntry)o;

		if (this.info == null || big.info == null) {
			throw new IllegalStateException("ComplexIndexComplexInfoComposite should always have initialized ComplexInfo objects when beeing compared");
		}
			
		byte x1;
		byte x2;
		// This entry's layout decides for both: horizontal compares gridPosX first and gridPosY on
		// a tie, vertical does the reverse. A smaller position returns 1, which ranks larger
		// positions first.
		if (this.info.isHorizontalLayout){
			x1 = this.info.gridPosX;
			x2 = big.info.gridPosX;
			if (x1 == x2) {
				x1 = this.info.gridPosY;
				x2 = big.info.gridPosY;
			}
		} else {
			x1 = this.info.gridPosY;
			x2 = big.info.gridPosY;
			if (x1 == x2) {
				x1 = this.info.gridPosX;
				x2 = big.info.gridPosX;
			}
		}
		
		
		if (x1 < x2) {
			return 1;
		} else if (x1 == x2) {
			return 0;
		} else {
			return -1;
		}
	}
}
