package app.synevel;

import app.dispatch.TextBuilder;
import java.io.DataInput;
import app.model4.Sortable;
import cipher.ActionResolver;
import app.serial.SerialCodec;
import app.util3.StringUtils2;

/**
 * The class <code>AnswerItem</code> is a struct of a item in an answer table
 */
public class AnswerItem implements Sortable {
    /**
     * The display value of the item
     */
    public String value;

    /**
     * The client key of the item
     */
    public String key;

    /**
     * The sort flag (true - client key|false value)
     */
    public boolean sortByKey;

    /**
     * Creates a new instance of AnswerItem.
     *
     * @param aSource The source survey item
     */
    public AnswerItem(survey.data.AnswerItem aSource) {
        // Falls back to the value as key when the source key is empty.
        this.key = StringUtils2.isEmpty(aSource.key) ? aSource.value : aSource.key;
        this.value = aSource.value;
        this.sortByKey = aSource.sortByKey;
    }

    /**
     * Default constructor for serialization interface
     */
    public AnswerItem() {
    }

    /**
     * The constructor is passed a data input stream
     *
     * @param aByteStream       The data input stream
     * @param aResourceResolver A resource resolver object
     * @param extKey            The extended key
     * @throws Exception If reading fails
     */
    public AnswerItem(DataInput aByteStream, ActionResolver aResourceResolver, byte[] extKey) throws Exception {
        // Read the attributes from the stream
        this.key = aResourceResolver.transformToString(SerialCodec.readByteArray(aByteStream), StringUtils2.copyWithAppendedByte(extKey, (byte) 13));
        // Only the value is normalized; the key is kept as decoded.
        this.value = StringUtils2.normalize(aResourceResolver.transformToString(SerialCodec.readByteArray(aByteStream), StringUtils2.copyWithAppendedByte(extKey, (byte) 14)));
    }

    /**
     * Compares by key or by value according to this item's own sortByKey.
     */
    @Override
    public int compareTo(Object aValue) {
        int theResult = 0;
        if ((aValue != null) && (aValue instanceof AnswerItem)) {
            AnswerItem theSource = (AnswerItem) aValue;
            if (this.sortByKey) {
                theResult = StringUtils2.compareUtf8(this.key, theSource.key);
            } else {
                theResult = StringUtils2.compareUtf8(this.value, theSource.value);
            }
        }
        return theResult;
    }

    @Override
    public String toString() {
        return TextBuilder.begin("answerItem=[ ").append("KEY=").append(this.key).append("; ")
                .append("VAL=").append(this.value).append(']').toString();
    }
}
