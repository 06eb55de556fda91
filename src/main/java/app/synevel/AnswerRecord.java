package app.synevel;

import app.dispatch.TextBuilder;
import java.io.DataInput;
import app.model4.Sortable;
import cipher.ActionResolver;
import app.serial.SerialCodec;
import survey.data.Answer;
import app.util3.StringUtils2;

/**
 * The Class <code>AnswerRecord</code> specifies the behaviour of an answer
 */
public class AnswerRecord implements Sortable {
    /**
     * Action flag
     */
    public byte action = 0;
    /**
     * Indicates if this answer is enabled
     */
    public boolean isEnabled;
    /**
     * Indicates if this answer is a possible dummy answer
     */
    public boolean isDummyAnswer;
    /**
     * Sort items by client key (true) or display value (false)
     */
    public boolean sortItemsByClientKey;
    /**
     * The predefined value
     */
    public String predefinedValue;
    /**
     * The answer items
     */
    public AnswerItem[] answerItems;
    /**
     * The display answer text
     */
    public String answerText;
    /**
     * The column size type
     */
    public byte columnSizeType;
    /**
     * The answer attribute type
     */
    public byte attributeType = 0;
    /**
     * The answer attribute hotkey
     */
    public String hotkey;
    /**
     * The sort position (ordinal)
     */
    public short position;
    /**
     * The group id
     */
    public byte groupId;
    /**
     * The minimum value
     */
    public Integer minValue;
    /**
     * The default value
     */
    public Integer defaultValue;
    /**
     * The client key
     */
    public String clientKey;
    /**
     * The maximum length of the input value
     */
    public byte maxValueLength = 127;
    /**
     * The number of decimal places
     */
    public Integer decimalPlaces;
    /**
     * The column visibility flag
     */
    public byte isVisible;
    /**
     * The sort attribute of a column (false=asc,true=desc)
     */
    public boolean colSortDesc;
    /**
     * The search attribute of a column (true=is search column)
     */
    public boolean colSearchable;
    /**
     * The priority of a column
     */
    public byte colPriority;
    /**
     * The sort attribute of a column (false=nosort,true=sort)
     */
    public boolean colSortable;
    /**
     * Indicates if the extension section is present
     */
    public boolean hasExtension = false;
    /**
     * The answer id
     */
    public short answerId;
    /**
     * The next question in the cycle
     */
    public short nextQuestionNo;

    // the questionnaire extension values
    public byte extensionType = -1;

    // the questionnaire extension values
    public byte extensionFlags = 0;
    /**
     * The extra flag
     */
    public byte extraFlag;
    // the questionnaire extension values
    public byte extensionStyle = 0;
    /**
     * Border style for the cell
     */
    public Byte borderStyle;
    // the questionnaire extension values
    public byte extensionValue1 = -1;

    // the questionnaire extension values
    public byte extensionValue2 = -1;

    // the questionnaire extension values
    public byte extensionAlign = 2;

    /**
     * Fill style for the cell background
     */
    public Byte fillStyle;

    /**
     * The label id
     */
    public int labelId;
    /**
     * The value id
     */
    public int valueId;

    /**
     * The row height
     */
    public Byte rowHeight;
    /**
     * The item sort flag
     */
    public byte sortItemsFlag;
    /**
     * The label alignment
     */
    public byte labelAlignment;

    /**
     * The value alignment
     */
    public byte valueAlignment;

    /**
     * The sub label font size
     */
    public byte subLabelFontSize;

    /**
     * The sub label font style
     */
    public byte subLabelFontStyle;

    /**
     * The sub label alignment
     */
    public byte subLabelAlignment;

    /**
     * The value info font size
     */
    public byte valueInfoFontSize;

    /**
     * The value info font style
     */
    public byte valueInfoFontStyle;

    /**
     * The label font style
     */
    public byte labelFontStyle;

    /**
     * The label font size
     */
    public byte labelFontSize;

