/*
 * Immutable holder for one main-menu entry: the id reported on click, normal and pressed icons,
 * and a label; the iconName argument is not stored.
 */
package app.table2;

import android.graphics.Bitmap;

public class MainMenuItem {

	public final int id;
	public final Bitmap icon;
	public final Bitmap pressedIcon;
	public final String label;

	public MainMenuItem(int id, String iconName, Bitmap bitmap, Bitmap pressedImage, String label) {
		this.id = id;
		this.icon = bitmap;
		this.pressedIcon = pressedImage;
		this.label = label;
	}

}
