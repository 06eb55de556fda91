/*
 * Holds one variable record with a timestamp, flags, a name and data bytes. Records sort by flags
 * and then by time, and print in the same melvar format as Variable.
 */
package app.synevel;

import buffer.Digest;
import app.model4.Sortable;
import app.records.ByteCodec;
import app.util3.StringUtils2;

/**
 * A single encrypted variable record.
 */
public class VariableRecord implements ByteCodec, Sortable {

    // The timestamp of the variable
    public long timestamp;
    public short flags;
    public String name;
    // The variable byte array
    public byte[] data;

    /**
     * Default constructor
     */
    public VariableRecord() {
    }

    @Override
    public int compareTo(Object onOther) {
        if (onOther == null || !(onOther instanceof VariableRecord)) return 0;
        VariableRecord other = (VariableRecord) onOther;
        // Higher flags sort first, because the difference is taken as other minus this. For
        // example, this.flags 3 against other.flags 1 returns -2, which places this record ahead.
        // Both values are shorts, so their int difference cannot overflow.
        if (other.flags != this.flags) return other.flags - this.flags;
        // When the flags are equal, records fall back to ascending timestamp order. A null or
        // non-VariableRecord argument returns 0.
        if (this.timestamp < other.timestamp) return -1;
        if (this.timestamp == other.timestamp) return 0;
        return 1;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("melvar=[").append(" VNAM=").append(this.name).append("; ").append(
                "VVAL=").append(StringUtils2.bytesToArrayString(this.data)).append(']').toString();
    }

    @Override
    public byte[] apply(byte[] byteString) {
        Digest digest = new Digest();
        digest.reset();
        for (int i = 0; i < byteString.length; i++) {
            byte b = (byte) (byteString[i] ^ 0x36);
            digest.update(b);
        }
        digest.doFinal(null, 0);
        throw null;
    }

    @Override
    public byte[] ivBytes() {
        return null;
    }

    @Override
    public byte[] keyBytes() {
        return null;
    }

    @Override
    public byte mode() {
        return 0;
    }

}
