/*
 * Holds one answer definition: its text, next question, action code, column and sort settings,
 * many optional layout, icon, chart and voice fields, and its list of AnswerItem choices.
 * Instances come from three sources. One is a DataInput stream, where encrypted strings are
 * decoded through an ActionResolver with keys derived from the session key and the answer's
 * position. Another is an AnswerRecord, whose fields are mapped over with fixed defaults added.
 * The third is a shallow copy of another Answer given a new item list. The stream constructor must
 * read fields in exactly the order they were written, and it passes its derived key on to each
 * AnswerItem it reads.
 */
package app.masterdata;

import app.dispatch.TextBuilder;
import app.model4.Sortable;
import app.synevel.AnswerRecord;
import app.serial.SerialCodec;
import app.util3.StringUtils2;
import java.io.DataInput;
import cipher.ActionResolver;

public class Answer implements Sortable // The answer data type.
{
	public String answerText;
	public short answerID;
	public String clientKey;
	public String predefinedValue;
	public short position;
	public String hotkey;
	public short nextQuestionNo;
	/**
	 * When read from a stream this comes from a 3-bit code with 5 to 7 moved up by 12, so it is
	 * one of 0 to 4 or 17 to 19.
	 */
	public byte action;
	/**
	 * Filled by transforming the template key given to the stream constructor, not by reading
	 * bytes from the stream.
	 */
	public byte[] rawData;
	public AnswerItem[] answerItems;
	/**
	 * Set independently of answerItems, so it need not equal the array length; toString prints the
	 * array length instead.
	 */
	public Byte numAnswerItems;
	public Byte radioButtonGroupId;
	public Byte radioButtonStyle;

	public boolean isDummyAnswer;
	public byte attributeType = 0;
	public byte colPriority;
	public boolean colSearchable;
	public boolean colSortable;
	public byte groupId;
	public byte colIndex;
	public byte colWidth;
	/**
	 * The stream constructor overwrites this default with a raw byte and the record constructor
	 * with the record's maxValueLength.
	 */
	public byte ignored = (byte) 127;
	public boolean isHidden;
	public boolean isLocked;
	public boolean isRequired;
	/**
	 * groupX and groupY are varints on the stream; from a record they take labelId and valueId.
	 */
	public int groupX;
	public int groupY;
	public Byte columnSizeType;
	public boolean sortItemsByClientKey;
	public byte borderType;
	public Byte labelAlignment;
	public Byte labelFontSize;
	public Byte labelFontStyle;
	public Integer widthCode;
	public Byte valueAlignment;
	public Byte valueFontSize;
	public Byte valueFontStyle;
	public Integer alignCode;
	public String valueHint;
	public Byte valueHintTextFontSize;
	public Byte valueHintTextFontStyle;
	public String subText;
	public Byte subLabelAlignment;
	public Byte subLabelFontSize;
	public Byte subLabelFontStyle;
	public String valueInfo;
	public Byte valueInfoAlignment;
	public Byte valueInfoFontSize;
	public Byte valueInfoFontStyle;
	public boolean hasIcon;
	public Byte dateFormat;
	public byte sortOrder;
	public boolean colSortDesc;
	public byte sortMode;
	public byte orientation;
	public Byte labelVerticalAlignment;
	public Byte valueVerticalAlignment;
	/**
	 * The extra fields keep these initial values whenever hasExtra is false, because the stream
	 * constructor reads them only when that flag is set.
	 */
	public boolean hasExtra = false;
	public byte extraType = -1;
	public byte extraFlags = 0;
	public byte extraValue = -1;
	public byte extraValue2 = -1;
	public byte extraCount = 2;
	public byte extraMode = 0;
	public Integer heightCode;
	public Integer spacingCode;
	public Byte fillStyle;
	public Byte maxValue;
	public Integer precisionValue;
	public Integer rangeStart;
	public Integer rangeEnd;
	public Integer stepValue;
	public Byte iconSize;
	public Byte iconAlign;
	public Byte iconStyle;
	public Float scaleX;
	public Float scaleY;
	public String format;
	public Float weight;
	public Integer answerCount;
	public Byte chartId;
	public Byte dataColumnId;
	public Byte axisId;
	public Byte xAxisId;
	public Byte yAxisId;
	public Byte axisDataType;
	public Float axisTickCount;
	public boolean showIcon;
	public String voiceCommand;
	public boolean useAnswerTextAsVoiceCommand;
	/**
	 * Four entries in top, right, bottom, left order, as toString labels them; entries may be
	 * null. toString reads indexes 0 to 3, so any non-null array here needs length four.
	 */
	public Byte[] margins;
	public Byte[] paddings;
	/**
	 * A 3-bit value, 0 to 7, taken from bits 4 to 6 of the third flag byte.
	 */
	public byte answerFlags;



