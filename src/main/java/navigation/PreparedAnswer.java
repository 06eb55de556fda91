/*
 * Builds the display, layout and sorting data of one answer by copying the fields of an Answer
 * once in the constructor, and carries the answer's reply in the replyText and data inherited from
 * PreparedReply. setReplyMarked, setSelected, setReply, update and copyReplyFrom write the reply,
 * while isSelected, hasText, getAnswerText and resolveText read it. compareTo orders answers
 * either by client key and rank or by sort order followed by client key and answer text. toArray
 * and fromVector turn a Vector of answers into an array.
 */
package navigation;

import java.util.Vector;

import app.masterdata.Answer;
import app.masterdata.AnswerItem;
import app.util3.StringUtils2;
import app.model4.Sortable;
import config.AnswerTypes;

/**
 * Display and sorting data taken from an Answer.
 */
public class PreparedAnswer extends PreparedReply implements Sortable {

	/**
	 * Copied from the answer's position; it is the first sort key in compareTo for types that are
	 * not key-ordered.
	 */
	public short sortOrder;

	public String answerText;

	public String hintText;

	public boolean hasDefault;

	/**
	 * The administration status passed to the constructor; it chooses the compareTo branch and
	 * decides specialType.
	 */
	public final byte type;

	/** The type under the name the screens read it by (the question type of the answer). */
	public final byte screenType;

	public byte levelCode;

	public final boolean isEnabled;
	
	public byte levelA;
	
	public final byte levelB;
	
	public byte levelC;

	public byte levelD;
	
	public byte levelE;

	public byte levelF;
	
	public final byte orderCode;

	/**
	 * Breaks ties between equal client keys for key-ordered types, with the lower value first.
	 */
	public final byte rankKey;

	/**
	 * The answer's hotkey upper-cased in the default locale, or null when the answer has none.
	 */
	public final String upperKey;

	/**
	 * When true, compareTo compares client keys before answer texts; when false, it compares
	 * answer texts first.
	 */
	public final boolean useClientKey;

	public final boolean isRequired;

	/**
	 * The answer's attribute type with bit 7 cleared if that bit was set.
	 */
	public final byte valueCode;

	/** The value code under the name the screens read it by. */
	public final byte attributeType;

	public boolean isVisible;

	public final boolean isHidden;

	public byte minLength;

	public byte maxLength;

	public AnswerItem[] answerItems;

	public final Byte sizeCode;

	public final Byte colorCode;
	public final Byte altColorCode;
	public Byte weightCode;
	public Byte heightCode;
	public Integer rowCount;

	public final Byte iconCode;
	public Byte groupCode;
	public Byte columnCount;
	
	public Integer spanCount;

	public final Byte styleCode;
	public Byte marginCode;
	public Byte paddingCode;
	public Integer indentCount;

	public final Byte alignCode;
	public Byte fontCode;
	public Byte borderCode;
	public Integer lineCount;

	public String helpText;

	public Byte extraCode;
	public Byte tagCode;
	public String tagText;
	public final byte tagKind;
	public final byte flagKind;
	
	public Byte flagCodeA;
	public Byte flagCodeB;
	public Byte maxValue;
	public Integer scoreA;
	public Integer scoreB;
	public Integer scoreC;
	public Integer scoreD;
	public byte weightA;

	public Byte optionCodeA;
	
	public Byte optionCodeB;

	public Byte optionCodeC;

	public Byte optionCodeD;
	
	public Byte extraOptionA;

	public Byte subCodeA;

	public Byte subCodeB;

	public Byte subCodeC;

	public final Byte subCodeD;
	
	public Byte extraOptionB;
	
	public Byte extraOptionC;
	
	public Byte extraOptionD;
	
	public boolean isSimple;

	public Byte bucketA;

	public Byte bucketB;
	
	public Byte bucketC;

	public boolean isOptional;
	
	public Byte bucketD;
	
	public Byte bucketE;
	
	public Byte bucketF;
	
	public Byte bucketG;
	
	public Byte bucketH;
	
	public Byte bucketI;

	public Integer displayCount;
	
	public String labelText;

	public Float ratioA;

	public Float ratioB;
	
