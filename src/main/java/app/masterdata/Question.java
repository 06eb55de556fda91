/*
 * Holds one questionnaire question whose detailed content is kept as a single encrypted blob plus
 * one raw block per answer. The stream constructor reads only the number, the answer count, the
 * blob and the blocks. parse later decrypts the blob and fills every content field, the answers,
 * the restrictions and the validations, then sets parsed so the work runs once. The record
 * constructor copies a source record into the fields and serializes them in exactly the order
 * parse reads them back before encrypting the result, so the two must always change together. Text
 * fields are also encoded with keys derived from dataKey, the question key and a per-field suffix
 * byte.
 */
package app.masterdata;

import app.error.AppException;
import app.imagecodec.CacheHolder;
import app.serial.SerialCodec;
import app.util3.StringUtils2;
import app.dispatch.TextBuilder;
import app.synevel.ConnectionStates;
import entries.IndexRecord;
import crypto.BlockCipher;
import cipher.ActionResolver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A question of a questionnaire. The content is kept encrypted and is parsed
 * on demand.
 */
public class Question
{

	/** Bit flag: bit 0 of the stored flags byte. */
	private static final int FLAG_BIT_0 = 0x01;

	/** Bit flag: bit 1 of the stored flags byte. */
	private static final int FLAG_BIT_1 = 0x02;

	/**
	 * the question number
	 */
	public short number;

	/**
	 * the question title
	 */
	public String title;

	/**
	 * the question type
	 */
	public byte type;

	/**
	 * Per-question key bytes; dataKey followed by these bytes forms the base key sk from which
	 * every title, text, answer and validation key in this class is derived.
	 */
	public byte[] key;

	/**
	 * the question text
	 */
	public String text;

	public byte icon;

	/**
	 * Written as a var-int and read back with a cast to short, so only values that fit a short
	 * come back unchanged.
	 */
	public short code;

	/**
	 * getSort returns this value with bit 7 cleared.
	 */
	public byte mode;

	public byte level;

	public byte subtype;

	/**
	 * Bit position used by getBitMask; a negative value means no bit of usedBits is reserved.
	 */
	public byte exponent;

	/**
	 * Bit 0 is read by isNavigable and bit 1 by isLocked; the whole byte is carried through
	 * serialization as it is.
	 */
	public byte flags;

	/**
	 * Raw bit set that still includes the exponent bit; getUsedBits returns it with that bit
	 * cleared.
	 */
	public long usedBits;

	public byte patternType;

	/**
	 * the id of the image file
	 */
	public int imageId;

	/** the image type */
	public byte imageType;

	public String hint;

	/**
	 * This and the following byte arrays are written and read as length-prefixed arrays in
	 * declaration order; toString prints the first five with the labels ENA, LOE, LOT, LVB and
	 * PEXP.
	 */
	public byte[] enableBytes;

	public byte[] loeBytes;

	public byte[] lotBytes;

	public byte[] lvbBytes;

	public byte[] pexpBytes;

	public byte[] extraBytes;

	public byte[] altBytes;

	public byte[] spareBytes;

	public boolean scaled;

	/**
	 * A value of -1 here or in selectMode makes isSearchable return false.
	 */
	public byte timeCode;

	public byte selectMode;

	public byte auxByteA;

	public byte auxByteB;

	/**
	 * The nullable values from here on are written with the nullable codec methods, and parse
	 * reads them back with the matching nullable readers in the same order.
	 */
	public Byte lowBound;

	public Byte highBound;

	public Byte stepSize;

	public Byte defaultValue;

	public Byte maxValue;

	public Byte offsetValue;

	public Integer startTime;

	public Integer endTime;

	public String label;

	public Byte tagA;

	public Byte tagB;

	public Integer rank;

	public String note;

	public Byte markA;

	public Byte markB;

	public Integer sortKey;

	public Integer sortKey2;

	public byte variant;

	/**
	 * Four-entry array; serialization stores a sameness flag and either one shared value or all
	 * four, and parse always rebuilds a fresh four-entry array.
	 */
	public Byte[] choiceSetA;

	public Byte[] choiceSetB;

	public Byte[] choiceSetC;

	public boolean shuffled;

	public Byte defaultChoice;

	public Byte[] choiceSetD;

	public Byte[] choiceSetE;

	/**
	 * possible answers
	 */
	public Answer[] answers = null;

	/**
	 * the validation rules
	 */
	public Validation[] validations = null;

	/**
	 * the restrictions of the question
	 */
	public QuestionRestriction[] restrictions;

	/**
	 * raw data blocks, one per answer
	 */
	public CacheHolder[] blocks;

	/**
	 * bit 7 of the last flags byte of the content
	 */
	public boolean flagBit7;

	/**
	 * the encrypted serialized content
	 */
	public byte[] encryptedData;

	/**
	 * number of answers
	 */
	public int entryCount;

	/**
	 * true once the encrypted content has been parsed
	 */
	public boolean parsed = false;

	/**
	 * Reads the header of a question; the remaining content stays encrypted
	 * until {@link #parse} is called.
	 * 
	 * @param input
	 *           the input to read from
	 * @throws IOException
	 *            if reading fails
	 */
	public Question(DataInput input) throws IOException
	{
		super();
		// Only the header is read here; the blob stays encrypted and the content fields keep their
		// defaults until parse runs.
		number = (short) SerialCodec.readVarInt(input);
		entryCount = SerialCodec.readVarInt(input);
		encryptedData = SerialCodec.readByteArray(input);
		// Sized by entryCount, the same count parse uses when building answers, so each answer
		// finds its raw block at its own index.
		blocks = new CacheHolder[entryCount];
		for (int i = 0; i < entryCount; i++)
		{
			blocks[i] = new CacheHolder(SerialCodec.readByteArray(input));
		}
	}

