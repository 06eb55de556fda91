package app.imagemenu;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * One selectable image at a position; it is hit-tested as a circle around center.
 */
public class ImageMenuItem {
    /** Image Resource for inactive state */
    public final Bitmap normalBitmap;
    /** Image Resource for active state */
    public final Bitmap selectedBitmap;

    /** X-Position of Item */
    public int xPos;
    /** Y-Position of Item */
    public int yPos;
    
    /**
     * Set only by PannableImageView, which records the corrected start position here.
     */
    public int originX;
    public int originY;
    
    public final int index;
    public boolean selected;
    /** Point describing the center of the {@link ImageMenuItem} - being referred to when determining touch hits **/
	public Point center;
    /** Diameter of Item */
	public int diameter;
    public String label;
    
    /**
     * Creates a new ImageMenu Item
     * @param normal image Resource used when the item is not selected
     * @param selected image resource used when the item is selected
     * @param originX initial x position
     * @param originY initial y position
     * @param diameter diameter of the item
     * @param index index
     * @param isSelected flag indicating status (selected / not)
     * @param label String label of the item
     */
    public ImageMenuItem(Bitmap normal, Bitmap selected, int originX,
            int originY, int diameter, int index, boolean isSelected,
            String label) {
        this.normalBitmap = normal;
        this.selectedBitmap = selected;
        this.xPos = originX;
        this.yPos = originY;
        this.diameter = diameter;
        this.index = index;
        this.selected = isSelected;
        this.label = label;
    }

    /**
     *  Returns the proper Bitmap based on whether the item is selected or not
     */
    public Bitmap getCurrentBitmap() {
        if (this.selected)
            return this.selectedBitmap;
        else
            return this.normalBitmap;
    }

    /**
     * Returns true if the given point lies within half the diameter of the item's {@link ImageMenuItem#center}
     */
    public boolean containsPoint(double x, double y) {
        // Until setCenter has been called, an item never reports a hit.
        if (center == null)
            return false;

        double radius = Math.sqrt(Math.pow(x - center.x, 2D)
                + Math.pow(y - center.y, 2D));
        // A point exactly on the rim counts as inside.
        if (radius <= diameter / 2D) {
            return true;
        }
        return false;
    }

    public void setCenter(int cx, int cy) {
        center = new Point(cx, cy);
    }

    @Override
    public String toString() {
        return new String("ImageMenuOptionItem - index=" + index + " xPos="
                + xPos + " yPos=" + yPos + " isSelected=" + selected);
    }
}
