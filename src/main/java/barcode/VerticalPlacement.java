package barcode;

/**
 * Defines various positions along the vertical axis.
 *
 */
public class VerticalPlacement {

    /** Top */
    public static final VerticalPlacement TOP = new VerticalPlacement("top");

    /** Bottom */
    public static final VerticalPlacement BOTTOM =
            new VerticalPlacement("bottom");

    /** the name */
    public String value;

    /**
     * Creates a new vertical placement enum instance.
     * @param value the name
     */
    public VerticalPlacement(String value) {
        // The field is public and not final, so an instance's name can be changed after creation.
        this.value = value;
    }
}