	/*
	 * Class building methods.
	 */ 

	public Answer(Answer source, AnswerItem[] answerItems){
		// Shallow copy: array fields such as rawData, margins and paddings are shared with source,
		// so changing an element through either object is seen by both. The item list comes from
		// the answerItems argument instead of source, and its length may differ from the copied
		// numAnswerItems.
		this.answerID = source.answerID;
		this.clientKey = source.clientKey;
		this.position = source.position;
		this.hotkey = source.hotkey;
		this.nextQuestionNo = source.nextQuestionNo;
		this.action = source.action;
		this.groupX = source.groupX;
		this.groupY = source.groupY;
		this.answerText = source.answerText;
		this.rawData = source.rawData;
		this.predefinedValue = source.predefinedValue;
		this.attributeType = source.attributeType;
		this.isDummyAnswer = source.isDummyAnswer;
		this.columnSizeType = source.columnSizeType;
		this.ignored = source.ignored;
		this.sortItemsByClientKey = source.sortItemsByClientKey;
		this.borderType = source.borderType;
		this.numAnswerItems = source.numAnswerItems;
		this.labelAlignment = source.labelAlignment;
		this.valueAlignment = source.valueAlignment;
		this.labelFontSize = source.labelFontSize;
		this.labelFontStyle = source.labelFontStyle;
		this.widthCode = source.widthCode;
		this.valueFontSize = source.valueFontSize;
		this.valueFontStyle = source.valueFontStyle;
		this.alignCode = source.alignCode;
		this.colSortDesc = source.colSortDesc;
		this.colIndex = source.colIndex;
		this.colWidth = source.colWidth;
		this.colSearchable = source.colSearchable;
		this.colPriority = source.colPriority;
		this.colSortable = source.colSortable;
		this.groupId = source.groupId;
		this.hasExtra = source.hasExtra;
		this.extraType = source.extraType;
		this.extraFlags = source.extraFlags;
		this.extraValue = source.extraValue;
		this.extraValue2 = source.extraValue2;
		this.extraCount = source.extraCount;
		this.extraMode = source.extraMode;
		this.margins = source.margins;
		this.paddings = source.paddings;
		this.answerItems = answerItems;
		this.valueVerticalAlignment = source.valueVerticalAlignment;
		this.labelVerticalAlignment = source.labelVerticalAlignment;
		this.radioButtonGroupId = source.radioButtonGroupId;
		this.radioButtonStyle = source.radioButtonStyle;
		this.scaleX = source.scaleX;
		this.scaleY = source.scaleY;
		this.format = source.format;
		this.weight = source.weight;
		this.iconSize = source.iconSize;
		this.iconAlign = source.iconAlign;
		this.iconStyle = source.iconStyle;
		this.showIcon = source.showIcon;
		this.chartId = source.chartId;
		this.dataColumnId = source.dataColumnId;
		this.axisId = source.axisId;
		this.xAxisId = source.xAxisId;
		this.yAxisId = source.yAxisId;
		this.axisDataType = source.axisDataType;
		this.axisTickCount = source.axisTickCount;
		this.voiceCommand = source.voiceCommand;
		this.useAnswerTextAsVoiceCommand = source.useAnswerTextAsVoiceCommand;
		this.answerFlags = source.answerFlags;
		this.answerCount = source.answerCount;
		this.isHidden = source.isHidden;
		this.isLocked = source.isLocked;
		this.isRequired = source.isRequired;
		this.rangeStart = source.rangeStart;
		this.rangeEnd = source.rangeEnd;
		this.stepValue = source.stepValue;

		this.precisionValue = source.precisionValue;
		this.sortOrder = source.sortOrder;
		this.sortMode = source.sortMode;
		this.dateFormat = source.dateFormat;
		this.fillStyle = source.fillStyle;
		this.maxValue = source.maxValue;
		this.heightCode = source.heightCode;
		this.spacingCode = source.spacingCode;
		this.orientation = source.orientation;
		this.valueHint = source.valueHint;
		this.valueHintTextFontSize = source.valueHintTextFontSize;
		this.valueHintTextFontStyle = source.valueHintTextFontStyle;
		this.subText = source.subText;
		this.subLabelAlignment = source.subLabelAlignment;
		this.subLabelFontSize = source.subLabelFontSize;
		this.subLabelFontStyle = source.subLabelFontStyle;
		this.valueInfo = source.valueInfo;
		this.valueInfoAlignment = source.valueInfoAlignment;
		this.valueInfoFontSize = source.valueInfoFontSize;
		this.valueInfoFontStyle = source.valueInfoFontStyle;

		this.hasIcon = source.hasIcon;

	}


