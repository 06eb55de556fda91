/*
 * Orders the cells inside one grid row ascending by their in-row key: getDecimals when horizontal
 * and getLayoutMode otherwise, matching the key ComplexComposite uses as cellId.
 */
package app.complex;

import app.model4.ValueComparer;
import formdata.MapDataSource;

public class ComplexEntryComparator implements ValueComparer {

	public final boolean horizontal;
	
	public ComplexEntryComparator(CellGroup group, boolean horizontal) {
		this.horizontal = horizontal;
	}


	@Override
	public int compare(Object o1, Object o2) {

		MapDataSource c1 = (MapDataSource)o1;
		MapDataSource c2 = (MapDataSource)o2;
		
		if (this.horizontal) {
			return c1.getDecimals() - c2.getDecimals();
		} else {
			return c1.getLayoutMode() - c2.getLayoutMode();
		}	
	}
}
