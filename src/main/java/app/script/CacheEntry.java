/*
 * Holds a script value that may be a path into a parent entry's value. A write made through
 * linkValue walks up the parent chain: each level stores the value into its parent with putPath
 * and registers that parent with the interpreter as a local or global variable. It then reads its
 * own value back through lookupByKeys. readNode creates child entries that are linked this way, or
 * detached entries with no parent. Nearly every access bumps the shared id counter, so id records
 * how recently an entry was touched.
 */
package app.script;

import app.imagecodec.PositionalDataInputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class CacheEntry
{
	/**
	 * Shared by all entries; each assignId call takes the next value, so a larger id means a later
	 * touch.
	 */
	public static int idCounter;

	public boolean resolved;
	public int id;
	/** Set by app.dataaccess.VariableDataAccess while the value is not yet written to its store. */
	public boolean dirty;

	// 0 = slot, 1 = object field, 2 = named object
	public final byte kind;

	public final CacheEntry parent;
	public String[] names;
	public Object value;
	public short index = -1; // for kind 1 derived lazily from the name
	public String name; // kinds 1 and 2

	public void linkValue(Object value, ScriptInterpreter interpreter, boolean allowRecursion) throws Exception
	{
		if(parent != null)
		{
			// Recurses first, so the root of the chain is written before each child re-reads its
			// value from its parent.
			parent.linkValue(interpreter.putPath(parent.getValue(), unwrap(value), allowRecursion, names, 0), interpreter,
				allowRecursion);

			parent.assignId();

			switch(parent.kind)
			{
			case 1:
				// For a field-kind parent, the index is computed from its name only once and then
				// cached.
				if(parent.index == -1)
				{
					parent.index = (short) app.util3.StringUtils2.hexToLong(parent.name);
				}

				interpreter.setLocalVariable(parent.index, parent);

				break;
			case 2:
				interpreter.setGlobalVariable(parent.name, parent);

				break;
			}

			this.value = interpreter.lookupByKeys(parent.getValue(), names, 0);
		}
		else
		{
			this.value = unwrap(value);
		}

		this.resolved = true;

		assignId();
	}

	public CacheEntry(CacheEntry parent, Object value, String[] names) throws IOException
	{
		this.parent = parent;
		this.kind = 0;
		this.value = value;
		this.index = -1;
		this.names = names;

		assignId();
	}

	public void assignId()
	{
		this.id = idCounter++;
	}

	/**
	 * Replaces an entry with its current value and marks it touched; any other value, and null,
	 * passes through unchanged.
	 */
	public static Object unwrap(Object value)
	{
		if(value == null)
		{
			return null;
		}
		else if(value instanceof CacheEntry)
		{
			CacheEntry entry = (CacheEntry) value;

			entry.assignId();

			value = entry.getValue();
		}

		return value;
	}

	public void resolveReference(ScriptInterpreter interpreter, PositionalDataInputStream stream, CacheEntry rightValue,
		Object baseValue, boolean isRead, boolean isPath, boolean isFinal) throws Exception
	{
		// Always merges, but the result is linked and registered only when isFinal is true.
		Object newValue = interpreter.mergePath(stream, rightValue.getValue(), unwrap(baseValue), isRead, isFinal);

		if(isFinal)
		{
			linkValue(newValue, interpreter, isRead);

			assignId();

			switch(this.kind)
			{
			case 0:
				// A slot entry reached as a path is not registered as a variable by this method.
				if(isPath)
				{
					break;
				}

				interpreter.setVariable(this.index, this);

				break;
			case 1:
				if(this.index == -1)
				{
					this.index = (short) app.util3.StringUtils2.hexToLong(this.name);
				}

				interpreter.setLocalVariable(this.index, this);

				break;
			case 2:
				interpreter.setGlobalVariable(name, this);

				break;
			}
		}
	}

	public Object getValue()
	{
		assignId();

		return value;
	}

	public CacheEntry(Object value)
	{
		this.parent = null;
		this.kind = 0;
		this.value = unwrap(value);

		assignId();
	}

	/**
	 * For kind 0 the name must be a decimal short, for example "7" giving index 7, or
	 * Short.parseShort throws NumberFormatException. Kinds other than 0, 1 and 2 keep neither name
	 * nor index.
	 */
	public CacheEntry(Object value, byte kind, String name)
	{
		this.parent = null;
		this.value = value;
		this.kind = kind;

		switch(kind)
		{
		case 0:
			this.index = Short.parseShort(name);

			break;
		case 1:
		case 2:
			this.name = name;

			break;
		}

		assignId();
	}

	public CacheEntry(Object value, byte kind, short index)
	{
		this.parent = null;
		this.kind = kind;
		this.value = value;
		this.index = index;

		assignId();
	}

	public CacheEntry readNode(ScriptInterpreter interpreter, PositionalDataInputStream stream, boolean preParse,
		boolean detach) throws Exception
	{
		assignId();

		// A detached read returns a child whose parent is this entry, so later writes through
		// linkValue reach back into this entry's value.
		if(detach)
		{
			Vector interpNames = new Vector();

			Object value = interpreter.collectPath(stream, getValue(), preParse, interpNames);

			return new CacheEntry(this, value, app.util3.StringUtils2.vectorToStringArray(interpNames));
		}
		else
		{
			Object value = interpreter.lookupPath(stream, getValue(), preParse);

			if(value instanceof Hashtable)
			{
				value = app.util3.StringUtils2.deepCopy((Hashtable) value);
			}

			// Without detach the result has no parent, so writes to it stay local.
			return new CacheEntry(value);
		}
	}

	public void relink(ScriptInterpreter interpreter, boolean isRead) throws Exception
	{
		linkValue(this.value, interpreter, isRead);
	}

	/**
	 * A field entry named "x" with a slot-3 parent prints as "[L:x -> [T:3]]".
	 */
	public String toString()
	{
		String namePart;

		switch(kind)
		{
		case 0:
			namePart = "T" + ":" + this.index;

			break;
		case 1:
			namePart = "L" + ":" + (this.name == null ? Short.toString(this.index) : this.name);

			break;
		case 2:
			namePart = "G" + ":" + this.name;

			break;
		default:
			namePart = "U" + ":" + (this.name == null ? Short.toString(this.index) : this.name);

			break;
		}

		return "[" + namePart + (this.parent != null ? (" -> " + parent.toString() + "]") : "]");
	}
}