	/**
	 * Returns an empty array instead of null so callers and toString can take the length or loop
	 * without a null check; a non-null array is returned as is.
	 */
	public AnswerItem[] getAnswerItems()
	{
		if (this.answerItems == null) return new AnswerItem[0];
		return this.answerItems;
	}


	/**
	 * Orders answers by ascending position. Both shorts widen to int before subtracting, so the
	 * difference cannot overflow; positions 3 and 7 give -4. A null or non-Answer argument yields
	 * 0 and so ranks equal to this answer.
	 */
	@Override
	public int compareTo(Object obj)
	{
		// Sort by position.
		if (obj == null || !(obj instanceof Answer)) return 0;
		Answer answer2 = (Answer) obj;
		return (this.position - answer2.position);
	}


	/**
	 * Margins are printed only when the array exists, and the radio group id only when set; the
	 * item count comes from getAnswerItems, so a null list shows as 0.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = TextBuilder.start("answer=[answerID=");
		buf.append(this.answerID);
		buf.append("; clientKey=");
		buf.append(this.clientKey);
		buf.append("; isDummyAnswer=");
		buf.append(this.isDummyAnswer);
		buf.append("; position=");
		buf.append(this.position);
		buf.append("; hotkey=");
		buf.append(this.hotkey);
		buf.append("; nextQuestionNo=");
		buf.append(this.nextQuestionNo);
		buf.append("; action=");
		buf.append(this.action);
		buf.append("; answerText=");
		buf.append(this.answerText);
		buf.append("; attributeType=");
		buf.append(this.attributeType);
		buf.append("; predefinedValue=");
		buf.append(this.predefinedValue);
		buf.append("; columnSizeType=");
		buf.append(this.columnSizeType);
		buf.append("; sortItemsByClientKey=");
		buf.append(this.sortItemsByClientKey);
		buf.append("; labelAlignment=");
		buf.append(this.labelAlignment);
		buf.append("; valueAlignment=");
		buf.append(this.valueAlignment);
		buf.append("; labelFontSize=");
		buf.append(this.labelFontSize);
		buf.append("; valueFontSize=");
		buf.append(this.valueFontSize);
		buf.append("; labelFontStyle=");
		buf.append(this.labelFontStyle);
		buf.append("; valueFontStyle=");
		buf.append(this.valueFontStyle);
		buf.append("; subLabelAlignment=");
		buf.append(this.subLabelAlignment);
		buf.append("; valueInfoAlignment=");
		buf.append(this.valueInfoAlignment);
		buf.append("; subLabelFontSize=");
		buf.append(this.subLabelFontSize);
		buf.append("; valueInfoFontSize=");
		buf.append(this.valueInfoFontSize);
		buf.append("; subLabelFontStyle=");
		buf.append(this.subLabelFontStyle);
		buf.append("; valueInfoFontStyle=");
		buf.append(this.valueInfoFontStyle);
		buf.append("; subText=");
		buf.append(this.subText);
		buf.append("; valueHint=");
		buf.append(this.valueHint);
		buf.append("; valueHintTextFontSize=");
		buf.append(this.valueHintTextFontSize);
		buf.append("; valueHintTextFontStyle=");
		buf.append(this.valueHintTextFontStyle);
		buf.append("; valueInfo=");
		buf.append(this.valueInfo);
		buf.append("; dateFormat=");
		buf.append(this.dateFormat);
		buf.append("; colSortDesc=");
		buf.append(this.colSortDesc);
		buf.append("; colWidth=");
		buf.append(this.colWidth);
		buf.append("; colIndex=");
		buf.append(this.colIndex);
		buf.append("; colSearchable=");
		buf.append(this.colSearchable);
		buf.append("; colPriority=");
		buf.append(this.colPriority);
		buf.append("; colSortable=");
		buf.append(this.colSortable);
		buf.append("; groupId=");
		buf.append(this.groupId);
		if (this.margins != null){
			buf.append("; marginTop=");
			buf.append(this.margins[0]);
			buf.append("; marginRight=");
			buf.append(this.margins[1]);
			buf.append("; marginBottom=");
			buf.append(this.margins[2]);
			buf.append("; marginLeft=");
			buf.append(this.margins[3]);
		}
		buf.append("; valueVerticalAlignment=");
		buf.append(this.valueVerticalAlignment);
		buf.append("; labelVerticalAlignment=");
		buf.append(this.labelVerticalAlignment);
		if (this.radioButtonGroupId != null){
			buf.append("; radioButtonGroupId=");
			buf.append(this.radioButtonGroupId);
		}
		buf.append("; numAnswerItems=");
		buf.append(getAnswerItems().length);
		buf.append(']');
		buf.append("; chartId=");
		buf.append(this.chartId);
		buf.append("; dataColumnId=");
		buf.append(this.dataColumnId);
		buf.append("; aixsId=");
		buf.append(this.axisId);
		buf.append("; xAxisId=");
		buf.append(this.xAxisId);
		buf.append("; yAxisId=");
		buf.append(this.yAxisId);
		buf.append("; axisDataType=");
		buf.append(this.axisDataType);
		buf.append("; axisTickCount=");
		buf.append(this.axisTickCount);
		buf.append("; voiceCommand=");
		buf.append(this.voiceCommand);
		buf.append("; useAnswerTextAsVoiceCommand=");
		buf.append(this.useAnswerTextAsVoiceCommand);

		return buf.toString();
	}



	/*
	 * Serialization methods.
	 */ 

