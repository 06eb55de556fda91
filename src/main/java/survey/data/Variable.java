package survey.data;

import app.model4.Sortable;
import app.records.ByteCodec;
import app.util3.StringUtils2;
import buffer.Digest;

/**
 *  A named variable with a byte value.
 */
public class Variable implements ByteCodec, Sortable {
    /**
     * the name of the variable as a string
     */
    public String  name;

    /**
     * the index of the variable
     */
    public short index;

    /**
     * Sequence number for comparing the ordering of elements
     * with equal index
     */
    public long sequence;

    public byte[] value;

    public Variable() {
    }
    
    /**
     * Compares this object with the specified object for order.
     *
     * @param o the object to compare with
     * @return descending by index, then ascending by sequence
     */
    @Override
    public int compareTo(final Object o) {
        // Variables are ordered by descending index, then by ascending sequence. The sequence is
        // compared explicitly instead of subtracted, because subtracting longs could overflow an
        // int.
        return (null != o && o instanceof Variable)
                ? ((((Variable) o).index != index)
                        ? (((Variable) o).index - index)
                        : ((sequence < ((Variable) o).sequence) 
                                ? -1 : ((sequence == ((Variable) o).sequence) 
                                    ? 0 : (1))))
                : (0);
    }

    /**
     * Apply.
     *
     * @param input the input
     * @return never returns normally
     */
    @Override
    public byte[] apply(byte[] input) {
        // The input bytes are XORed with 0x36 and fed into the digest. The method then always
        // throws a NullPointerException through "throw null" and never returns a value.
        Digest dig = new Digest();
        dig.reset();
        for (int i = 0; i < input.length; ++i) {
            dig.update((byte) (input[i] ^ (byte) 0x36));
        }
        dig.digest();
        throw null;
    }

    /**
     * Mode.
     *
     * @return the byte
     */
    @Override
    public byte mode() {
        // This mode value and the null key and IV bytes below are fixed; none of them depend on
        // the variable's state.
        return 0;
    }

    /**
     * Key bytes.
     *
     * @return the byte[]
     */
    @Override
    public byte[] keyBytes() {
        return null;
    }

    /**
     * Iv bytes.
     *
     * @return the byte[]
     */
    @Override
    public byte[] ivBytes() {
        return null;
    }

    /**
     * Provides object information as a string.
     *
     * @return a String representation of this object.
     */
    @Override
    public String toString() {
        return new StringBuffer().append("melvar=[")
                .append(" VNAM=").append(name)
                .append("; VVAL=").append(StringUtils2.bytesToHex(value))
                .append(']').toString();
    }
}
