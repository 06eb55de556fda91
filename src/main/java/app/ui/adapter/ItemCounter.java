/*
 * Declares the item count that text adapters report.
 */
package app.ui.adapter;

public interface ItemCounter{
	int getCount();
}