	public Answer(DataInput dis, byte[] templateKey, ActionResolver resolver, byte[] sessionKey) throws Exception
	{
		// Reads fields in a fixed wire order; every read advances the stream, so adding, removing
		// or reordering any read shifts all later fields. Both varints are cast to short, keeping
		// only their low 16 bits.
		this.answerID = (short) SerialCodec.readVarInt(dis);
		this.position = (short) SerialCodec.readVarInt(dis);

		this.hotkey = SerialCodec.readString(dis);

		// Per-answer context: the byte 'A' followed by the position's high and low bytes, so
		// position 258 gives 'A', 1, 2. Appended to the session key, it forms derivedKey, which
		// differs for every position.
		byte[] derivedCtx = new byte[3];
		derivedCtx[0] = (byte) 'A';
		derivedCtx[1] = (byte) (this.position >> 8);
		derivedCtx[2] = (byte) (this.position >> 0);
		byte[] derivedKey = StringUtils2.concatTwo(sessionKey, derivedCtx);

		// Each encrypted string gets its own key: derivedKey with one distinct trailing byte per
		// field. Each suffix byte must stay paired with its field as the writer used it.
		this.clientKey = resolver.transformToString(SerialCodec.readByteArray(dis), StringUtils2.copyWithAppendedByte(derivedKey, (byte) 3));
		this.nextQuestionNo = (short) SerialCodec.readVarInt(dis);
		this.answerText = resolver.transformToString(SerialCodec.readByteArray(dis), StringUtils2.copyWithAppendedByte(derivedKey, (byte) 0));

		this.attributeType = dis.readByte();
		this.predefinedValue = resolver.transformToString(SerialCodec.readByteArray(dis), StringUtils2.copyWithAppendedByte(derivedKey, (byte) 1));
		// Consumes nothing from the stream; the template key is transformed under derivedKey plus
		// its own suffix byte.
		this.rawData = resolver.transform(templateKey, StringUtils2.copyWithAppendedByte(derivedKey, (byte) 2));

		this.ignored = dis.readByte();
		// The item count is read here, but the items themselves come last, after voiceCommand.
		short len = (short) SerialCodec.readVarInt(dis);

		// First flag byte: bit 0 is isDummyAnswer, bits 1 to 4 are the column and sort flags, and
		// bits 5 to 7 are the action code.
		byte flags1 = dis.readByte();
		this.isDummyAnswer = (flags1 & 1) == 1;
		// flags1u is still a byte, so each shift works on a sign-extended int. The masks
		// afterwards keep only the wanted bits, so the results match those of the unsigned byte;
		// for 0xE0 the action bits give 7.
		byte flags1u = (byte) (0xFF & flags1);
		this.colSearchable = (((flags1u) >>> 1) & 1) == 1;
		this.colSortDesc = (((flags1u) >>> 2) & 1) == 1;
		this.colSortable = (((flags1u) >>> 3) & 1) == 1;
		this.sortItemsByClientKey = (((flags1u) >>> 4) & 1) == 1;
		byte action = (byte) (0x07 & ((flags1u) >>> 5));
		// Codes 0 to 4 pass unchanged and 5 to 7 become 17 to 19; 6, for example, becomes 18.
		if (action >= 5) action += 12;
		this.action = action;

		// Second flag byte: bit 0 sortOrder, bit 1 hasIcon, bit 2 orientation, bit 3 showIcon,
		// bits 4 and 5 sortMode, bits 6 and 7 borderType.
		byte flags2 = dis.readByte();
		this.sortOrder = (byte) (1 & flags2);
		byte flags2u = (byte) (0xFF & flags2);
		this.hasIcon = (((flags2u) >>> 1) & 1) == 1;
		this.orientation = (byte) (1 & ((flags2u) >>> 2));
		this.showIcon = (((flags2u) >>> 3) & 1) == 1;
		this.sortMode = (byte) (3 & ((flags2u) >>> 4));
		this.borderType = (byte) (3 & ((flags2u) >>> 6));

		// Third flag byte: bit 7 is the voice flag, bits 4 to 6 answerFlags, and bits 3, 2 and 1
		// hidden, locked and required; bit 0 is not read.
		byte flags3u = (byte) (0xFF & dis.readByte());
		this.useAnswerTextAsVoiceCommand = (((flags3u) >>> 7) & 1) == 1;
		this.answerFlags = (byte) (7 & ((flags3u) >>> 4));
		this.isHidden = (((flags3u) >>> 3) & 1) == 1;
		this.isLocked = (((flags3u) >>> 2) & 1) == 1;
		this.isRequired = (((flags3u) >>> 1) & 1) == 1;

		// Sixteen optional style bytes, each read through readNullableByte so absent values stay
		// null.
		this.columnSizeType = SerialCodec.readNullableByte(dis);
		this.labelAlignment = SerialCodec.readNullableByte(dis);
		this.labelFontSize = SerialCodec.readNullableByte(dis);
		this.labelFontStyle = SerialCodec.readNullableByte(dis);
		this.valueAlignment = SerialCodec.readNullableByte(dis);
		this.valueFontSize = SerialCodec.readNullableByte(dis);
		this.valueFontStyle = SerialCodec.readNullableByte(dis);
		this.subLabelAlignment = SerialCodec.readNullableByte(dis);
		this.subLabelFontSize = SerialCodec.readNullableByte(dis);
		this.subLabelFontStyle = SerialCodec.readNullableByte(dis);
		this.valueInfoAlignment = SerialCodec.readNullableByte(dis);
		this.valueInfoFontSize = SerialCodec.readNullableByte(dis);
		this.valueInfoFontStyle = SerialCodec.readNullableByte(dis);
		this.valueHintTextFontSize = SerialCodec.readNullableByte(dis);
		this.valueHintTextFontStyle = SerialCodec.readNullableByte(dis);
		this.dateFormat = SerialCodec.readNullableByte(dis);

		// A leading true means one shared value for all four sides; false means four separate
		// values in top, right, bottom, left order. Either way the array gets four entries.
		this.margins = new Byte[4];
		if (dis.readBoolean()){
			Byte v = SerialCodec.readNullableByte(dis);
			this.margins[0] = v;
			this.margins[1] = v;
			this.margins[2] = v;
			this.margins[3] = v;
		}else{
			this.margins[0] = SerialCodec.readNullableByte(dis);
			this.margins[1] = SerialCodec.readNullableByte(dis);
			this.margins[2] = SerialCodec.readNullableByte(dis);
			this.margins[3] = SerialCodec.readNullableByte(dis);
		}

		// Same compact one-or-four encoding as margins.
		this.paddings = new Byte[4];
		if (dis.readBoolean()){
			Byte v = SerialCodec.readNullableByte(dis);
			this.paddings[0] = v;
			this.paddings[1] = v;
			this.paddings[2] = v;
			this.paddings[3] = v;
		}else{
			this.paddings[0] = SerialCodec.readNullableByte(dis);
			this.paddings[1] = SerialCodec.readNullableByte(dis);
			this.paddings[2] = SerialCodec.readNullableByte(dis);
			this.paddings[3] = SerialCodec.readNullableByte(dis);
		}

		this.labelVerticalAlignment = SerialCodec.readNullableByte(dis);
		this.valueVerticalAlignment = SerialCodec.readNullableByte(dis);

		this.groupId = dis.readByte();
		this.colPriority = dis.readByte();
		this.colIndex = dis.readByte();
		this.colWidth = dis.readByte();
		this.numAnswerItems = SerialCodec.readNullableByte(dis);

		this.fillStyle = SerialCodec.readNullableByte(dis);
		this.maxValue = SerialCodec.readNullableByte(dis);

		this.groupX = SerialCodec.readVarInt(dis);
		this.groupY = SerialCodec.readVarInt(dis);

		this.subText = resolver.transformToString(SerialCodec.readByteArray(dis), StringUtils2.copyWithAppendedByte(derivedKey, (byte) 4));
		this.valueHint = resolver.transformToString(SerialCodec.readByteArray(dis), StringUtils2.copyWithAppendedByte(derivedKey, (byte) 6));
		this.valueInfo = resolver.transformToString(SerialCodec.readByteArray(dis), StringUtils2.copyWithAppendedByte(derivedKey, (byte) 5));

		// The four extra fields are present on the stream only when this flag is true; otherwise
		// they keep the field initializer defaults.
		this.hasExtra = dis.readBoolean();
		if (this.hasExtra){
			this.extraType = dis.readByte();
			// One byte packs three 2-bit values: bits 0-1 extraFlags, bits 2-3 extraCount, bits
			// 4-5 extraMode. 0x1B gives 3, 2 and 1.
			byte extra = dis.readByte();
			this.extraFlags = (byte) (3 & ((0xFF & extra) >>> 0));
			this.extraCount = (byte) (3 & ((0xFF & extra) >>> 2));
			this.extraMode = (byte) (3 & ((0xFF & extra) >>> 4));
			this.extraValue = dis.readByte();
			this.extraValue2 = dis.readByte();
		}

		this.widthCode = SerialCodec.readNullableInt(dis);
		this.heightCode = SerialCodec.readNullableInt(dis);
		this.alignCode = SerialCodec.readNullableInt(dis);
		this.spacingCode = SerialCodec.readNullableInt(dis);

		this.precisionValue = SerialCodec.readNullableInt(dis);
		this.rangeStart = SerialCodec.readNullableInt(dis);
		this.rangeEnd = SerialCodec.readNullableInt(dis);
		this.stepValue = SerialCodec.readNullableInt(dis);

		this.radioButtonGroupId = SerialCodec.readNullableByte(dis);
		this.radioButtonStyle = SerialCodec.readNullableByte(dis);

		this.scaleX = SerialCodec.readNullableFloat(dis);
		this.scaleY = SerialCodec.readNullableFloat(dis);

		this.format = SerialCodec.readString(dis);

		this.weight = SerialCodec.readNullableFloat(dis);

		this.iconSize = SerialCodec.readNullableByte(dis);
		this.iconAlign = SerialCodec.readNullableByte(dis);
		this.iconStyle = SerialCodec.readNullableByte(dis);

		this.answerCount = SerialCodec.readNullableInt(dis);

		this.chartId = SerialCodec.readNullableByte(dis);
		this.dataColumnId = SerialCodec.readNullableByte(dis);
		this.axisId = SerialCodec.readNullableByte(dis);
		this.xAxisId = SerialCodec.readNullableByte(dis);
		this.yAxisId = SerialCodec.readNullableByte(dis);
		this.axisDataType = SerialCodec.readNullableByte(dis);
		this.axisTickCount = SerialCodec.readNullableFloat(dis);

		this.voiceCommand = SerialCodec.readString(dis);

		// Items are read with the same derivedKey and take this answer's sortItemsByClientKey, so
		// their compareTo uses key or value to match. A negative count makes array creation throw
		// NegativeArraySizeException.
		this.answerItems = new AnswerItem[len];
		for (int i = 0; i < len; ++i) {
			this.answerItems[i] = new AnswerItem(dis, resolver, derivedKey);
			this.answerItems[i].sortByKey = this.sortItemsByClientKey;
		}
	}


