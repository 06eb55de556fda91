/*
 * Declares span bounds, attributes, and an index-based range read guided by a Scorer.
 */
package app.table;

import app.resolver.Scorer;
import app.style.Point2;
import app.sync.SyncIndicatorInfo;

public interface Span 
{
	int[] readSpan(int idx, int topCount, Scorer scorer);
	Point2 getStart();
	Point2 getEnd();	
	SyncIndicatorInfo[] getAttributes() ;
}
