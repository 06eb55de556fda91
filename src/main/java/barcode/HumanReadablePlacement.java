package barcode;

import callback.DbNames;

/**
 * Defines various placements for the human-readable text.
 *
 */
public class HumanReadablePlacement {

    /** None (no human-readable text) */
    public static final HumanReadablePlacement NONE =
            new HumanReadablePlacement("none");

    /** Top */
    public static final HumanReadablePlacement TOP =
            new HumanReadablePlacement("top");

    /** Bottom */
    public static final HumanReadablePlacement BOTTOM =
            new HumanReadablePlacement("bottom");

    /** the placement string */
    public String value;

    /**
     * Creates a new human-readable placement enum instance.
     * @param value the string
     */
    public HumanReadablePlacement(String value) {
        this.value = value;
    }

    /**
     * Parses a {@link HumanReadablePlacement} value.
     *
     * @param s the raw string to parse
     * @return the placement
     * @throws IllegalArgumentException if an invalid value has been passed
     */
    public static HumanReadablePlacement parse(String s) {
        // Matching ignores case and returns the shared constants, so callers may compare results
        // by identity. A null string throws a NullPointerException.
        HumanReadablePlacement place = HumanReadablePlacement.NONE;
        if (s.equalsIgnoreCase("none")) {
            return place;
        }
        place = HumanReadablePlacement.TOP;
        if (s.equalsIgnoreCase("top")) {
            return place;
        }
        place = HumanReadablePlacement.BOTTOM;
        if (s.equalsIgnoreCase("bottom")) {
            return place;
        }
        // Only none, top and bottom are accepted; any other text, including an empty string, is
        // rejected here.
        throw new IllegalArgumentException(
                DbNames.concat("Invalid HumanReadablePlacement: ", s));
    }
}
