/*
 * Holds one stored question. The constructor keeps the number, answer count and encrypted bytes as
 * given and splits the plain column into one answer key per answer. Every other field starts empty
 * until the decoding step fills it and sets decoded. The three getters hand back the arrays that
 * step leaves in validations, restrictions and answers; they stay null before it.
 */
package app.legacy;

import app.imagecodec.CacheHolder;
import app.serial.SerialCodec;
import survey.data.Answer;
import survey.data.QuestionRestriction;
import survey.data.Validation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A question as the version 14 store holds it (table Question): its number, its answer count, the
 * encrypted question and, in the plain column, the key of each answer. LegacyDataMigration decodes
 * the encrypted part into the fields below; app.synevel.Question then writes them in the current
 * layout.
 */
public class QuestionData {
    public final short questionNum;
    public final int answerCount;
    public final byte[] encrypted;
    /** The key of each answer, read from the plain column: one byte array per answer. */
    public final CacheHolder[] answerKeys;
    public boolean decoded;

    public byte questionType;
    public byte inputType;
    public byte displayMode;
    /** The plain title of version 14; the current layout keeps none. */
    public String title;
    public byte[] salt;
    public byte[] text;
    public byte[] description;
    public byte alignment;
    public short limit;
    public byte minCount;
    public byte maxCount;
    public byte precision;
    public byte[] hint;
    public byte inputMode;
    public int defaultValue;
    public byte visibility;
    public byte[] iconData;
    public byte[] imageData;
    public byte[] mediaData;
    public byte[] styleData;
    public byte[] layoutData;
    public byte[] scriptData;
    public byte[] extraData;
    public boolean mandatory;
    public byte inputFlags;
    public byte keyboardType;
    public byte orientation;
    public byte focusMode;
    public Answer[] answers;
    public QuestionRestriction[] validations;
    public Validation[] restrictions;

    public QuestionData(short questionNum, int answerCount, byte[] encrypted, byte[] plainData) throws IOException {
        this.questionNum = questionNum;
        this.answerCount = answerCount;
        this.encrypted = encrypted;
        // A negative answerCount fails here with a NegativeArraySizeException before any key is
        // read.
        this.answerKeys = new CacheHolder[answerCount];
        // With no plain column, or once its bytes run out, each remaining answer gets a holder
        // around null, so answerKeys always has answerCount entries; e.g. three answers and a
        // column with two keys give two keys and one null holder.
        DataInputStream in = plainData == null ? null : new DataInputStream(new ByteArrayInputStream(plainData));
        for (int i = 0; i < answerCount; i++) {
            this.answerKeys[i] = new CacheHolder(in == null || in.available() == 0 ? null : SerialCodec.readByteArray(in));
        }
    }

    public QuestionRestriction[] getParts() {
        return this.validations;
    }

    public Validation[] getHints() {
        return this.restrictions;
    }

    public Answer[] getAnswers() {
        return this.answers;
    }
}
