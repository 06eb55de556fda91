package barcode;

/**
 * Defines the text alignment options
 *
 */
public class TextAlignment {

    /** Align text to the left */
    public static final TextAlignment LEFT = new TextAlignment("left");

    /** Align text to the center */
    public static final TextAlignment CENTER = new TextAlignment("center");

    /** Align text to the right */
    public static final TextAlignment RIGHT = new TextAlignment("right");

    /** Text should be justified */
    public static final TextAlignment JUSTIFY = new TextAlignment("justify");

    /**
     * Create a new instance.
     * @param value the alignment option's name.
     */
    public TextAlignment(String value) {
    }
}
