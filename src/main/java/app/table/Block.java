package app.table;

import accessor.ByteKeyReader;
import accessor.IntByteReader;
import events.Model;
import app.render2.TypedValue2;
import app.style.EdgeInsets;
import app.style.Point2;

/**
 * A block of segments that may be linked to other blocks.
 */
public interface Block extends IntByteReader, ByteKeyReader, Model, BlockNavigable
{	
	TypedValue2 getSegment(int idx);	
	boolean isLinked();
	Point2 getHeadBlock();
	int getCount();	

	// The rows as app.screen.OptionScreen reads them: 9 marks a category header.
	default byte getItemType(int idx) { return getKeyByte(idx); }
	default String getItemLabel(int idx) { return getValueString(idx); }
	default EdgeInsets getMargins(int idx) { return getInsets(idx); }
	default EdgeInsets getPadding(int idx) { return getSecondInsets(idx); }

	/** Called before the rows are first built; the rows come ready from the block itself. */
	default void initialize() { }
}
