/*
 * Declares a comparison of two objects returning a signed int.
 */
package app.model4;

public interface ValueComparer
{
	public int compare(Object value, Object date);
}
