/*
 * Declares the compareTo method that SortKey and TypedIndex implement for sorting.
 */
package app.model4;

public interface Sortable
{
	public int compareTo(Object object);
}