    /**
     * The value font size
     */
    public byte valueFontSize;

    /**
     * The value font style
     */
    public byte valueFontStyle;

    /**
     * The value info alignment
     */
    public byte valueInfoAlignment;
    /**
     * The value spacing
     */
    public byte valueSpacing;

    /**
     * The date format
     */
    public byte dateFormat;

    /**
     * The secondary answer text
     */
    public String subText;
    /**
     * The value information text
     */
    public String valueInfo;
    /**
     * The value hint
     */
    public String valueHint;

    /**
     * The maximum value
     */
    public Integer maxValue;
    /**
     * An extra number value
     */
    public Integer extraNumber1;
    /**
     * An extra number value
     */
    public Integer extraNumber2;
    /**
     * An extra number value
     */
    public Integer extraNumber3;
    public Integer extraNumber4;

    /**
     * Returns the answer items, never null
     *
     * @return the answer items
     */
    public AnswerItem[] getAnswerItems() {
        if (answerItems == null) {
            return new AnswerItem[0];
        }
        return answerItems;
    }

    /**
     * Creates a new instance of AnswerRecord.
     *
     * @param aSource The source survey item
     */
    public AnswerRecord(Answer aSource) {
        // Each survey item is wrapped so the record owns its own AnswerItem array.
        int theLength = aSource.getItems().length;
        AnswerItem[] theItems = new AnswerItem[theLength];
        for (int i = 0; i < theLength; i++) {
            theItems[i] = new AnswerItem(aSource.getItems()[i]);
        }

        byte theFlags = 0;
        // Hidden answers set bit 0 of sortItemsFlag; no other bit is set here.
        if (aSource.flagHidden) {
            theFlags |= 1;
        }

        this.answerId = aSource.answerID;
        this.clientKey = aSource.clientKey;
        this.isDummyAnswer = aSource.isDummyAnswer;
        this.position = aSource.position;
        this.hotkey = aSource.hotkey;
        this.nextQuestionNo = aSource.nextQuestionNo;
        this.action = aSource.action;
        this.labelId = aSource.labelId;
        this.valueId = aSource.valueId;
        this.attributeType = aSource.attributeType;
        this.answerText = aSource.answerText;
        this.predefinedValue = aSource.predefinedValue;
        this.answerItems = theItems;
        this.columnSizeType = aSource.columnSizeType;
        this.sortItemsByClientKey = aSource.sortItemsByClientKey;
        this.sortItemsFlag = theFlags;
        // maxValueLength takes the source's undefinedMarker rather than the 127 default.
        this.maxValueLength = aSource.undefinedMarker;
        this.rowHeight = null;
        this.labelAlignment = aSource.labelAlignment;
        this.valueAlignment = aSource.valueAlignment;
        this.labelFontSize = aSource.labelFontSize;
        this.labelFontStyle = aSource.labelFontStyle;
        this.minValue = null;
        this.valueFontSize = aSource.valueFontSize;
        this.valueFontStyle = aSource.valueFontStyle;
        this.defaultValue = null;
        this.colSortDesc = aSource.colSortDesc;
        this.colIndex = aSource.colIndex;
        this.colWidth = aSource.colWidth;
        this.colSearchable = aSource.colSearchable;
        this.colPriority = aSource.colPriority;
        this.colSortable = aSource.colSortable;
        this.groupId = aSource.groupId;
        // isEnabled is taken from the source's ignoreCase field.
        this.isEnabled = aSource.ignoreCase;
        this.valueInfo = null;
        this.valueHint = null;
        this.subText = null;
        this.subLabelAlignment = 0;
        this.subLabelFontSize = 0;
        this.subLabelFontStyle = 0;
        this.maxValue = null;
        this.valueInfoAlignment = 0;
        this.valueInfoFontSize = 0;
        this.valueInfoFontStyle = 0;
        this.decimalPlaces = null;
        this.isVisible = 1;
        this.valueSpacing = 0;
        this.dateFormat = 0;
        this.borderStyle = null;
        this.fillStyle = null;
        this.extraNumber1 = null;
        this.extraNumber2 = null;
        this.extraNumber3 = null;
        this.extraNumber4 = null;
        this.extraFlag = 0;
        this.hasExtension = false;
        this.extensionType = -1;
        this.extensionFlags = 0;
        this.extensionValue1 = -1;
        this.extensionValue2 = -1;
        this.extensionAlign = 2;
        this.extensionStyle = 0;
    }

