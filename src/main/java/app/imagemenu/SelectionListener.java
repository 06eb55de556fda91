/*
 * Declares the two callbacks an image menu makes for an item: click and tap.
 */
package app.imagemenu;

/**
 * Receives clicks and taps on the items of an image menu.
 */
public interface SelectionListener {
	void onItemClick(ImageMenuItem item);

	void onItemTap(ImageMenuItem item);
}