	/** Default constructor. */
	public Question()
	{
		super();
	}

	/**
	 * Creates a question from a question record.
	 * 
	 * @param rec
	 *           the question record
	 * @param psc
	 *           the cipher used to encrypt the serialized content
	 * @param dataCipher the data cipher
	 * @param dataKey    the data key used by the data cipher
	 * @throws Exception
	 *            if an error occurs
	 */
	public Question(app.synevel.Question rec,
			BlockCipher psc, ActionResolver dataCipher, byte[] dataKey) throws Exception
	{
		super();

		// Convert the restriction records
		QuestionRestriction[] parts = new QuestionRestriction[rec.getParts().length];
		// Each source record is wrapped one-to-one at the same index; the arrays are stored on
		// this object further down and serialized in that order.
		for (int i = 0; i < parts.length; i++)
		{
			parts[i] = new QuestionRestriction(rec.getParts()[i]);
		}

		// Convert the validation records
		Validation[] hints = new Validation[rec.getHints().length];
		for (int i = 0; i < hints.length; i++)
		{
			hints[i] = new Validation(rec.getHints()[i]);
		}

		// Convert the answer records
		Answer[] answers = new Answer[rec.getAnswers().length];
		for (int i = 0; i < answers.length; i++)
		{
			answers[i] = new Answer(rec.getAnswers()[i]);
		}

		this.number = rec.number;
		// The answer count comes from the record's IndexRecord view, not from the answers array;
		// parse reads exactly this many answers, so it must equal the number of answers written
		// below for the blob to decode.
		this.entryCount = ((IndexRecord) rec).points;
		this.type = rec.type;
		this.text = rec.text;
		this.title = rec.title;
		this.usedBits = rec.usage;
		this.exponent = rec.defaultPlay;
		this.icon = rec.icon;
		this.mode = rec.sort;
		this.level = rec.priority;
		this.subtype = rec.phase;
		this.auxByteB = rec.validation;
		this.auxByteA = rec.restriction;
		this.code = rec.sequence;
		this.variant = rec.depth;
		this.imageId = rec.imageId;
		this.imageType = rec.imageType;
		this.key = rec.seed;
		this.enableBytes = rec.enabled;
		this.startTime = rec.startTime;
		this.endTime = rec.endTime;
		this.flags = rec.navFlags;
		this.restrictions = parts;
		this.validations = hints;
		this.answers = answers;

		// Blocks are taken from the record as they are; parse looks them up by answer index.
		this.blocks = rec.media;
		this.lowBound = rec.lowBound;
		this.highBound = rec.highBound;
		this.stepSize = rec.stepSize;
		this.maxValue = rec.precision;
		this.defaultValue = rec.alignment;
		this.offsetValue = rec.weight;

		this.extraBytes = rec.codes;
		this.hint = rec.tag;
		this.scaled = rec.scanAllowed;
		this.timeCode = rec.statusCode;
		this.selectMode = rec.saveMode;
		this.patternType = rec.pointType;
		this.altBytes = rec.reserved;
		// spareBytes, label and note are set to null here but are still written at their slots, so
		// the read order in parse stays fixed.
		this.spareBytes = null;
		this.lvbBytes = rec.playExpiry;
		this.lotBytes = rec.lockVideo;
		this.loeBytes = rec.lockOnEnd;
		this.pexpBytes = rec.search;

		this.defaultChoice = rec.extraByte;
		this.shuffled = rec.isFlip;

		this.label = null;
		this.tagA = rec.gainLow;
		this.tagB = rec.gainHigh;
		this.rank = rec.delay;
		this.note = null;
		this.markA = rec.ceiling;
		this.markB = rec.floor;
		this.sortKey = rec.pixelX;
		this.sortKey2 = rec.pixelY;
		// A non-null corner value fills all four entries of sets A and B; otherwise they, like C,
		// D and E below, are four-entry arrays of nulls.
		Byte corner = rec.alpha;
		if (corner != null)
		{
			this.choiceSetA = new Byte[4];
			this.choiceSetA[0] = corner;
			this.choiceSetA[1] = corner;
			this.choiceSetA[2] = corner;
			this.choiceSetA[3] = corner;

			this.choiceSetB = new Byte[4];
			this.choiceSetB[0] = corner;
			this.choiceSetB[1] = corner;
			this.choiceSetB[2] = corner;
			this.choiceSetB[3] = corner;
		}
		else
		{
			this.choiceSetA = new Byte[4];
			this.choiceSetB = new Byte[4];
		}
		this.choiceSetC = new Byte[4];
		this.choiceSetD = new Byte[4];
		this.choiceSetE = new Byte[4];

		// The content fields are populated but parsed stays false, so a later parse call decrypts
		// the blob and replaces them with the decoded values, including new Answer objects built
		// from the blocks.
		this.parsed = false;

		// serialize the content and encrypt it
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The write order below is the wire format: every write has a matching read in parse at
		// the same position, and adding, removing or reordering a field on one side shifts every
		// later field on the other.
		DataOutputStream out = new DataOutputStream(baos);
		out.writeByte(type);
		out.writeByte(exponent);
		out.writeByte(patternType);
		SerialCodec.writeVarLong(usedBits,out);
		SerialCodec.writeByteArray(key,out);
		// Base key for text fields; each encoded text uses sk plus a suffix byte, and parse
		// derives the same key with copyWithAppendedByte, so title uses 1, text 0 and hint 2 on
		// both sides.
		byte[] sk = StringUtils2.concatTwo(dataKey, key);
		ConnectionStates.writeEncoded(sk,(byte) 1,dataCipher,title,out);
		ConnectionStates.writeEncoded(sk,(byte) 0,dataCipher,text,out);
		out.writeByte(icon);
		SerialCodec.writeVarInt(code,out);
		out.writeByte(mode);
		out.writeByte(level);
		out.writeByte(subtype);
		ConnectionStates.writeEncoded(sk,(byte) 2,dataCipher,hint,out);
		out.writeByte(flags);
		SerialCodec.writeVarInt(imageId,out);
		out.writeByte(imageType);
		SerialCodec.writeByteArray(enableBytes,out);
		SerialCodec.writeByteArray(loeBytes,out);
		SerialCodec.writeByteArray(lotBytes,out);
		SerialCodec.writeByteArray(lvbBytes,out);
		SerialCodec.writeByteArray(pexpBytes,out);
		SerialCodec.writeByteArray(extraBytes,out);
		SerialCodec.writeByteArray(altBytes,out);
		SerialCodec.writeByteArray(spareBytes,out);
		out.writeBoolean(scaled);
		out.writeByte(timeCode);
		out.writeByte(selectMode);
		// Only the counts are written here; the restriction and validation bodies follow after all
		// answers, matching the order in which parse consumes them.
		SerialCodec.writeVarInt(restrictions.length,out);
		SerialCodec.writeVarInt(validations.length,out);
		out.writeByte(auxByteA);
		out.writeByte(auxByteB);
		SerialCodec.writeNullableByte(lowBound,out);
		SerialCodec.writeNullableByte(highBound,out);
		SerialCodec.writeNullableByte(stepSize,out);
		SerialCodec.writeNullableByte(defaultValue,out);
		SerialCodec.writeNullableByte(maxValue,out);
		SerialCodec.writeNullableByte(offsetValue,out);
		SerialCodec.writeNullableInt(startTime,out);
		SerialCodec.writeNullableInt(endTime,out);
		SerialCodec.writeString(label,out);
		SerialCodec.writeNullableByte(tagA,out);
		SerialCodec.writeNullableByte(tagB,out);
		SerialCodec.writeNullableInt(rank,out);
		SerialCodec.writeString(note,out);
		SerialCodec.writeNullableByte(markA,out);
		SerialCodec.writeNullableByte(markB,out);
		SerialCodec.writeNullableInt(sortKey,out);
		SerialCodec.writeNullableInt(sortKey2,out);
		out.writeByte(variant);
		out.writeBoolean(shuffled);
		SerialCodec.writeNullableByte(defaultChoice,out);

		// Compact form of a four-entry set: a flag, then one value if all entries are equal or all
		// four otherwise; parse copies the single value into every slot. The same pattern repeats
		// for sets B to E and for answer margins and paddings.
		boolean sameA = StringUtils2.allBytesEqual(this.choiceSetA);
		out.writeBoolean(sameA);
		if (sameA)
		{
			SerialCodec.writeNullableByte(this.choiceSetA[0],out);
		}
		else
		{
			SerialCodec.writeNullableByte(this.choiceSetA[0],out);
			SerialCodec.writeNullableByte(this.choiceSetA[1],out);
			SerialCodec.writeNullableByte(this.choiceSetA[2],out);
			SerialCodec.writeNullableByte(this.choiceSetA[3],out);
		}

		boolean sameB = StringUtils2.allBytesEqual(this.choiceSetB);
		out.writeBoolean(sameB);
		if (sameB)
		{
			SerialCodec.writeNullableByte(this.choiceSetB[0],out);
		}
		else
		{
			SerialCodec.writeNullableByte(this.choiceSetB[0],out);
			SerialCodec.writeNullableByte(this.choiceSetB[1],out);
			SerialCodec.writeNullableByte(this.choiceSetB[2],out);
			SerialCodec.writeNullableByte(this.choiceSetB[3],out);
		}

		boolean sameC = StringUtils2.allBytesEqual(this.choiceSetC);
		out.writeBoolean(sameC);
		if (sameC)
		{
			SerialCodec.writeNullableByte(this.choiceSetC[0],out);
		}
		else
		{
			SerialCodec.writeNullableByte(this.choiceSetC[0],out);
			SerialCodec.writeNullableByte(this.choiceSetC[1],out);
			SerialCodec.writeNullableByte(this.choiceSetC[2],out);
			SerialCodec.writeNullableByte(this.choiceSetC[3],out);
		}

		boolean sameD = StringUtils2.allBytesEqual(this.choiceSetD);
		out.writeBoolean(sameD);
		if (sameD)
		{
			SerialCodec.writeNullableByte(this.choiceSetD[0],out);
		}
		else
		{
			SerialCodec.writeNullableByte(this.choiceSetD[0],out);
			SerialCodec.writeNullableByte(this.choiceSetD[1],out);
			SerialCodec.writeNullableByte(this.choiceSetD[2],out);
			SerialCodec.writeNullableByte(this.choiceSetD[3],out);
		}

		boolean sameE = StringUtils2.allBytesEqual(this.choiceSetE);
		out.writeBoolean(sameE);
		if (sameE)
		{
			SerialCodec.writeNullableByte(this.choiceSetE[0],out);
		}
		else
		{
			SerialCodec.writeNullableByte(this.choiceSetE[0],out);
			SerialCodec.writeNullableByte(this.choiceSetE[1],out);
			SerialCodec.writeNullableByte(this.choiceSetE[2],out);
			SerialCodec.writeNullableByte(this.choiceSetE[3],out);
		}

		// Only bit 7 of this byte is used; flagBit7 true writes 0x80, and parse recovers it with
		// (0x80 & 0xff) >>> 7, which is 1.
		int flag = (flagBit7) ? 1 : 0;
		out.writeByte((byte) ((flag << 7)));

		// Every entry of the answers array is written here, while parse reads entryCount answers,
		// each also needing its raw block.
		int allAnswers = answers.length;
		for (int i = 0; i < allAnswers; i++)
		{
			Answer answer = answers[i];
			SerialCodec.writeVarInt(answer.answerID,out);
			SerialCodec.writeVarInt(answer.position,out);
			SerialCodec.writeString(answer.hotkey,out);
			// Answer key suffix: a fixed marker byte followed by the position's high and low byte,
			// so position 300 gives the bytes 0x01 and 0x2C; only the low 16 bits of the position
			// take part.
			byte[] pl = { 65,
					(byte) (answer.position >> 8),
					(byte) (answer.position >> 0) };
			// Per-answer base key la is sk plus that suffix; each encoded answer text then uses
			// its own code byte: 3 client key, 0 text, 1 predefined value, 4 sub text, 6 value
			// hint, 5 value info, and 13 and 14 for item key and value.
			byte[] la = StringUtils2.concatTwo(sk, pl);
			ConnectionStates.writeEncoded(la,(byte) 3,dataCipher,answer.clientKey,out);
			SerialCodec.writeVarInt(answer.nextQuestionNo,out);
			ConnectionStates.writeEncoded(la,(byte) 0,dataCipher,answer.answerText,out);
			out.writeByte(answer.attributeType);

			ConnectionStates.writeEncoded(la,(byte) 1,dataCipher,answer.predefinedValue,out);

			out.writeByte(answer.ignored);
			// The item count is written here, before the packed bytes, while the items themselves
			// come last in the answer, after voiceCommand.
			SerialCodec.writeVarInt((short) answer.answerItems.length,out);

			// The action goes into the top three bits of the next byte, and values above 16 are
			// first lowered by 12. For example action 17 becomes 5, and 5 << 5 = 160, which casts
			// to the byte 0xA0 before the flag bits are OR-ed into bits 4 to 0.
			int action = answer.action;
			if (action > 16)
			{
				action = (byte) (action - 12);
			}

			action = (byte) (action << 5);

			// Bits 4 to 0 hold five booleans, from sortItemsByClientKey at bit 4 down to
			// isDummyAnswer at bit 0.
			out.writeByte((byte) (action
					|
					((answer.sortItemsByClientKey ? 1 : 0) << 4)
					| ((answer.colSortable ? 1 : 0) << 3)
					| ((answer.colSortDesc ? 1 : 0) << 2)
					| ((answer.colSearchable ? 1 : 0) << 1)
					| ((answer.isDummyAnswer ? 1 : 0) << 0)));

			// Packed layout: borderType in bits 7-6, sortMode in bits 5-4, showIcon bit 3,
			// orientation bit 2, hasIcon bit 1 and sortOrder bit 0; each value must fit its slot
			// or it overlaps the bits of its neighbours.
			out.writeByte((byte) (((answer.borderType) << 6)
					| ((answer.sortMode) << 4)
					| ((answer.showIcon ? 1 : 0) << 3)
					| ((answer.orientation) << 2)
					| ((answer.hasIcon ? 1 : 0) << 1)
					| ((answer.sortOrder))
			));

			// useAnswerTextAsVoiceCommand takes bit 7, answerFlags bits 6-4, then isHidden,
			// isLocked and isRequired bits 3 to 1; bit 0 stays zero.
			out.writeByte((byte) ((((answer.useAnswerTextAsVoiceCommand) ? 1 : 0) << 7)
					| ((answer.answerFlags) << 4)
					| ((answer.isHidden ? 1 : 0) << 3)
					| ((answer.isLocked ? 1 : 0) << 2)
					| ((answer.isRequired ? 1 : 0) << 1)));

			SerialCodec.writeNullableByte(answer.columnSizeType,out);
			SerialCodec.writeNullableByte(answer.labelAlignment,out);
			SerialCodec.writeNullableByte(answer.labelFontSize,out);
			SerialCodec.writeNullableByte(answer.labelFontStyle,out);
			SerialCodec.writeNullableByte(answer.valueAlignment,out);
			SerialCodec.writeNullableByte(answer.valueFontSize,out);
			SerialCodec.writeNullableByte(answer.valueFontStyle,out);

			SerialCodec.writeNullableByte(answer.subLabelAlignment,out);
			SerialCodec.writeNullableByte(answer.subLabelFontSize,out);
			SerialCodec.writeNullableByte(answer.subLabelFontStyle,out);
			SerialCodec.writeNullableByte(answer.valueInfoAlignment,out);
			SerialCodec.writeNullableByte(answer.valueInfoFontSize,out);
			SerialCodec.writeNullableByte(answer.valueInfoFontStyle,out);
			SerialCodec.writeNullableByte(answer.valueHintTextFontSize,out);
			SerialCodec.writeNullableByte(answer.valueHintTextFontStyle,out);
			SerialCodec.writeNullableByte(answer.dateFormat,out);

			boolean margins = StringUtils2.allBytesEqual(answer.margins);
			out.writeBoolean(margins);
			if (margins)
			{
				SerialCodec.writeNullableByte(answer.margins[0],out);
			}
			else
			{
				SerialCodec.writeNullableByte(answer.margins[0],out);
				SerialCodec.writeNullableByte(answer.margins[1],out);
				SerialCodec.writeNullableByte(answer.margins[2],out);
				SerialCodec.writeNullableByte(answer.margins[3],out);
			}

			boolean paddings = StringUtils2.allBytesEqual(answer.paddings);
			out.writeBoolean(paddings);
			if (paddings)
			{
				SerialCodec.writeNullableByte(answer.paddings[0],out);
			}
			else
			{
				SerialCodec.writeNullableByte(answer.paddings[0],out);
				SerialCodec.writeNullableByte(answer.paddings[1],out);
				SerialCodec.writeNullableByte(answer.paddings[2],out);
				SerialCodec.writeNullableByte(answer.paddings[3],out);
			}

			SerialCodec.writeNullableByte(answer.labelVerticalAlignment,out);
			SerialCodec.writeNullableByte(answer.valueVerticalAlignment,out);

			out.writeByte(answer.groupId);
			out.writeByte(answer.colPriority);
			out.writeByte(answer.colIndex);
			out.writeByte(answer.colWidth);

			SerialCodec.writeNullableByte(answer.numAnswerItems,out);
			SerialCodec.writeNullableByte(answer.fillStyle,out);
			SerialCodec.writeNullableByte(answer.maxValue,out);
			SerialCodec.writeVarInt(answer.groupX,out);
			SerialCodec.writeVarInt(answer.groupY,out);
			ConnectionStates.writeEncoded(la,(byte) 4,dataCipher,answer.subText,out);
			ConnectionStates.writeEncoded(la,(byte) 6,dataCipher,answer.valueHint,out);
			ConnectionStates.writeEncoded(la,(byte) 5,dataCipher,answer.valueInfo,out);

			// An extraType of -1 means no extra block: only a false flag is written and the four
			// bytes below are left out.
			boolean hasExtra = answer.extraType != -1;
			out.writeBoolean(hasExtra);
			if (hasExtra)
			{
				out.writeByte(answer.extraType);
				// Packs extraMode into bits 4 and up, extraCount into bits 3-2 and extraFlags into
				// bits 1-0, with the same overlap rule as the bytes above.
				out.writeByte(
						(byte) (
								(answer.extraMode << 4)
										| (answer.extraCount << 2)
										| (answer.extraFlags << 0)));
				out.writeByte(answer.extraValue);
				out.writeByte(answer.extraValue2);
			}

			SerialCodec.writeNullableInt(answer.widthCode,out);
			SerialCodec.writeNullableInt(answer.heightCode,out);

			SerialCodec.writeNullableInt(answer.alignCode,out);
			SerialCodec.writeNullableInt(answer.spacingCode,out);
			SerialCodec.writeNullableInt(answer.precisionValue,out);
			SerialCodec.writeNullableInt(answer.rangeStart,out);
			SerialCodec.writeNullableInt(answer.rangeEnd,out);
			SerialCodec.writeNullableInt(answer.stepValue,out);
			SerialCodec.writeNullableByte(answer.radioButtonGroupId,out);
			SerialCodec.writeNullableByte(answer.radioButtonStyle,out);
			SerialCodec.writeNullableFloat(answer.scaleX,out);
			SerialCodec.writeNullableFloat(answer.scaleY,out);
			SerialCodec.writeString(answer.format,out);
			SerialCodec.writeNullableFloat(answer.weight,out);
			SerialCodec.writeNullableByte(answer.iconSize,out);
			SerialCodec.writeNullableByte(answer.iconAlign,out);
			SerialCodec.writeNullableByte(answer.iconStyle,out);
			SerialCodec.writeNullableInt(answer.answerCount,out);
			SerialCodec.writeNullableByte(answer.chartId,out);
			SerialCodec.writeNullableByte(answer.dataColumnId,out);
			SerialCodec.writeNullableByte(answer.axisId,out);
			SerialCodec.writeNullableByte(answer.xAxisId,out);
			SerialCodec.writeNullableByte(answer.yAxisId,out);
			SerialCodec.writeNullableByte(answer.axisDataType,out);
			SerialCodec.writeNullableFloat(answer.axisTickCount,out);

			SerialCodec.writeString(answer.voiceCommand,out);

			// Items follow all scalar answer fields; each item's key and value are encoded with la
			// and the codes 13 and 14.
			for (int j = 0; j < answer.answerItems.length; j++)
			{
				AnswerItem it = answer.answerItems[j];
				ConnectionStates.writeEncoded(la,(byte) 13,dataCipher,it.key,out);
				ConnectionStates.writeEncoded(la,(byte) 14,dataCipher,it.value,out);

				SerialCodec.writeString(it.voiceCommand,out);
				out.writeBoolean(it.useValueAsVoiceCommand);
			}
		}

		// Restrictions are written as plain byte arrays and var-ints, with no per-field encoding.
		int allParts = restrictions.length;
		for (int i = 0; i < allParts; i++)
		{
			QuestionRestriction part = restrictions[i];
			SerialCodec.writeByteArray(part.cond,out);
			SerialCodec.writeByteArray(part.expr,out);
			SerialCodec.writeVarInt(part.nqid,out);
			SerialCodec.writeVarInt(part.pos,out);
		}

		int allHints = validations.length;
		for (int i = 0; i < allHints; i++)
		{
			Validation hint = validations[i];
			SerialCodec.writeVarInt(hint.pos,out);
			// The validation key suffix mirrors the answer one but with a different fixed marker
			// byte and the validation position, so an answer key and a validation key with the
			// same position still differ.
			byte[] pl = { 86,
					(byte) (hint.pos >> 8),
					(byte) (hint.pos >> 0) };
			byte[] hk = StringUtils2.concatTwo(sk, pl);
			SerialCodec.writeByteArray(hint.cond,out);
			SerialCodec.writeByteArray(hint.extra,out);
			// The validation text is passed through dataCipher with key hk, and the resulting
			// bytes are stored as a length-prefixed array.
			SerialCodec.writeByteArray(dataCipher.decryptFromString(hint.text, hk),out);
			out.writeByte(hint.type);
			out.writeBoolean(hint.back);
		}

		// The whole buffer is encrypted with psc as one unit; parse must be given a cipher that
		// reverses it.
		this.encryptedData = psc.encrypt(baos.toByteArray());
	}

