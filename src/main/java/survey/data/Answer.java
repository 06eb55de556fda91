package survey.data;

import app.dispatch.TextBuilder;
import app.model4.Sortable;
import app.serial.SerialCodec;
import app.util3.StringUtils2;
import cipher.ActionResolver;

import java.io.DataInput;

/**
 * Answer option of a question.
 */
public class Answer implements Sortable {
    public short answerID;

    /**
     * Position of this answer option among the others.
     */
    public short position;

    /**
     * text of this answer option
     */
    public String answerText;

    public String predefinedValue;

    /**
     * der Tastenschlag, der den Eintrag auswaehlt
     */
    public String hotkey;

    public String clientKey;

    /**
     * Reference to the next question.
     */
    public short nextQuestionNo;

    public byte attributeType = 0;

    public byte undefinedMarker = 127;

    /**
     * Alignment of the labels.
     */
    public byte labelAlignment;

    /**
     * Alignment of the values.
     */
    public byte valueAlignment;

    /**
     * Code of the action taken after the user picks this answer option.
     */
    public byte action;

    public boolean ignoreCase;

    /**
     * flag whether list entries shall be sorted by
     * client key instead of answer text.
     */
    public boolean sortItemsByClientKey;

    public byte columnSizeType;

    public byte labelFontSize;

    public byte labelFontStyle;

    /**
     * flag for whether or not column is searchable.
     */
    public boolean colSearchable;

    public boolean colSortDesc;

    public boolean colSortable;

    public byte valueFontStyle;

    public byte valueFontSize;

    public boolean isDummyAnswer;

    public boolean flagHidden;

    public int labelId;

    public int valueId;

    /**
     * column priority
     */
    public byte colPriority;

    public byte colWidth;

    public byte colIndex;

    public byte groupId;

    /**
     * the answer items
     */
    public AnswerItem[] items;

    /**
     * Reads the answer from the given input.
     *
     * @param input the data input already on position
     * @param key the key bytes passed on to the resolver
     * @param resolver the resolver for the encoded texts
     * @param dk the base key bytes
     * @throws Exception on read errors
     */
    public Answer(DataInput input, byte[] key, ActionResolver resolver, byte[] dk)
            throws Exception {
        // The fields are read in a fixed wire order, and every later read depends on the ones
        // before it. Reordering, adding or removing a read shifts all following fields.
        answerID = (short) SerialCodec.readVarInt(input);
        position = (short) SerialCodec.readVarInt(input);
        hotkey = SerialCodec.readString(input);
        // The per-answer key is dk followed by 'A' and the big-endian position bytes. For example,
        // position 258 appends 'A', 0x01, 0x02. This makes the key differ for each answer.
        byte[] answerKey = StringUtils2.combineBytes(dk,
                new byte[]{'A', (byte) (position >> 8),
                        (byte) (position >> 0)});
        // Each text field uses its own sub-key index (0 answer text, 1 predefined value, 2
        // applyKey, 3 client key, and 13/14 in items), so these indexes must stay paired with
        // their fields.
        clientKey = resolver.transformToString(
                SerialCodec.readByteArray(input), StringUtils2.subKey(answerKey, (byte) 3));
        nextQuestionNo = (short) SerialCodec.readVarInt(input);
        answerText = resolver.transformToString(SerialCodec.readByteArray(input),
                StringUtils2.subKey(answerKey, (byte) 0));
        attributeType = input.readByte();
        predefinedValue = resolver.transformToString(
                SerialCodec.readByteArray(input), StringUtils2.subKey(answerKey, (byte) 1));
        resolver.transform(key, StringUtils2.subKey(answerKey, (byte) 2));
        undefinedMarker = input.readByte();

        // The item count is truncated to a short, so a negative encoded value makes the array
        // allocation below throw.
        int ansz = (short) SerialCodec.readVarInt(input);
        // Flag bytes are masked to 0..255 so that the unsigned shifts below do not pull in sign
        // bits.
        int f0 = (input.readByte() & 255);
        int f1 = (input.readByte() & 255);
        colIndex = input.readByte();
        colWidth = input.readByte();
        int f2 = (input.readByte() & 255);
        groupId = input.readByte();
        colPriority = input.readByte();
        isDummyAnswer = ((f0 & 0x1) == 1);
        // In f0, bit 0 is the dummy flag, bits 1-2 the label alignment, bits 3-4 the value
        // alignment and bits 5-7 the action.
        labelAlignment = (byte) ((f0 >>> 1) & 0x3);
        valueAlignment = (byte) ((f0 >>> 3) & 0x3);
        action = (byte) ((f0 >>> 5) & 0x7);
        // encoded action codes from 5 upwards are shifted by 12
        action += action >= 5 ? 12 : 0;
        // In f1, bit 0 is ignoreCase, bits 1-2 the label style, bits 3-4 the label size, bits 5-6
        // the column size type and bit 7 the sort flag.
        ignoreCase = ((f1 & 0x1) == 1);
        sortItemsByClientKey = (byte) ((f1 >>> 7) & 0x1) == 1;
        columnSizeType = (byte) ((f1 >>> 5) & 0x3);
        labelFontSize = (byte) ((f1 >>> 3) & 0x3);
        labelFontStyle = (byte) ((f1 >>> 1) & 0x3);
        // In f2, bit 0 is searchable, bit 1 descending, bit 2 sortable, bits 4-5 the value style
        // and bits 6-7 the value size. Bit 3 is not read.
        colSearchable = ((f2 & 0x1) == 1);
        colSortDesc = (((f2 >>> 1) & 0x1) == 1);
        colSortable = (((f2 >>> 2) & 0x1) == 1);
        valueFontStyle = (byte) ((f2 >>> 4) & 0x3);
        valueFontSize = (byte) ((f2 >>> 6) & 0x3);
        // f0 is reused for a fourth flag byte, of which only bit 0 (hidden) is read. It is read
        // before the two label and value ids.
        f0 = input.readByte();
        labelId = SerialCodec.readVarInt(input);
        valueId = SerialCodec.readVarInt(input);
        flagHidden = ((((f0 & 0xff) >>> 0) & 0x1) == 0x1);
        // The stored column size type is one-based: encoded 0..3 becomes 1..4.
        ++columnSizeType;

        items = new AnswerItem[ansz];
        for (int i = 0; i < ansz; ++i) {
            items[i] = new AnswerItem(input, resolver, answerKey);
            // Each item inherits the answer's sort flag, so all items in a list compare by the
            // same field.
            items[i].sortByKey = sortItemsByClientKey;
        }
    }

