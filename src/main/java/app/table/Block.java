package app.table;

import accessor.ByteKeyReader;
import accessor.IntByteReader;
import events.Model;
import app.render2.TypedValue2;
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
}
