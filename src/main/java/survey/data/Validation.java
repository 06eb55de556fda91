package survey.data;

import app.dispatch.TextBuilder;
import app.model4.Sortable;
import app.serial.SerialCodec;
import app.util3.StringUtils2;
import cipher.ActionResolver;

import java.io.DataInput;

public class Validation implements Sortable {

    /**
     * Condition to be verified.
     */
    public byte[] condition;

    public byte[] text;

    /**
     * Message of this validation.
     */
    public String message;

    /**
     * Type of the validation.
     */
    public byte type;

    public short position;

    public boolean back = false;

    /**
     * Reads the validation from the given input.
     *
     * @param input the data input already on position
     * @param resolver the resolver for the encoded texts
     * @param keyBase the base key bytes
     * @throws Exception on read errors
     */
    public Validation(DataInput input, ActionResolver resolver, byte[] keyBase)
            throws Exception {
        // The position is read first because it is part of the message key: keyBase followed by
        // 'V' and the two big-endian position bytes.
        position = (short) SerialCodec.readVarInt(input);
        byte[] validationKey = StringUtils2.combineBytes(keyBase,
                new byte[]{'V', (byte) (position >> 8),
                        (byte) (position >> 0)});
        // Only the message is resolved. The condition and text stay raw bytes, so the wire order
        // must be position, condition, text, message, type, back.
        condition = SerialCodec.readByteArray(input);
        text = SerialCodec.readByteArray(input);
        message = resolver.transformToString(SerialCodec.readByteArray(input), validationKey);
        type = input.readByte();
        back = input.readBoolean();
    }

    public Validation() {
    }

    //--Sortable interface-----------------------------------

    /**
     * Compares this object with the specified object for order.
     *
     * @param o the object to compare with
     * @return  a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(Object o) {
        // Validations are ordered by ascending position; null or foreign objects compare as equal.
        return (null != o && o instanceof Validation)
                ? (position - ((Validation) o).position)
                : (0);
    }
    
    /**
     * Provides the object as a string.
     *
     * @return the string representation of this object
     */
    @Override
    public String toString() {
        StringBuffer sb = TextBuilder.createBuffer("validation=[")
                .append(" COND=");
        // The separator printed after the condition is labelled TEXT, but the value that follows
        // is the resolved message, not the raw text field.
        TextBuilder.appendBytes(condition, sb, "; TEXT=");
        sb.append(message)
                .append("; TYPE=").append(type)
                .append("; POS=").append(position)
                .append("; BACK=").append(back)
                .append(']');

        return sb.toString();
    }
}
