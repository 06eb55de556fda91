package app.layout;

import formdata.MapDataSource;
import config.AnswerTypes;

import java.util.Vector;

public class TokenBuilder
{
    public final Vector items = new Vector();

	// The sum of the weights of all added items

	public int weight = 0;

	public final int kind;

	/** Set by the last call to add(). */

	public boolean finished = false;

	public final boolean optional;

	/**
	 * weight and finished start at zero and false, and change only through add.
	 */
	public TokenBuilder(int kind, boolean optional) {
		this.kind = kind;
		this.optional = optional;
	}

	/**
	 * weight adds up across every call. finished reflects only the most recent call.
	 */
	public void add(
		MapDataSource item, 
		int weight, 
		boolean isTerminated) {
		
		items.addElement(item);
		this.weight += weight;
		finished = isTerminated;
	}

	/**
	 * Returns a copy of the items as an array.
	 * @return
	 */

    public MapDataSource[] toArray() {
        // An empty builder gives a zero-length array, never null.
        MapDataSource[] result = new MapDataSource[items.size()];
        items.copyInto(result);
        return result;
    }

    /**
     * True if the builder holds exactly one item whose type code is
     * a single-symbol type or a multi-choice type.
     * @return
     */

    public boolean isSingleSymbol() {
        boolean result = false;
        // Only a builder with exactly one item can qualify. With zero or several items the result
        // is always false.
        if (items.size() == 1) {
            byte typeCode = ((MapDataSource) items.elementAt(0)).getTypeCode();
            switch (typeCode) {
            case 9: case 15: case 16: case 11:
            case 12:
            case 30: case 31: case 32:
                result = true;
                break;
            }
            // multi-choice types also count
            result = result || AnswerTypes.isMultiChoice(typeCode);
        }
        return result;
    }
}
