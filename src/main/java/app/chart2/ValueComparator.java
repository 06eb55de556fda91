/*
 * Orders ValuePoint objects by index and then by x, so (1, 5.0) sorts before (2, 0.0).
 */
package app.chart2;

import java.util.Comparator;

public class ValueComparator implements Comparator {

	@Override
	public int compare(Object a, Object b) {
		ValuePoint v1 = (ValuePoint)a;
		ValuePoint v2 = (ValuePoint)b;
		int diff = ((Integer)v1.index).compareTo(v2.index);
		if (diff == 0) {
			diff = ((Float)v1.x).compareTo(v2.x);
		}

		return diff;
	}

}
