/*
 * Compares a byte type code with an expected one by plain equality.
 */
package app.flags;

/** Comparisons of byte type codes. */
public class ByteFlags {

    /** Whether the code is the expected one. */
    public static boolean matches(byte expected, byte code) {
        return expected == code;
    }
}