    /**
     * Orders records by position; non-records compare equal. Subtracting two shorts cannot
     * overflow an int.
     */
    @Override
    public int compareTo(Object aValue) {
        int theResult = 0;
        if ((aValue != null) && (aValue instanceof AnswerRecord)) {
            AnswerRecord theSource = (AnswerRecord) aValue;
            theResult = this.position - theSource.position;
        }
        return theResult;
    }

    @Override
    public String toString() {
        return TextBuilder.begin("answer=[").append("answerID=").append(this.answerId).append("; ").append(
                "clientKey=").append(this.clientKey).append("; ").append("isDummyAnswer=").append(
                this.isDummyAnswer).append("; ").append("position=").append(this.position).append("; ").append(
                "hotkey=").append(this.hotkey).append("; ").append("nextQuestionNo=").append(this.nextQuestionNo)
                .append("; ").append("action=").append(this.action).append("; ").append("answerText=").append(
                        this.answerText).append("; ").append("attributeType=").append(this.attributeType).append("; ")
                .append("predefinedValue=").append(this.predefinedValue).append("; ").append("columnSizeType=")
                .append(this.columnSizeType).append("; ").append("sortItemsByClientKey=").append(
                        this.sortItemsByClientKey).append("; ").append("labelAlignment=").append(this.labelAlignment)
                .append("; ").append("valueAlignment=").append(this.valueAlignment).append("; ").append(
                        "labelFontSize=").append(this.labelFontSize).append("; ").append("valueFontSize=").append(
                        this.valueFontSize).append("; ").append("labelFontStyle=").append(this.labelFontStyle).append(
                        "; ").append("valueFontStyle=").append(this.valueFontStyle).append("; ").append(
                        "subLabelAlignment=").append(this.subLabelAlignment).append("; ").append(
                        "valueInfoAlignment=").append(this.valueInfoAlignment).append("; ").append(
                        "subLabelFontSize=").append(this.subLabelFontSize).append("; ").append("valueInfoFontSize=")
                .append(this.valueInfoFontSize).append("; ").append("subLabelFontStyle=").append(
                        this.subLabelFontStyle).append("; ").append("valueInfoFontStyle=").append(
                        this.valueInfoFontStyle).append("; ").append("subText=").append(this.subText).append("; ")
                .append("valueHint=").append(this.valueHint).append("; ").append("valueInfo=").append(
                        this.valueInfo).append("; ").append("dateFormat=").append(this.dateFormat).append("; ").append(
                        "colSortDesc=").append(this.colSortDesc).append("; ").append("colWidth=").append(this.colWidth)
                .append("; ").append("colIndex=").append(this.colIndex).append("; ").append("colSearchable=").append(
                        this.colSearchable).append("; ").append("colPriority=").append(this.colPriority).append("; ")
                .append("colSortable=").append(this.colSortable).append("; ").append("groupId=").append(
                        this.groupId).append("; ").append("numAnswerItems=").append(this.getAnswerItems().length)
                .append(']').toString();
    }