	/**
	 * Parses the serialized content of the decrypted data. Call this method
	 * before the data is first accessed.
	 * 
	 * @param cipher
	 *           the cipher used to decrypt the serialized content
	 * @param dataCipher
	 *           cipher to decrypt the encrypted values in the data
	 * @param dataKey
	 *           key used by the cipher to decode the data
	 * @throws AppException
	 *            if an error occurs
	 */
	public void parse(BlockCipher cipher,
			ActionResolver dataCipher, byte[] dataKey) throws AppException
	{
		try
		{
			// After one successful run further calls do nothing. parsed is set only at the very
			// end, so a failure part-way leaves some fields overwritten and parsed false, and a
			// later call starts again from encryptedData.
			if (!parsed)
			{
				// encryptedData is left in place, so the encrypted form stays available after
				// parsing.
				byte[] bytes = cipher.decrypt(encryptedData);
				ByteArrayInputStream in = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(in);
				byte[] adeActive = SerialCodec.EMPTY_BYTES;

				type = dis.readByte();
				exponent = dis.readByte();
				patternType = dis.readByte();
				usedBits = SerialCodec.readVarLong(dis);
				key = SerialCodec.readByteArray(dis);
				// Rebuilds the base key the record constructor used, so dataKey must be the same
				// one given there for the texts to decode.
				byte[] sk = StringUtils2.concatTwo(dataKey, key);
				byte[] xat = StringUtils2.copyWithAppendedByte(sk, (byte) 1);
				title = dataCipher.transformToString(SerialCodec.readByteArray(dis), xat);
				byte[] xct = StringUtils2.copyWithAppendedByte(sk, (byte) 0);
				text = dataCipher.transformToString(SerialCodec.readByteArray(dis), xct);
				icon = dis.readByte();
				code = (short) SerialCodec.readVarInt(dis);
				mode = dis.readByte();
				level = dis.readByte();
				subtype = dis.readByte();
				byte[] xst = StringUtils2.copyWithAppendedByte(sk, (byte) 2);
				hint = dataCipher.transformToString(SerialCodec.readByteArray(dis), xst);
				flags = dis.readByte();
				imageId = SerialCodec.readVarInt(dis);
				imageType = dis.readByte();
				enableBytes = SerialCodec.readByteArray(dis);
				loeBytes = SerialCodec.readByteArray(dis);
				lotBytes = SerialCodec.readByteArray(dis);
				lvbBytes = SerialCodec.readByteArray(dis);
				pexpBytes = SerialCodec.readByteArray(dis);
				extraBytes = SerialCodec.readByteArray(dis);
				altBytes = SerialCodec.readByteArray(dis);
				spareBytes = SerialCodec.readByteArray(dis);
				scaled = dis.readBoolean();
				timeCode = dis.readByte();
				selectMode = dis.readByte();
				// The counts sit among the fixed fields; the bodies are read only after all
				// answers, matching the write order.
				int allParts = SerialCodec.readVarInt(dis);
				if (allParts < 0)
				{
					allParts += 128;
				}
				int allHints = SerialCodec.readVarInt(dis);
				if (allHints < 0)
				{
					allHints += 128;
				}
				auxByteA = dis.readByte();
				auxByteB = dis.readByte();
				lowBound = SerialCodec.readNullableByte(dis);
				highBound = SerialCodec.readNullableByte(dis);
				stepSize = SerialCodec.readNullableByte(dis);
				defaultValue = SerialCodec.readNullableByte(dis);
				maxValue = SerialCodec.readNullableByte(dis);
				offsetValue = SerialCodec.readNullableByte(dis);
				startTime = SerialCodec.readNullableInt(dis);
				endTime = SerialCodec.readNullableInt(dis);
				label = SerialCodec.readString(dis);
				tagA = SerialCodec.readNullableByte(dis);
				tagB = SerialCodec.readNullableByte(dis);
				rank = SerialCodec.readNullableInt(dis);
				note = SerialCodec.readString(dis);
				markA = SerialCodec.readNullableByte(dis);
				markB = SerialCodec.readNullableByte(dis);
				sortKey = SerialCodec.readNullableInt(dis);
				sortKey2 = SerialCodec.readNullableInt(dis);
				variant = dis.readByte();
				shuffled = dis.readBoolean();
				defaultChoice = SerialCodec.readNullableByte(dis);
				// Each set is rebuilt as a new four-entry array; a true flag means one stored
				// value copied into all four slots.
				choiceSetA = new Byte[4];
				boolean sameA = dis.readBoolean();
				if (sameA)
				{
					choiceSetA[0] = SerialCodec.readNullableByte(dis);
					choiceSetA[1] = choiceSetA[0];
					choiceSetA[2] = choiceSetA[0];
					choiceSetA[3] = choiceSetA[0];
				}
				else
				{
					choiceSetA[0] = SerialCodec.readNullableByte(dis);
					choiceSetA[1] = SerialCodec.readNullableByte(dis);
					choiceSetA[2] = SerialCodec.readNullableByte(dis);
					choiceSetA[3] = SerialCodec.readNullableByte(dis);
				}
				choiceSetB = new Byte[4];
				boolean sameB = dis.readBoolean();
				if (sameB)
				{
					this.choiceSetB[0] = SerialCodec.readNullableByte(dis);
					this.choiceSetB[1] = this.choiceSetB[0];
					this.choiceSetB[2] = this.choiceSetB[0];
					this.choiceSetB[3] = this.choiceSetB[0];
				}
				else
				{
					this.choiceSetB[0] = SerialCodec.readNullableByte(dis);
					this.choiceSetB[1] = SerialCodec.readNullableByte(dis);
					this.choiceSetB[2] = SerialCodec.readNullableByte(dis);
					this.choiceSetB[3] = SerialCodec.readNullableByte(dis);
				}
				choiceSetC = new Byte[4];
				boolean sameC = dis.readBoolean();
				if (sameC)
				{
					this.choiceSetC[0] = SerialCodec.readNullableByte(dis);
					this.choiceSetC[1] = this.choiceSetC[0];
					this.choiceSetC[2] = this.choiceSetC[0];
					this.choiceSetC[3] = this.choiceSetC[0];
				}
				else
				{
					this.choiceSetC[0] = SerialCodec.readNullableByte(dis);
					this.choiceSetC[1] = SerialCodec.readNullableByte(dis);
					this.choiceSetC[2] = SerialCodec.readNullableByte(dis);
					this.choiceSetC[3] = SerialCodec.readNullableByte(dis);
				}
				choiceSetD = new Byte[4];
				boolean sameD = dis.readBoolean();
				if (sameD)
				{
					this.choiceSetD[0] = SerialCodec.readNullableByte(dis);
					this.choiceSetD[1] = this.choiceSetD[0];
					this.choiceSetD[2] = this.choiceSetD[0];
					this.choiceSetD[3] = this.choiceSetD[0];
				}
				else
				{
					this.choiceSetD[0] = SerialCodec.readNullableByte(dis);
					this.choiceSetD[1] = SerialCodec.readNullableByte(dis);
					this.choiceSetD[2] = SerialCodec.readNullableByte(dis);
					this.choiceSetD[3] = SerialCodec.readNullableByte(dis);
				}

				choiceSetE = new Byte[4];
				boolean b = dis.readBoolean();
				if (b)
				{
					this.choiceSetE[0] = SerialCodec.readNullableByte(dis);
					this.choiceSetE[1] = this.choiceSetE[0];
					this.choiceSetE[2] = this.choiceSetE[0];
					this.choiceSetE[3] = this.choiceSetE[0];
				}
				else
				{
					this.choiceSetE[0] = SerialCodec.readNullableByte(dis);
					this.choiceSetE[1] = SerialCodec.readNullableByte(dis);
					this.choiceSetE[2] = SerialCodec.readNullableByte(dis);
					this.choiceSetE[3] = SerialCodec.readNullableByte(dis);
				}

				// Only bit 7 is kept; masking with 0xff before the unsigned shift turns a stored
				// 0x80, the byte -128, into 128, which shifts down to 1.
				flagBit7 = (byte) ((dis.readByte() & 0xff) >>> 7 & 1) == 1;

				// load the answers
				this.answers = new Answer[entryCount];
				for (int i = 0; i < entryCount; i++)
				{
					answers[i] = new Answer(dis, (byte[]) blocks[i].value,
							dataCipher, sk);
				}

				// load the restrictions
				this.restrictions = new QuestionRestriction[allParts];
				for (int i = 0; i < allParts; i++)
				{
					restrictions[i] = new QuestionRestriction(dis);
				}

				// load the validations
				this.validations = new Validation[allHints];
				for (int i = 0; i < allHints; i++)
				{
					// Each validation decodes its own text with sk, mirroring the key derivation
					// used when writing.
					validations[i] = new Validation(dis,
							dataCipher, sk);
				}

				parsed = true;
			}
		}
		catch (Exception e)
		{
			// Any failure, including a decryption or read error, is turned into an AppException
			// that carries the original exception.
			throw new AppException((short) 13,
					cipher, e, (byte) 3);
		}
	}

