/*
 * Holds a named document table: top-level values, the position numbers in posnrs and one sub-table
 * per position, keyed by position number. getValue reads values, and getNestedValue chains
 * getSubTable with a key lookup.
 */
package app.pricing;

import java.util.Hashtable;

/**
 * Class to handle data
 */

public class  ItemTable
{
	/**
	 * Name of the table
	 */
	public final String name;

	/**
	 * Hashtable of all values
	 */
	public Hashtable values;

	/**
	 * Array of all position numbers
	 */
	public String[] posnrs;

	public String selectedPosnr;

	public Hashtable nestedTables;

    public Hashtable subTables;

	public Hashtable extras;

	public ItemTable(final String className)
	{
		this.name = className;
	}

	public Object getValue(final String key){
		if(values == null) return null;
		return values.get(key);
	}

	public Hashtable getSubTable(final String key){
		final Object object = subTables.get(key);
		// A stored value that is not a Hashtable is returned as null, so callers see it as a
		// missing position.
		return (Hashtable)((object instanceof Hashtable) ? object : null);
	}

	public Object getNestedValue(final String key1, final String key2)
	{
		if(subTables == null) return null;
		final Hashtable table = getSubTable(key1);
		if (table == null) return null;
		return table.get(key2);
	}
	
}
