/*
 * Declares a container model's reads: its columns, index info, three state flags and a primary
 * block.
 */
package app.table;

import app.list.PathKey;
import app.list.PreparedMenuHierarchy;
import events.Model;
import app.style.Point2;

public interface Container extends Model 
{
	PathKey[] getColumns();
	PreparedMenuHierarchy getIndexInfo();
	boolean isValid();
	boolean isTemporary();
	boolean isEditable();	
	Point2 getPrimaryBlock();	
}