	/**
	 * Returns true if bit 0 of the flags is set.
	 * 
	 * @return true or false
	 */
	public boolean isNavigable()
	{
		// flags is a signed byte, but masking with 0x01 leaves only 0 or 1, so the sign cannot
		// affect the result.
		return (flags & FLAG_BIT_0) > 0;
	}

	/**
	 * Returns true if both the time code and the select mode are set.
	 * 
	 * @return true or false
	 */
	public boolean isSearchable()
	{
		// -1 acts as the unset marker here; both values must differ from it for a true result.
		return !(timeCode == -1 || selectMode == -1);
	}

	/**
	 * Returns true if bit 1 of the flags is set.
	 * 
	 * @return true or false
	 */
	public boolean isLocked()
	{
		// Masking with 0x02 leaves 0 or 2, so any set bit 1 gives true whatever the sign of flags.
		return (flags & FLAG_BIT_1) > 0;
	}

	/**
	 * Returns this question as a string.
	 * 
	 * @return this question as a string
	 */
	public String toString()
	{
		// Arrays go through the getters, so an unparsed question prints empty lists and an answer
		// count of 0 instead of failing on null; title and text print as null in that case.
		StringBuffer buf = new StringBuffer(256);
		buf.append("question=["); //$NON-NLS-1$
		buf.append("QNUM="); //$NON-NLS-1$
		buf.append(number);
		buf.append("; QTIT="); //$NON-NLS-1$
		buf.append(title);
		buf.append("; QTYP="); //$NON-NLS-1$
		buf.append(type);
		buf.append("; QICO="); //$NON-NLS-1$
		buf.append(icon);
		buf.append("; PDEF="); //$NON-NLS-1$
		buf.append(exponent);
		buf.append("; PUSE="); //$NON-NLS-1$
		buf.append(usedBits);
		buf.append("; PTYP="); //$NON-NLS-1$
		buf.append(patternType);
		buf.append("; QTXT="); //$NON-NLS-1$
		buf.append(text);
		buf.append("; IMID="); //$NON-NLS-1$
		buf.append(imageId);
		buf.append("; IMTP="); //$NON-NLS-1$
		buf.append(imageType);
		buf.append("; BNAV="); //$NON-NLS-1$
		buf.append(isNavigable());
		buf.append("; ENA="); //$NON-NLS-1$
		// Each appendBytes call appends one array followed by the label passed to it, so each
		// label here introduces the array of the next call; PEXP is then printed directly.
		TextBuilder.appendBytes(enableBytes, buf, "; LOE="); //$NON-NLS-1$
		TextBuilder.appendBytes(loeBytes, buf, "; LOT="); //$NON-NLS-1$
		TextBuilder.appendBytes(lotBytes, buf, "; LVB="); //$NON-NLS-1$
		TextBuilder.appendBytes(lvbBytes, buf, "; PEXP="); //$NON-NLS-1$
		buf.append(StringUtils2.bytesToArrayString(pexpBytes));
		buf.append("; SEA="); //$NON-NLS-1$
		buf.append(isSearchable());
		buf.append("; SCA="); //$NON-NLS-1$
		buf.append(scaled);
		buf.append("; STC="); //$NON-NLS-1$
		buf.append(timeCode);
		buf.append("; SSM="); //$NON-NLS-1$
		buf.append(selectMode);
		buf.append("; RSTR="); //$NON-NLS-1$
		buf.append(StringUtils2
				.arrayToString(getRestrictions()));
		buf.append("; VALI="); //$NON-NLS-1$
		buf.append(StringUtils2.arrayToString(getValidations()));
		buf.append("; ANSW="); //$NON-NLS-1$
		buf.append(getAnswers().length);
		buf.append("]"); //$NON-NLS-1$
		return buf.toString();
	}

