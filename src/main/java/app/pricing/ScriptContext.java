package app.pricing;

import app.script.ScriptInterpreter;

import java.util.Hashtable;

/**
 * Script context class container for any context related information
 * such as a document, or a table.
 */
public class ScriptContext
{
	public final ScriptInterpreter document;

	/** Document item table */
	public ItemTable table;

	public final Hashtable variables;

	/**
	 * Starts with an empty variable table; the item table is set later.
	 */
	public ScriptContext(final ScriptInterpreter document)
	{
		this.document = document;
		this.variables = new Hashtable();
	}
}