	public String captionText;

	public Float ratioC;

	/** A fourth ratio that the script sets (the highest value; read by the chart). */
	public Float ratioD;

	/** The key of the text that the script set for the answer, looked up among the answer values. */
	public String textKey;

	public byte displayCode;

	public Float ratioE;

	public boolean isBold;

	public boolean isItalic;

	public boolean isUnderline;

	public boolean isDirty = false;
	
	public boolean isLocked = false;

	/** Whether the administration status marks the answer as one of the special kinds. */
	public boolean specialType;

	// What the question's script (SynevelMelRunner) sets on the answer beyond its masterdata; null
	// or 0 keeps the customization's.
	public Integer trendArrowColor;
	public Integer buttonColor;
	public Integer buttonSecondaryColor;
	public Integer buttonPressedColor;
	public Byte buttonStyle;
	public byte inputFieldAction;
	public byte trend;
	public byte relativeWidth;
	public byte relativeHeight;
	public boolean newTileColumn;
	public boolean newTileRow;
	public boolean unitBeforeValue;
	/** The dialog the answer belongs to; null for an answer of the question itself. */
	public Byte dialogId;
	/** Whether the answer (or, for a group, its whole group) is marked, and how. */
	public boolean marked;
	public boolean groupMarked;
	public byte markStyle;

	/**
	 * Sets only groupMarked; marked keeps its value.
	 */
	public void setGroupMarked(boolean marked) {
		this.groupMarked = marked;
	}
	