	/**
	 * Sets the same defaults as the field initializers and leaves everything else null, zero or
	 * false, including answerItems, which getAnswerItems then reports as empty.
	 */
	public Answer()
	{
		this.attributeType = 0;
		this.ignored = (byte) 127;
		this.hasExtra = false;
		this.extraType = -1;
		this.extraFlags = 0;
		this.extraValue = -1;
		this.extraValue2 = -1;
		this.extraCount = 2;
		this.extraMode = 0;
	}

	/**
	 * Builds an answer from an AnswerRecord: items and scalar fields are mapped over, several
	 * layout fields get fixed values, and the chart, icon alignment, scale and voice fields are
	 * cleared.
	 */
	public Answer(AnswerRecord answerRecord){

		this.attributeType = 0;
		this.ignored = (byte) 127;
		this.hasExtra = false;
		this.extraType = -1;
		this.extraFlags = 0;
		this.extraValue = -1;
		this.extraValue2 = -1;
		this.extraCount = 2;
		this.extraMode = 0;

		// Build answer items.
		int numAnswerItems = answerRecord.getAnswerItems().length;
		// Each item's key falls back to its value when the record key is empty, so key is
		// non-empty whenever value is; the voice command is null and its flag is off.
		AnswerItem[] answerItems = new AnswerItem[numAnswerItems];
		for (int i = 0; i < numAnswerItems; i++) {
			app.synevel.AnswerItem ai2 = answerRecord.getAnswerItems()[i];
			AnswerItem answerItem = new AnswerItem(StringUtils2.isEmpty(ai2.key) ? ai2.value : ai2.key, 
					ai2.value, ai2.sortByKey, null, false);
			answerItems[i] = answerItem;
		}

		// Add fields.

		byte attributeType = answerRecord.attributeType;
		// Attribute types 1, 3 and 4 get icon size 5; all others get 0.
		int iconSize = 0;
		if (attributeType == 1 ||
			attributeType == 3 ||
			attributeType == 4) iconSize = 5;

		this.answerID = answerRecord.answerId;
		this.clientKey = answerRecord.clientKey;
		this.isDummyAnswer = answerRecord.isDummyAnswer;
		this.position = answerRecord.position;
		this.hotkey = answerRecord.hotkey;
		this.nextQuestionNo = answerRecord.nextQuestionNo;
		this.action = answerRecord.action;
		// Several fields take values from record fields with other names, for example groupX from
		// labelId, borderType from sortItemsFlag and hasIcon from isEnabled; keep these pairings
		// when editing either side.
		this.groupX = answerRecord.labelId;
		this.groupY = answerRecord.valueId;
		this.answerText = answerRecord.answerText;
		this.attributeType = attributeType;
		this.predefinedValue = answerRecord.predefinedValue;
		this.answerItems = answerItems;

		// new Byte always yields an object, so on this path columnSizeType is never null, unlike
		// the nullable read in the stream constructor.
		this.columnSizeType = new Byte(answerRecord.columnSizeType);
		this.sortItemsByClientKey = answerRecord.sortItemsByClientKey;
		this.borderType = answerRecord.sortItemsFlag;
		this.ignored = answerRecord.maxValueLength;
		this.numAnswerItems = answerRecord.rowHeight;
		this.labelAlignment = answerRecord.labelAlignment;
		this.valueAlignment = answerRecord.valueAlignment;
		this.labelFontSize = answerRecord.labelFontSize;
		this.labelFontStyle = answerRecord.labelFontStyle;
		this.widthCode = answerRecord.minValue;
		this.valueFontSize = answerRecord.valueFontSize;
		this.valueFontStyle = answerRecord.valueFontStyle;
		this.alignCode = answerRecord.defaultValue;
		this.colSortDesc = answerRecord.colSortDesc;
		this.colIndex = answerRecord.colIndex;
		this.colWidth = answerRecord.colWidth;
		this.colSearchable = answerRecord.colSearchable;
		this.colPriority = answerRecord.colPriority;
		this.colSortable = answerRecord.colSortable;
		this.groupId = answerRecord.groupId;
		this.hasIcon = answerRecord.isEnabled;
		this.valueHint = answerRecord.valueHint;
		this.valueHintTextFontSize = (byte) 1;
		this.valueHintTextFontStyle = (byte) 2;
		this.subText = answerRecord.subText;
		this.subLabelAlignment = answerRecord.subLabelAlignment;
		this.subLabelFontSize = answerRecord.subLabelFontSize;
		this.subLabelFontStyle = answerRecord.subLabelFontStyle;
		this.heightCode = answerRecord.maxValue;
		this.valueInfo = answerRecord.valueInfo;
		this.valueInfoAlignment = answerRecord.valueInfoAlignment;
		this.valueInfoFontSize = answerRecord.valueInfoFontSize;
		this.valueInfoFontStyle = answerRecord.valueInfoFontStyle;
		this.spacingCode = answerRecord.decimalPlaces;
		this.sortOrder = answerRecord.isVisible;
		this.sortMode = answerRecord.valueSpacing;
		this.dateFormat = answerRecord.dateFormat;
		this.fillStyle = answerRecord.borderStyle;
		this.maxValue = answerRecord.fillStyle;
		this.rangeStart = answerRecord.extraNumber1;
		this.rangeEnd = answerRecord.extraNumber2;
		this.stepValue = answerRecord.extraNumber3;
		this.precisionValue = answerRecord.extraNumber4;
		this.orientation = answerRecord.extraFlag;
		this.hasExtra = answerRecord.hasExtension;
		this.extraType = answerRecord.extensionType;
		this.extraFlags = answerRecord.extensionFlags;
		this.extraValue = answerRecord.extensionValue1;
		this.extraValue2 = answerRecord.extensionValue2;
		this.extraCount = answerRecord.extensionAlign;
		this.extraMode = answerRecord.extensionStyle;
		// Four null entries, so toString prints every margin side as null rather than skipping the
		// margins.
		this.margins = new Byte[4];
		this.paddings = new Byte[4];
		// Both vertical alignments are fixed to 1, just as the hint font size and style were fixed
		// to 1 and 2 above, whatever the record holds.
		this.valueVerticalAlignment = (byte) 1;
		this.labelVerticalAlignment = (byte) 1;
		this.radioButtonGroupId = null;
		this.radioButtonStyle = null;
		this.scaleX = null;
		this.scaleY = null;
		this.format = null;
		this.weight = null;
		this.iconSize = (byte) iconSize;
		this.iconAlign = null;
		this.iconStyle = null;
		this.showIcon = false;
		this.chartId = null;
		this.dataColumnId = null;
		this.axisId = null;
		this.xAxisId = null;
		this.yAxisId = null;
		this.axisDataType = null;
		this.axisTickCount = null;
		this.voiceCommand = null;
		this.useAnswerTextAsVoiceCommand = false;
		this.answerFlags = (byte) 0;
		this.answerCount = null;
		this.isHidden = false;
		this.isLocked = false;
		this.isRequired = false;

	}

}
