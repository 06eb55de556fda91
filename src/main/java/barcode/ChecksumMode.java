package barcode;

import callback.DbNames;

/**
 * Defines various modes for handling checksum values.
 *
 */
public class ChecksumMode {

    /** Mode "auto" */
    public static final ChecksumMode AUTO = new ChecksumMode("auto");

    /** Mode "ignore" */
    public static final ChecksumMode IGNORE = new ChecksumMode("ignore");

    /** Mode "add" */
    public static final ChecksumMode ADD = new ChecksumMode("add");

    /** Mode "check" */
    public static final ChecksumMode CHECK = new ChecksumMode("check");

    /** the mode name */
    public String name;

    /**
     * Creates a new checksum mode enum instance.
     * @param name the string
     */
    public ChecksumMode(String name) {
        this.name = name;
    }

    /**
     * Parses a {@link ChecksumMode} value.
     *
     * @param s the string to parse
     * @return the parsed string value
     * @throws IllegalArgumentException if an invalid value has been passed
     */
    public static ChecksumMode parse(String s) {
        // Names are matched without regard to case, so "ADD" and "Add" both return the shared ADD
        // instance. A null argument throws a NullPointerException instead of the
        // IllegalArgumentException.
        ChecksumMode mode = ChecksumMode.AUTO;
        if (s.equalsIgnoreCase("auto")) {
            return mode;
        }
        mode = ChecksumMode.IGNORE;
        if (s.equalsIgnoreCase("ignore")) {
            return mode;
        }
        mode = ChecksumMode.ADD;
        if (s.equalsIgnoreCase("add")) {
            return mode;
        }
        mode = ChecksumMode.CHECK;
        if (s.equalsIgnoreCase("check")) {
            return mode;
        }
        // The rejected input is included in the message so the caller can see which value failed.
        throw new IllegalArgumentException(
                DbNames.concat("Invalid ChecksumMode: ", s));
    }
}
