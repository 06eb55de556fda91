/*
 * Holds a fixed name and value; only resolved can change after construction.
 */
package app.registry;

public class NamedValue
{
	public final String name;
	public final Object value;
	public boolean resolved = false;
	public NamedValue(String name, Object value) { this.name = name ;  this.value= value;   }
}