    public Answer() {
    }

    public AnswerItem[] getItems() {
        // A missing array is returned as an empty array so callers can iterate without a null
        // check.
        return items == null ? new AnswerItem[]{} : items;
    }

    //--Sortable interface-----------------------------------

    /**
     * Compares two answers by their position.
     *
     * @param o the reference object to compare with
     * @return  a negative integer, zero, or a positive integer as this object
     *          is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(Object o) {
        // Answers are ordered by ascending position. Objects that are null or not an Answer
        // compare as equal. Subtracting shorts cannot overflow an int.
        return (null != o && o instanceof Answer)
                ? (position - ((Answer) o).position)
                : 0;
    }
    
    /**
     * Provides the object as a string.
     *
     * @return the string representation of this object
     */
    @Override
    public String toString() {
        return TextBuilder.createBuffer("answer=[")
                .append("answerID=").append(answerID)
                .append("; clientKey=").append(clientKey)
                .append("; isDummyAnswer=").append(isDummyAnswer)
                .append("; position=").append(position)
                .append("; hotkey=").append(hotkey)
                .append("; nextQuestionNo=").append(nextQuestionNo)
                .append("; action=").append(action)
                .append("; answerText=").append(answerText)
                .append("; attributeType=").append(attributeType)
                .append("; predefinedValue=").append(predefinedValue)
                .append("; columnSizeType=").append(columnSizeType)
                .append("; sortItemsByClientKey=").append(sortItemsByClientKey)
                .append("; labelAlignment=").append(labelAlignment)
                .append("; valueAlignment=").append(valueAlignment)
                .append("; labelFontSize=").append(labelFontSize)
                .append("; labelFontStyle=").append(labelFontStyle)
                .append("; valueFontSize=").append(valueFontSize)
                .append("; valueFontStyle=").append(valueFontStyle)
                .append("; colSortDesc=").append(colSortDesc)
                .append("; colWidth=").append(colWidth)
                .append("; colIndex=").append(colIndex)
                .append("; colSearchable=").append(colSearchable)
                .append("; colPriority=").append(colPriority)
                .append("; colSortable=").append(colSortable)
                .append("; groupId=").append(groupId)
                .append("; numAnswerItems=").append(getItems().length)
                .append(']').toString();
    }
}
