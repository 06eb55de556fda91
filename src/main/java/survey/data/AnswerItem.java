package survey.data;

import app.dispatch.TextBuilder;
import app.model4.Sortable;
import app.serial.SerialCodec;
import app.util3.StringUtils2;
import cipher.ActionResolver;

import java.io.DataInput;

/**
 * Key/value item of an answer.
 */
public class AnswerItem implements Sortable {
    public boolean sortByKey;
    public String  key;
    public String  value;

    /**
     * Key and value are read in this order from the stream, using sub-key indexes 13 and 14 of the
     * answer key. Only the value is normalized.
     */
    public AnswerItem(DataInput input, ActionResolver resolver, byte[] keyBase) throws Exception {
        key = resolver.transformToString(
                SerialCodec.readByteArray(input), StringUtils2.subKey(keyBase, (byte) 13));

        value = StringUtils2.normalizeString(resolver.transformToString(
                SerialCodec.readByteArray(input), StringUtils2.subKey(keyBase, (byte) 14)));
    }

    public AnswerItem() {
    }

    /**
     * Compares by key or by value, depending on sortByKey.
     *
     * @param o the reference object to compare with
     * @return  a negative integer, zero, or a positive integer as this object
     *          is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(Object o) {
        // The sortByKey flag of the receiving object decides which field is compared. Items with
        // mixed flags can therefore sort inconsistently.
        return (null != o && o instanceof AnswerItem)
                ? (sortByKey
                        ? StringUtils2.compareStrings(key, ((AnswerItem) o).key)
                        : StringUtils2.compareStrings(value, ((AnswerItem) o).value)
                  )
                : 0;
    }
    
    /**
     * Provides the object as a string.
     *
     * @return the string representation of this object
     */
    @Override
    public String toString() {
        return TextBuilder.createBuffer("answerItem=[ ")
                .append("KEY=").append(key).append("; ")
                .append("VAL=").append(value).append(']').toString();
    }
}
