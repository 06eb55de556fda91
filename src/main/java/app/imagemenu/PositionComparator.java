/*
 * Orders menu items row by row: smaller yPos first, with ties broken by smaller xPos, so equal
 * positions compare as 0.
 */
package app.imagemenu;

import java.util.Comparator;

/**
 * Orders items by yPos, then by xPos.
 */
public class PositionComparator implements Comparator{

	public int compare(Object arg0, Object arg1) {
		
		ImageMenuItem first = (ImageMenuItem) arg0;
		ImageMenuItem second = (ImageMenuItem) arg1;
		int retVal = 0;
		if (first.yPos < second.yPos) {
			retVal = -1;
		}
		else if (first.yPos > second.yPos) {
			retVal = 1;
		}
		else if (first.xPos < second.xPos) {
			retVal = -1;
		}
		else if(first.xPos > second.xPos){
			retVal = 1;
		}
		return retVal;
		
		
		
	}

}