	/**
	 * Returns the sort mode without its highest bit.
	 * 
	 * @return the sort mode
	 */
	public byte getSort()
	{
		// Clears bit 7; for example a stored mode of -126, which is 0x82, returns 2.
		return (byte) (mode & 0x7f);
	}

	/**
	 * Returns the question type without its highest bit.
	 * 
	 * @return the question type
	 */
	public byte getType()
	{
		// Clears bit 7, so a stored type of 0x85 returns 5.
		return (byte) (type & 0x7f);
	}

	/**
	 * Returns the used bits without the bit of the exponent.
	 * 
	 * @return the used bits
	 */
	public long getUsedBits()
	{
		// Example: exponent 3 gives mask 8, so usedBits 15 returns 7; a negative exponent gives
		// mask 0 and returns usedBits unchanged.
		return usedBits & ~getBitMask();
	}

	/**
	 * Returns the answer with the given id.
	 * 
	 * @param id
	 *           the answer id
	 * @return the answer or null if there is none
	 */
	public Answer getAnswer(short id)
	{
		// Linear search returning the first answer with a matching id; it returns null when none
		// matches, including when answers is null.
		for (Answer answer : getAnswers())
		{
			if (answer.answerID == id)
			{
				return answer;
			}
		}
		return null;
	}

	/**
	 * Returns the answers.
	 * 
	 * @return the answers, never null
	 */
	public Answer[] getAnswers()
	{
		if (answers == null)
		{
			// A new empty array each time; it is not stored back, so answers itself stays null.
			return new Answer[0];
		}
		return answers;
	}

	/**
	 * Returns the restrictions.
	 * 
	 * @return the restrictions, never null
	 */
	public QuestionRestriction[] getRestrictions()
	{
		if (restrictions == null)
		{
			return new QuestionRestriction[0];
		}
		return restrictions;
	}

	/** Getter for validations. */
	public Validation[] getValidations()
	{
		// Same rule as the other array getters: a null field gives a new empty array.
		return validations == null ? new Validation[0] : validations;
	}

	/**
	 * Gibt das Bitmuster zurück
	 */
	public long getBitMask()
	{
		long result = 0;
		// A negative exponent means no bit; otherwise the result has the single bit at that
		// position, so exponent 5 gives 32.
		if (exponent < 0)
		{
			return 0;
		}
		else
		{
			result = (1L << exponent);
		}
		return result;
	}
}
