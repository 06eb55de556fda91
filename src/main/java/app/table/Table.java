/*
 * Declares what a table model exposes for reading: names and per-index texts, counts, state flags,
 * type points, and per-index object lookups, along with the first and last block from
 * BlockNavigable. Nothing here writes.
 */
package app.table;

import app.list.PathKey;
import app.list.PreparedSynevelFlags;
import app.list.ValueStore;
import events.Model;
import app.resolver.Scorer;
import app.style.Point2;

public interface Table extends  Model, BlockNavigable
{
	String getDescription();
	String getAlias(int idx) ;
	String getName();
	String getHint(int idx) ;
	String getUnit(int idx) ;
	String getCaption(int idx) ;
	int getDepth();
	int getColumnCount();
	boolean isOpen();
	boolean isNullable();
	boolean isSorted();
	int getWidth(int idx) ;
	int getSize();
	Point2 getIndexType() ;
	Point2 getColumnType() ;
	Point2 getKeyType() ;
	Point2 getElementType() ;
	Point2 getTargetType() ;
	Point2 getSourceType();
	Point2 getValueType() ;
	Point2 getBaseType() ;
	/**
	 * Takes a column number, while the other per-index reads take idx.
	 */
	PathKey getColumn(int colno) ;
	Object getDefault() ;

	ValueStore getRecord(int idx) ;
	Object getItem(int idx) ;
	Object getMeta() ;
	Object getRaw();
	Object getAt(int idx);
	Object getSlot(int idx) ;
	Object getObject(int idx) ;
	Object getCell( int idx );
	/**
	 * Unlike the other per-index lookups, this one also takes a nullable flag with the index.
	 */
	Object getValueOrDefault(int idx ,boolean nullable);
	Object getPart(int idx) ;
	int getRowCount();
	int getIndexCount() ;
	int getEntryCount();
	String getTextAt(int idx);
	/**
	 * Has the same shape as Span.readSpan: an index, a top count and a Scorer in, an int array
	 * out.
	 */
	int[] readRange(int idx, int topCount, Scorer scorer);
	PreparedSynevelFlags getIndexEntry(int idx) ;
	boolean hasHeader();
	boolean isCompressed();
	boolean isFull() ;
	String getCellText(int idx);
	boolean isActive();
	String getPrefix(int idx) ;
	String getSuffix(int idx) ;
	String getLabelAt(int idx);
	String getKeyName(int idx);
	Object getEntryAt(int idx);
	String getTag(int idx) ;
	String getNameAt(int idx);
	Point2 getRecordType();

}
