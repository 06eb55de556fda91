/*
 * Declares a Span that is also a Model, adding three texts, two type points and a payload.
 */
package app.table;

import events.Model;
import app.style.Point2;

public interface Item extends Span, Model
{
	String getDescriptor();
	String getSummary();
	String getFooter();
	Point2 getLimitType();
	Point2 getOriginType();	
	Object getPayload() ;	
}