	public PreparedAnswer(byte administrationStatus, Answer answer, boolean forceClientKey) {
		// The answer's id, client key, predefined value and raw data are passed to PreparedReply.
		super(answer.answerID, answer.clientKey, answer.predefinedValue, answer.rawData);
		this.type = administrationStatus;
		this.answerItems = answer.getAnswerItems();
		this.answerText = answer.answerText;
		final byte valueCode = answer.attributeType;
		// Bit 7 of the attribute type is a flag; the lower bits hold the value code.
		this.isSimple = ((valueCode & 0xffffff80) == 0); 
		if (!this.isSimple) {
			this.valueCode = (byte) (valueCode & 0x7f);
		} else {
			this.valueCode = valueCode;
		}
		this.attributeType = this.valueCode;
		this.screenType = this.type;
		this.sortOrder = answer.position;
		this.sizeCode = answer.numAnswerItems;
		this.useClientKey = forceClientKey;
		this.isRequired = answer.sortItemsByClientKey;
		this.minLength = answer.ignored;
		// No default and a maxLength of -1 are set whatever the answer holds.
		this.hasDefault = false;
		this.maxLength = -1;
		this.colorCode = answer.labelAlignment;
		this.altColorCode = answer.columnSizeType;
		this.weightCode = answer.labelFontSize;
		this.heightCode = answer.labelFontStyle;
		this.rowCount = answer.widthCode;
		this.iconCode = answer.valueAlignment;
		this.groupCode = answer.valueFontSize;
		this.columnCount = answer.valueFontStyle;
		this.spanCount = answer.alignCode;
		this.styleCode = answer.subLabelAlignment;
		this.marginCode = answer.subLabelFontSize;
		this.paddingCode = answer.subLabelFontStyle;
		this.indentCount = answer.heightCode;
		this.alignCode = answer.valueInfoAlignment;
		this.fontCode = answer.valueInfoFontSize;
		this.borderCode = answer.valueInfoFontStyle;
		this.lineCount = answer.spacingCode;
		this.hintText = answer.subText;
		this.helpText = answer.valueHint;
		this.extraCode = answer.valueHintTextFontSize;
		this.tagCode = answer.valueHintTextFontStyle;
		this.tagText = answer.valueInfo;
		this.tagKind = answer.sortOrder;
		this.flagKind = answer.sortMode;
		this.flagCodeA = answer.dateFormat;
		this.flagCodeB = answer.fillStyle;
		this.maxValue = answer.maxValue;
		this.scoreA = answer.rangeStart; 
		this.scoreB = answer.rangeEnd;
		this.scoreC = answer.stepValue;
		this.scoreD = answer.precisionValue;
		this.weightA = answer.orientation;
		this.rankKey = answer.colIndex;
		this.levelCode = answer.groupId;
		this.isEnabled = answer.hasExtra;
		this.levelA = answer.extraType;
		this.levelB = answer.extraFlags;
		this.levelC = answer.extraValue;
		this.levelD = answer.extraValue2;
		this.levelE = answer.extraCount;
		this.levelF = answer.extraMode;
		final Byte[] optionCodes = answer.margins;
		// answer.margins here, and answer.paddings below, need at least four entries each, or the
		// constructor throws ArrayIndexOutOfBoundsException.
		this.optionCodeA = optionCodes[0];
		this.optionCodeB = optionCodes[1];
		this.optionCodeC = optionCodes[2];
		this.optionCodeD = optionCodes[3];
		final Byte[] extraOptions = answer.paddings;
		this.extraOptionA = extraOptions[0];
		this.extraOptionB = extraOptions[1];
		this.extraOptionC = extraOptions[2];
		this.extraOptionD = extraOptions[3];
		this.subCodeA = answer.valueVerticalAlignment;
		this.subCodeB = answer.labelVerticalAlignment;
		this.subCodeC = answer.radioButtonGroupId;
		this.subCodeD = answer.radioButtonStyle;
		this.ratioA = answer.scaleX;
		this.ratioB = answer.scaleY;
		this.captionText = answer.format;
		this.ratioC = answer.weight;
		this.bucketA = answer.iconSize;
		this.bucketB = answer.iconAlign;
		this.bucketC = answer.iconStyle;
		this.isOptional = answer.showIcon;
		this.bucketD = answer.chartId;
		this.bucketE = answer.dataColumnId;
		this.bucketF = answer.axisId;
		this.bucketG = answer.xAxisId;
		this.bucketH = answer.yAxisId;
		this.bucketI = answer.axisDataType;
		this.ratioE = answer.axisTickCount;
		this.labelText = answer.voiceCommand;
		this.isVisible = answer.useAnswerTextAsVoiceCommand;
		this.displayCode = answer.answerFlags;
		this.displayCount = answer.answerCount;
		this.isBold = answer.isHidden;
		this.isItalic = answer.isLocked;
		this.isUnderline = answer.isRequired;
		if (answer.hotkey != null) {
			this.upperKey = answer.hotkey.toUpperCase();
		} else {
			this.upperKey = null;
		}
		this.orderCode = answer.borderType;
		this.isHidden = answer.hasIcon;
		// True for statuses 10, 11, 33 and 41 and for the ranges 22 to 25 and 50 to 52; a status
		// of 24 gives true, 26 gives false.
		this.specialType = (administrationStatus == 10) || (administrationStatus == 11)
				|| (administrationStatus == 33) || (administrationStatus == 41)
				|| ((administrationStatus >= 22) && (administrationStatus <= 25))
				|| ((administrationStatus >= 50) && (administrationStatus <= 52));
	}

	public static PreparedAnswer[] fromVector(Vector preparedAnswers) {
		return toArray(preparedAnswers);
	}

	/**
	 * A null vector gives an empty array. Otherwise the elements are copied in order, and copyInto
	 * throws ArrayStoreException for an element that is not a PreparedAnswer.
	 */
	public static PreparedAnswer[] toArray(Vector preparedAnswers) {
		if (preparedAnswers == null) {
			return new PreparedAnswer[0];
		} else {
			final PreparedAnswer[] array = new PreparedAnswer[preparedAnswers.size()];
			preparedAnswers.copyInto(array);
			return array;		
		}
	}

