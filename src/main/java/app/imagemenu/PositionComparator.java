package app.imagemenu;

import java.util.Comparator;

/**
 * Not a consistent ordering: pairs with equal yPos, or where first is lower than second, always
 * compare as 0, so sort results depend on input order.
 */
public class PositionComparator implements Comparator{

	public int compare(Object arg0, Object arg1) {
		
		ImageMenuItem first = (ImageMenuItem) arg0;
		ImageMenuItem second = (ImageMenuItem) arg1;
		int retVal = 0;
		if (first.yPos < second.yPos) {
			if (first.xPos < second.xPos) {
				retVal = -1;
			}
			else if(first.xPos > second.xPos){
				retVal = 1;
			}
		}
		return retVal;
		
		
		
	}

}
