package barcode;

/**
 * The layout dimensions for a rendered barcode.
 *
 */
public class BarcodeArea {
    
    /** The bounding box width of the barcode */
    public final double width;

    /** The bounding box height of the barcode */
    public final double height;

    /** The precision for the width element */
    public final double widthPrecision;

    /** The precision for the height element */
    public final double heightPrecision;

    /**
     * Creates a new BarcodeArea instance.
     * @param width the width value
     * @param height the height value
     * @param widthPrecision the width precision value
     * @param heightPrecision the height precision value
     * @param leadingQuietZone the leading quiet zone size (left or top)
     * @param trailingQuietZone the trailing quiet zone (right or bottom)
     */
    public BarcodeArea(double width, double height,
                             double widthPrecision, double heightPrecision,
                             double leadingQuietZone, double trailingQuietZone) {
        // The quiet zone arguments are accepted but not stored, so they have no effect on this
        // object.
        this.width = width;
        this.height = height;
        this.widthPrecision = widthPrecision;
        this.heightPrecision = heightPrecision;
    }

    /**
     * Normalizes an orientation value to one of 0, 90, 180 or 270.
     * @param orientation the orientation value to normalize
     * @return the normalized orientation.
     */
    public static int normalizeOrientation(int orientation) {
        // Only these seven exact values are accepted; other multiples such as 360 or -360 are
        // rejected rather than reduced. For example, -90 maps to 270.
        switch (orientation) {
            case 0:
                return 0;
            case 90:
            case -270:
                return 90;
            case 180:
            case -180:
                return 180;
            case 270:
            case -90:
                return 270;
            default:
                // Any value that is not listed above ends up here, so a caller passing a computed
                // angle must bring it into range first.
                throw new IllegalArgumentException("Orientation must be "
                        + "0, 90, 180, 270, -90, -180 or -270");
        }
    }

    /** @see Object#toString() */
    @Override
    public String toString() {
        // Only the size and precision values appear; the quiet zones are never part of the output.
        return new StringBuffer(super.toString())
                .append("[width=").append(width)
                .append("(").append(widthPrecision).append(")")
                .append(",height=").append(height)
                .append("(").append(heightPrecision).append(")")
                .append("]").toString();
    }
}
