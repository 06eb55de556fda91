/*
 * Immutable record of a kind byte, a range, an offsets array and a length. The array reference is
 * stored as given, not copied.
 */
package app.table;

import app.style.Point2;

public class Descriptor
{
	public final byte kind;
	public final Point2 range;
	public final int [] offsets;
	public  final int length;

	public Descriptor (byte kind, Point2 range, int [] offsets, int length)	
	{
		this.kind = kind;
		this.range = range;
		this.offsets = offsets;
		this.length = length;			
	}
}