    /**
     * Reads an answer from a data input stream
     *
     * @param aByteStream        The data input stream
     * @param aDistKey           The distribution key
     * @param aResourceResolver  A resource resolver object
     * @param aResourceDirectory The resource directory
     * @throws Exception If reading fails
     */
    public AnswerRecord(DataInput aByteStream, byte[] aDistKey, ActionResolver aResourceResolver,
                        byte[] aResourceDirectory) throws Exception {

        // Field order below must match the stream layout exactly; any reorder misreads every later
        // field.
        short theCount;
        byte[] theExtendedKey;
        byte theFlags1;
        byte theFlags2;
        byte theFlags3;

        // Varints are narrowed to short, so values outside the short range wrap.
        this.answerId = (short) SerialCodec.readVarInt(aByteStream);
        this.position = (short) SerialCodec.readVarInt(aByteStream);
        this.hotkey = SerialCodec.readString(aByteStream);
        // The per-answer key suffix includes the position, so position must be read before any
        // encoded text.
        byte[] encKey = {65, (byte) (position >> 8), (byte) (position >> 0)};
        theExtendedKey = StringUtils2.concatTwo(aResourceDirectory, encKey);
        // Each text field uses its own sub-key index (0-6 here, 13-14 for items); swapping indices
        // garbles the text.
        this.clientKey = aResourceResolver.transformToString(SerialCodec.readByteArray(aByteStream), StringUtils2.copyWithAppendedByte(theExtendedKey, (byte) 3));
        this.nextQuestionNo = (short) SerialCodec.readVarInt(aByteStream);
        this.answerText = aResourceResolver.transformToString(SerialCodec.readByteArray(aByteStream), StringUtils2.copyWithAppendedByte(theExtendedKey, (byte) 0));
        this.attributeType = aByteStream.readByte();
        this.predefinedValue = aResourceResolver.transformToString(SerialCodec.readByteArray(aByteStream), StringUtils2.copyWithAppendedByte(theExtendedKey, (byte) 1));
        // Applied between predefinedValue and maxValueLength; it reads nothing from the stream.
        aResourceResolver.transform(aDistKey, StringUtils2.copyWithAppendedByte(theExtendedKey, (byte) 2));
        this.maxValueLength = aByteStream.readByte();

        // Compressed data section
        theCount = (short) SerialCodec.readVarInt(aByteStream);
        theFlags1 = aByteStream.readByte();
        theFlags2 = aByteStream.readByte();
        this.colIndex = aByteStream.readByte();
        this.colWidth = aByteStream.readByte();
        theFlags3 = aByteStream.readByte();
        this.groupId = aByteStream.readByte();
        this.colPriority = aByteStream.readByte();

        // Availability flags
        this.isDummyAnswer = (theFlags1 & 0x01) == 1;

        // Answer presentation flags
        this.labelAlignment = (byte) ((theFlags1 >>> 1) & 3);
        this.valueAlignment = (byte) ((theFlags1 >>> 3) & 3);
        // Unsigned shift then masking keeps only three bits, so a negative byte still gives 0-7.
        this.action = (byte) ((theFlags1 >>> 5) & 7);

        // Action codes 5-7 map to 17-19; 0-4 are kept as is.
        if (this.action >= 5) {
            this.action += 12;
        }

        // Enabled flag
        this.isEnabled = (theFlags2 & 0x01) == 1;

        // Answer text representation flags
        this.sortItemsByClientKey = (byte) ((theFlags2 >>> 7) & 1) == 1;
        this.columnSizeType = (byte) ((theFlags2 >>> 5) & 3);
        this.labelFontSize = (byte) ((theFlags2 >>> 3) & 3);
        this.labelFontStyle = (byte) ((theFlags2 >>> 1) & 3);

        // Column flags
        this.colSearchable = (theFlags3 & 0x01) == 1;
        this.colSortDesc = ((theFlags3 >>> 1) & 0x01) == 1;
        this.colSortable = ((theFlags3 >>> 2) & 0x01) == 1;
        this.isVisible = (byte) ((theFlags3 >>> 3) & 0x01);
        this.valueFontStyle = (byte) ((theFlags3 >>> 4) & 3);
        this.valueFontSize = (byte) ((theFlags3 >>> 6) & 3);

        byte theFlags4a = aByteStream.readByte();
        // Each of these flag bytes packs four 2-bit fields, lowest bits first.
        this.sortItemsFlag = (byte) ((theFlags4a >>> 0) & 3);
        this.subLabelFontStyle = (byte) ((theFlags4a >>> 2) & 3);
        this.subLabelFontSize = (byte) ((theFlags4a >>> 4) & 3);
        this.subLabelAlignment = (byte) ((theFlags4a >>> 6) & 3);

        byte theFlags4b = aByteStream.readByte();
        this.valueInfoFontStyle = (byte) ((theFlags4b >>> 0) & 3);
        this.valueInfoFontSize = (byte) ((theFlags4b >>> 2) & 3);
        this.valueInfoAlignment = (byte) ((theFlags4b >>> 4) & 3);
        this.valueSpacing = (byte) ((theFlags4b >>> 6) & 3);

        byte theFlags4c = aByteStream.readByte();
        this.dateFormat = (byte) ((theFlags4c >>> 0) & 3);
        // Only bits 0-3 of this byte are used.
        this.extraFlag = (byte) ((theFlags4c >>> 2) & 1);

        this.rowHeight = SerialCodec.readNullableByte(aByteStream);
        this.borderStyle = SerialCodec.readNullableByte(aByteStream);
        this.fillStyle = SerialCodec.readNullableByte(aByteStream);
        this.labelId = SerialCodec.readVarInt(aByteStream);
        this.valueId = SerialCodec.readVarInt(aByteStream);
        this.subText = aResourceResolver.transformToString(SerialCodec.readByteArray(aByteStream), StringUtils2.copyWithAppendedByte(theExtendedKey, (byte) 4));
        // valueHint is read before valueInfo, matching the stream order.
        this.valueHint = aResourceResolver.transformToString(SerialCodec.readByteArray(aByteStream), StringUtils2.copyWithAppendedByte(theExtendedKey, (byte) 6));
        this.valueInfo = aResourceResolver.transformToString(SerialCodec.readByteArray(aByteStream), StringUtils2.copyWithAppendedByte(theExtendedKey, (byte) 5));

        // Optional extension section
        this.hasExtension = aByteStream.readBoolean();
        if (this.hasExtension) {
            this.extensionType = aByteStream.readByte();
            byte v = aByteStream.readByte();
            this.extensionFlags = (byte) ((v >>> 0) & 3);
            this.extensionAlign = (byte) ((v >>> 2) & 3);
            this.extensionStyle = (byte) ((v >>> 4) & 3);
            this.extensionValue1 = aByteStream.readByte();
            this.extensionValue2 = aByteStream.readByte();
        }

        this.minValue = SerialCodec.readNullableInt(aByteStream);
        this.maxValue = SerialCodec.readNullableInt(aByteStream);
        this.defaultValue = SerialCodec.readNullableInt(aByteStream);
        this.decimalPlaces = SerialCodec.readNullableInt(aByteStream);
        // extraNumber4 comes before extraNumber1-3 in the stream.
        this.extraNumber4 = SerialCodec.readNullableInt(aByteStream);
        this.extraNumber1 = SerialCodec.readNullableInt(aByteStream);
        this.extraNumber2 = SerialCodec.readNullableInt(aByteStream);
        this.extraNumber3 = SerialCodec.readNullableInt(aByteStream);

        // Normalise the column size attribute
        this.columnSizeType++;

        // Stream the items
        this.answerItems = new AnswerItem[theCount];
        // Items inherit the record's client-key sort flag so they sort consistently.
        for (int i = 0; i < theCount; i++) {
            this.answerItems[i] = new AnswerItem(aByteStream, aResourceResolver, theExtendedKey);
            this.answerItems[i].sortByKey = this.sortItemsByClientKey;
        }
    }

    /**
     * Default constructor
     */
    public AnswerRecord() {
    }

    /**
     * The column index
     */
    public byte colIndex;

    /**
     * The column width
     */
    public byte colWidth;
}
