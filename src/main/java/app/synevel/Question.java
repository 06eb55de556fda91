/*
 * Builds a question record from a QuestionData source and at once serializes it into an encrypted
 * blob held in secret. The constructor wraps the source's parts, hints and answers in
 * QuestionRestriction, Validation and AnswerRecord objects, copies scalar fields and sets every
 * optional field to null. It then writes a fixed-order binary stream: header fields, the answers,
 * the parts and last the hints. Text fields go through ConnectionStates.writeEncoded with keys
 * derived from baseKey and the source salt, so write order and selector bytes must stay in step
 * with whatever reads the blob. The getters and toString treat missing arrays as empty.
 */
package app.synevel;

import cipher.ActionResolver;
import crypto.BlockCipher;
import app.dispatch.TextBuilder;
import app.imagecodec.CacheHolder;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import app.legacy.QuestionData;
import app.serial.SerialCodec;
import app.util3.StringUtils2;

public class Question {
    public byte type;
    public byte defaultPlay;
    public long usage;
    public byte pointType;
    public String title;
    public String text;
    public int imageId;
    public byte imageType;
    public byte navFlags;
    public CacheHolder[] media;
    public boolean scanAllowed;
    public byte statusCode;
    public byte saveMode;
    public short sequence;
    public byte sort;
    public byte priority;
    public byte phase;
    public byte[] enabled;
    public byte[] lockOnEnd;
    public byte[] lockVideo;
    public byte[] playExpiry;
    public byte[] search;
    public byte[] codes;
    public byte[] reserved;
    public boolean complete;

    public byte icon;
    public short number;
    public int points;
    public QuestionRestriction[] parts;
    public AnswerRecord[] answers;
    public Validation[] hints;
    public byte validation;
    public String tag;
    public Byte extraByte;
    public byte depth;
    public Byte weight;
    public Byte alignment;
    public Byte alpha;
    public Byte floor;
    public Byte ceiling;
    public Integer delay;
    public Byte highBound;
    public Byte lowBound;
    public Byte precision;
    public byte restriction;
    public Byte stepSize;
    public Integer endTime;
    public Integer startTime;
    public Integer pixelX;
    public Integer pixelY;
    public byte[] seed;
    public Byte gainHigh;
    public Byte gainLow;
    public boolean isFlip;


    /**
     * Leaves every array null and secret unset; getAnswers, getParts and getHints then return
     * empty arrays instead of null.
     */
    public Question() {
        complete = false;
        hints = null;
    }