	/**
	 * Sorts ascending. Null or an object that is not a PreparedAnswer compares as equal, and only
	 * this answer's type and useClientKey choose the rule that is applied.
	 */
	@Override
	public int compareTo(Object obj) {
		if ((obj == null) || !(obj instanceof PreparedAnswer)) {
			return 0;
		}
		PreparedAnswer r2 = (PreparedAnswer) obj;
		short order1 = r2.sortOrder;
		short order2 = this.sortOrder;
		String key1 = r2.clientKey;
		String key2 = this.clientKey;
		// Some answer types are ordered by client key and rank only.
		if (AnswerTypes.isKeyOrdered(this.type)) {
			// Equal client keys fall back to rank. Different keys are compared as UTF-8 with this
			// answer's key first, so a negative result puts this answer first.
			if (StringUtils2.areEqual(key1, key2)) {
				// Bytes widened to short give differences from -255 to 255, so no overflow occurs;
				// rank 2 against rank 5 gives -3 and puts this answer first.
				return (short) this.rankKey - (short) r2.rankKey;
			} else {
                final int retVal = StringUtils2.compareUtf8(key2, key1);
                if (retVal != 0) {
                    return retVal;
                }
			}
		} else {
			if (order1 != order2) {
				// This sort order minus the other's: 3 against 5 gives -2, so the lower sort order
				// comes first.
				return order2 - order1;
			}
			// Runs two passes. With useClientKey true, pass 0 compares client keys and pass 1
			// answer texts; with it false, the order is reversed. The first nonzero result
			// decides, and answers equal on both keys compare as 0.
			for (int i = 0; i < 2; i++) {
				if (this.useClientKey == (i == 0)) {
					key1 = r2.clientKey;
					key2 = this.clientKey;
				} else {
					key1 = r2.answerText;
					key2 = this.answerText;
				}
				final int retVal = StringUtils2.compareUtf8(key2, key1);
				if (retVal != 0) {
					return retVal;
				}
			}
		}
		return 0;
	}

	@Override
	public String getClientKey() {
		return this.clientKey;
	}
	
	/**
	 * Returns the reply text when it is not empty and the answer's own text otherwise, so after
	 * setReplyMarked(true) this returns "X".
	 */
	public String getAnswerText() {
		if (StringUtils2.isEmpty(this.replyText)) {
			return this.answerText;
		} else {
			return this.replyText;
		}
	}

	/**
	 * The hint, help and tag texts pass through StringUtils2.normalize before they are returned.
	 */
	public String getHintText() {
		return StringUtils2.normalize(this.hintText);
	}

	public String getHelpText() {
		return StringUtils2.normalize(this.helpText);
	}

	public String getTagText() {
		return StringUtils2.normalize(this.tagText);
	}

    /**
     * A non-empty reply text is what isSelected reports as selected.
     */
    public boolean hasText() {
       	return !StringUtils2.isEmpty(this.replyText);
    }

	/** A selected answer is one with a reply (the mark "X" or a value). */
	public boolean isSelected() {
		return hasText();
	}

	public void setSelected(boolean selected) {
		setReplyMarked(selected);
	}

	/** The value of the answer's reply, "" for none. */
	public String getValueText() {
		return getReplyText();
	}

	/** The text the answer shows: its reply, else its own text. */
	public String resolveText() {
		return getAnswerText();
	}

	/**
	 * Marks or clears the reply.
	 * @param selected one of (selected, deselected)
	 */
	public void setReplyMarked(boolean selected) {
		// The marker "X" is also what getAnswerText and resolveText return for a marked answer.
		if (selected) {
			this.replyText = "X";
		} else {
			this.replyText = null;
		}
	}
	
	/**
	 * setReply and update both only delegate to copyReplyFrom.
	 */
	public void setReply(PreparedReply value) {
		copyReplyFrom(value);
	}

	public void update(PreparedReply value) {
		copyReplyFrom(value);
	}

	/**
	 * The reply text is always taken from value, even when it is empty. Data is taken only when
	 * StringUtils2.isEmptyData does not report it empty, so existing data survives an update that
	 * carries none. value must not be null.
	 */
	public void copyReplyFrom(PreparedReply value) {
		this.replyText = value.getReplyText();
		if (!StringUtils2.isEmptyData(value.data)) {
			this.data = value.data;
		}
	}

	/**
	 * Lists only the id, client key, answer text and reply text.
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("PreparedAnswer: ");
		sb.append("answerId=").append(this.answerId).append("; ");
		sb.append("clientKey=").append(this.clientKey).append("; ");
		sb.append("answerText=").append(this.answerText).append("; ");
		sb.append("replyText=").append(this.replyText);
		return sb.toString();
	}
	
}
