/*
 * Pairs an index with a type code and orders by type code from highest to lowest, then by index
 * from lowest to highest; for example type 3 sorts before type 1.
 */
package app.model4;

public class TypedIndex implements Sortable
{
	public final int index;
	public final byte    type;

	public TypedIndex(int index, byte type)
	{
		this.index = index;
		this.type  = type;
	}
	
	@Override
	public int compareTo(Object object)
	{
		TypedIndex item = (TypedIndex)object;
		if (item.type != type)
			return item.type - type;
		
		return index - item.index;
	}
	
	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("Index: ").append(index)
			  .append(", value: ").append(type);
		
		return buffer.toString();
	}
}