    /**
     * source.getParts(), getHints() and getAnswers() are all dereferenced for their length, so
     * none of them may return null here.
     */
    public Question(QuestionData source, BlockCipher cipher, ActionResolver handler, byte[] baseKey) throws Exception {
        int i, j;
        j = source.getParts().length;
        QuestionRestriction[] pa = new QuestionRestriction[j];
        // The left-hand pa[i] is evaluated before the right-hand i++, so both sides use the same
        // index and the loop advances one step per pass.
        for (i = 0; i < j; ) pa[i] = new QuestionRestriction(source.getParts()[i++]);
        j = source.getHints().length;
        Validation[] va = new Validation[j];
        for (i = 0; i < j; ) va[i] = new Validation(source.getHints()[i++]);
        j = source.getAnswers().length;
        AnswerRecord[] ia = new AnswerRecord[j];
        for (i = 0; i < j; ) ia[i] = new AnswerRecord(source.getAnswers()[i++]);
        number = source.questionNum;
        points = source.answerCount;
        media = source.answerKeys;
        type = source.questionType;
        defaultPlay = source.inputType;
        // usage is always 0 from this constructor, and that 0 is what gets serialized.
        usage = 0L;
        pointType = source.displayMode;
        seed = source.salt;
        parts = pa;
        hints = va;
        answers = ia;
        // Title, description and hint pass through StringUtils2.trimmedUtf8String, and these
        // converted strings, not the raw source fields, are what get encoded below.
        title = StringUtils2.trimmedUtf8String(source.text);
        text = StringUtils2.trimmedUtf8String(source.description);
        icon = source.alignment;
        sequence = source.limit;
        sort = source.minCount;
        priority = source.maxCount;
        phase = source.precision;
        tag = StringUtils2.trimmedUtf8String(source.hint);
        enabled = source.iconData;
        lockOnEnd = source.imageData;
        lockVideo = source.mediaData;
        playExpiry = source.styleData;
        search = source.layoutData;
        codes = source.scriptData;
        reserved = source.extraData;
        imageId = source.defaultValue;
        imageType = source.visibility;
        navFlags = source.inputMode;
        scanAllowed = source.mandatory;
        statusCode = source.inputFlags;
        saveMode = source.keyboardType;
        restriction = source.orientation;
        validation = source.focusMode;
        // None of these optional values come from the source, so each is serialized below as null
        // through the writeNullable helpers, with depth written as 0 and isFlip as false.
        lowBound = null;
        highBound = null;
        stepSize = null;
        alignment = null;
        precision = null;
        weight = null;
        startTime = null;
        endTime = null;
        gainLow = null;
        gainHigh = null;
        delay = null;
        ceiling = null;
        floor = null;
        pixelX = null;
        pixelY = null;
        depth = 0;
        alpha = null;
        isFlip = false;
        extraByte = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(type);
        d.writeByte(defaultPlay);
        d.writeByte(pointType);
        SerialCodec.writeVarLong(usage, d);
        SerialCodec.writeByteArray(seed, d);
        // k is baseKey followed by seed; each header string is processed under k plus its own
        // selector byte: title 1, text 0, tag 2.
        byte[] k = StringUtils2.concatTwo(baseKey, seed);
        ConnectionStates.writeEncoded(k, (byte) 1, handler, title, d);
        ConnectionStates.writeEncoded(k, (byte) 0, handler, text, d);
        d.writeByte(icon);
        SerialCodec.writeVarInt(sequence, d);
        d.writeByte(sort);
        d.writeByte(priority);
        d.writeByte(phase);
        ConnectionStates.writeEncoded(k, (byte) 2, handler, tag, d);
        d.writeByte(navFlags);
        SerialCodec.writeVarInt(imageId, d);
        d.writeByte(imageType);
        SerialCodec.writeByteArray(enabled, d);
        SerialCodec.writeByteArray(lockOnEnd, d);
        SerialCodec.writeByteArray(lockVideo, d);
        SerialCodec.writeByteArray(playExpiry, d);
        SerialCodec.writeByteArray(search, d);
        SerialCodec.writeByteArray(codes, d);
        SerialCodec.writeByteArray(reserved, d);
        d.writeBoolean(scanAllowed);
        d.writeByte(statusCode);
        d.writeByte(saveMode);
        // Both counts are cast to byte, so only their low 8 bits reach the stream; for example,
        // 300 parts would be written as 44.
        d.writeByte((byte) (parts.length));
        d.writeByte((byte) (hints.length));
        d.writeByte(restriction);
        d.writeByte(validation);
        SerialCodec.writeNullableByte(lowBound, d);
        SerialCodec.writeNullableByte(highBound, d);
        SerialCodec.writeNullableByte(stepSize, d);
        SerialCodec.writeNullableByte(alignment, d);
        SerialCodec.writeNullableByte(precision, d);
        SerialCodec.writeNullableByte(weight, d);
        SerialCodec.writeNullableInt(startTime, d);
        SerialCodec.writeNullableInt(endTime, d);
        SerialCodec.writeNullableByte(gainLow, d);
        SerialCodec.writeNullableByte(gainHigh, d);
        SerialCodec.writeNullableInt(delay, d);
        SerialCodec.writeNullableByte(ceiling, d);
        SerialCodec.writeNullableByte(floor, d);
        SerialCodec.writeNullableInt(pixelX, d);
        SerialCodec.writeNullableInt(pixelY, d);
        d.writeByte(depth);
        SerialCodec.writeNullableByte(alpha, d);
        d.writeBoolean(isFlip);
        SerialCodec.writeNullableByte(extraByte, d);
        // Each answer is written in a fixed order: ids and hotkey, encoded strings, packed style
        // bytes, nullable numbers, then its items.
        int n = answers.length;
        for (i = 0; i < n; i++) {
            AnswerRecord r = answers[i];
            SerialCodec.writeVarInt(r.answerId, d);
            SerialCodec.writeVarInt(r.position, d);
            SerialCodec.writeString(r.hotkey, d);
            // per-answer key: 'A' followed by the answer position
            byte[] topts = {65, (byte) (r.position >> 8), (byte) (r.position >> 0)};
            // For position 258 the suffix is {65, 1, 2}; each answer string then appends its own
            // selector: 3 clientKey, 0 answerText, 1 predefinedValue, 4 subText, 6 valueHint, 5
            // valueInfo, 13 item key, 14 item value.
            byte[] subSalt = StringUtils2.concatTwo(k, topts);
            ConnectionStates.writeEncoded(subSalt, (byte) 3, handler, r.clientKey, d);
            SerialCodec.writeVarInt(r.nextQuestionNo, d);
            ConnectionStates.writeEncoded(subSalt, (byte) 0, handler, r.answerText, d);
            d.writeByte(r.attributeType);
            ConnectionStates.writeEncoded(subSalt, (byte) 1, handler, r.predefinedValue, d);
            d.writeByte(r.maxValueLength);
            // The item count is cast to short, keeping only its low 16 bits; the items themselves
            // are written after the nullable numbers.
            SerialCodec.writeVarInt((short) r.answerItems.length, d);
            int action = r.action;
            // Actions above 16 are lowered by 12 before packing; for example, 19 becomes 7, which
            // shifted into bits 5 to 7 gives 0xE0.
            if (action > 16) action = (byte) (action - 12);
            // Layout: action from bit 5, valueAlignment from bit 3, labelAlignment from bit 1 and
            // isDummyAnswer at bit 0; the byte cast drops anything above bit 7.
            d.writeByte((byte) (((byte) (action << 5 | r.valueAlignment << 3 | r.labelAlignment << 1)) | (r.isDummyAnswer ? 1 : 0)));
            // sizeBits puts columnSizeType minus 1 at bit 5 and sortItemsByClientKey at bit 7; for
            // example, columnSizeType 2 with sorting on gives 0x20 | 0x80 = 0xA0.
            byte sizeBits = (byte) ((byte) (r.columnSizeType - 1) << 5 | (byte) ((r.sortItemsByClientKey ? 1 : 0) << 7));
            // Combines labelFontSize from bit 3 and labelFontStyle from bit 1 with sizeBits, and
            // isEnabled at bit 0.
            d.writeByte((byte) ((byte) ((byte) (r.labelFontSize << 3 | sizeBits) | r.labelFontStyle << 1)
                    | (r.isEnabled ? 1 : 0)));
            d.writeByte(r.colIndex);
            d.writeByte(r.colWidth);
            // Layout: colSearchable bit 0, colSortDesc bit 1, colSortable bit 2, isVisible from
            // bit 3, valueFontStyle from bit 4, valueFontSize from bit 6.
            d.writeByte((byte) ((byte) ((byte) ((byte) ((byte) (((r.colSortDesc ? 1 : 0) << 1) | (r.colSearchable ? 1 : 0)) | (r.colSortable ? 1 : 0) << 2)
                    | r.isVisible << 3) | r.valueFontStyle << 4) | r.valueFontSize << 6));
            d.writeByte(r.groupId);
            d.writeByte(r.colPriority);
            // Four two-bit fields packed from low to high: sortItemsFlag, subLabelFontStyle,
            // subLabelFontSize, subLabelAlignment; for example, 1, 2, 0, 3 gives 0x01 | 0x08 |
            // 0x00 | 0xC0 = 0xC9.
            d.writeByte((byte) ((byte) ((byte) ((byte) (r.sortItemsFlag << 0) | r.subLabelFontStyle << 2) | r.subLabelFontSize << 4) | r.subLabelAlignment << 6));
            // Same two-bit layout: valueFontStyle at bits 0–1, valueInfoFontSize at 2–3,
            // valueInfoAlignment at 4–5, valueSpacing at 6–7.
            d.writeByte((byte) ((byte) ((byte) ((byte) (r.valueFontStyle << 0) | r.valueInfoFontSize << 2) | r.valueInfoAlignment << 4) | r.valueSpacing << 6));
            // dateFormat occupies bits 0–1 and extraFlag starts at bit 2.
            d.writeByte((byte) ((byte) (r.dateFormat << 0) | r.extraFlag << 2));
            SerialCodec.writeNullableByte(r.rowHeight, d);
            SerialCodec.writeNullableByte(r.borderStyle, d);
            SerialCodec.writeNullableByte(r.fillStyle, d);
            SerialCodec.writeVarInt(r.labelId, d);
            SerialCodec.writeVarInt(r.valueId, d);
            ConnectionStates.writeEncoded(subSalt, (byte) 4, handler, r.subText, d);
            ConnectionStates.writeEncoded(subSalt, (byte) 6, handler, r.valueHint, d);
            ConnectionStates.writeEncoded(subSalt, (byte) 5, handler, r.valueInfo, d);
            d.writeBoolean(r.hasExtension);
            // The four extension bytes are written only when hasExtension is true; the second
            // packs flags at bit 0, align at bit 2 and style at bit 4.
            if (r.hasExtension) {
                d.writeByte(r.extensionType);
                d.writeByte((byte) ((r.extensionFlags << 0) | (r.extensionAlign << 2) | (r.extensionStyle << 4)));
                d.writeByte(r.extensionValue1);
                d.writeByte(r.extensionValue2);
            }
            SerialCodec.writeNullableInt(r.minValue, d);
            SerialCodec.writeNullableInt(r.maxValue, d);
            SerialCodec.writeNullableInt(r.defaultValue, d);
            SerialCodec.writeNullableInt(r.decimalPlaces, d);
            SerialCodec.writeNullableInt(r.extraNumber4, d);
            SerialCodec.writeNullableInt(r.extraNumber1, d);
            SerialCodec.writeNullableInt(r.extraNumber2, d);
            SerialCodec.writeNullableInt(r.extraNumber3, d);
            // Each item's key goes through writeEncoded with selector 13, and the value does the
            // same work inline with selector 14.
            for (int m = 0; m < r.answerItems.length; m++) {
                AnswerItem ii = r.answerItems[m];
                ConnectionStates.writeEncoded(subSalt, (byte) 13, handler, ii.key, d);
                SerialCodec.writeByteArray(handler.decryptFromString(ii.value,
                        StringUtils2.copyWithAppendedByte(subSalt, (byte) 14)), d);
            }
        }
        // Parts are written without key processing: condition and expression bytes, then
        // next-question id and position as varints.
        n = parts.length;
        for (i = 0; i < n; ) {
            SerialCodec.writeByteArray(parts[i].cond, d);
            SerialCodec.writeByteArray(parts[i].expr, d);
            SerialCodec.writeVarInt(parts[i].nqid, d);
            SerialCodec.writeVarInt(parts[i].pos, d);
            i++;
        }
        n = hints.length;
        for (i = 0; i < n; ) {
            SerialCodec.writeVarInt(hints[i].pos, d);
            // per-validation key: 'V' followed by the validation position
            byte[] a = {86, (byte) (hints[i].pos >> 8), (byte) (hints[i].pos >> 0)};
            // Unlike the answers, the hint name uses subSalt2 directly with no selector byte;
            // position 1 gives the suffix {86, 0, 1}.
            final byte[] subSalt2 = StringUtils2.concatTwo(k, a);
            SerialCodec.writeByteArray(hints[i].text, d);
            SerialCodec.writeByteArray(hints[i].extra, d);
            SerialCodec.writeByteArray(handler.decryptFromString(hints[i].name, subSalt2), d);
            d.writeByte(hints[i].type);
            d.writeBoolean(hints[i].back);
            i++;
        }
        // The whole stream, including the already key-processed strings, goes through
        // cipher.encrypt once more, and secret holds that final blob.
        secret = cipher.encrypt(b.toByteArray());
    }

    /**
     * Encrypted serialized form set by the data constructor; the no-argument constructor leaves it
     * null.
     */
    public byte[] secret;

    /**
     * Returns a new empty array instead of null, so callers such as toString can read .length
     * without a check.
     */
    public AnswerRecord[] getAnswers() {
        return answers == null ? new AnswerRecord[0] : answers;
    }

    public QuestionRestriction[] getParts() {
        return parts == null ? new QuestionRestriction[0] : parts;
    }

    public Validation[] getHints() {
        return hints == null ? new Validation[0] : hints;
    }

    @Override
    public String toString() {
        // Shows header values with the converted title and text, but only string forms of parts
        // and hints and the count of answers.
        StringBuffer b = new StringBuffer(256)
                .append("question=[")
                .append("QNUM=").append(number).append(';')
                .append(" QTIT=").append(title).append(';')
                .append(" QTYP=").append(type).append(';')
                .append(" QICO=").append(icon).append(';')
                .append(" PDEF=").append(defaultPlay).append(';')
                .append(" PUSE=").append(usage).append(';')
                .append(" PTYP=").append(pointType).append(';')
                .append(" QTXT=").append(text).append(';')
                .append(" IMID=").append(imageId).append(';')
                .append(" IMTP=").append(imageType).append(';')
                .append(" BNAV=").append((navFlags & 1) > 0).append(';')
                .append(" ENA=");
        // Each call is given the label of the field that follows, so these lines and the return
        // chain must stay in this order.
        TextBuilder.appendBytes(enabled, b, "; LOE=");
        TextBuilder.appendBytes(lockOnEnd, b, "; LOT=");
        TextBuilder.appendBytes(lockVideo, b, "; LVB=");
        TextBuilder.appendBytes(playExpiry, b, "; PEXP=");
        TextBuilder.appendBytes(search, b, "; SEA=");
        return b.append(saveMode != -1 && statusCode != -1)
                .append("; SCA=").append(scanAllowed)
                .append("; STC=").append(statusCode)
                .append("; SSM=").append(saveMode)
                .append("; RSTR=").append(StringUtils2.arrayToString(getParts()))
                .append("; VALI=").append(StringUtils2.arrayToString(getHints()))
                .append("; ANSW=").append(getAnswers().length)
                .append(']')
                .toString();
    }
}
