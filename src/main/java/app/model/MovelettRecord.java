/*
 * Holds one stored question of a reply as plain fields. The constructor takes the header values as
 * given and at once splits answerData into numItems byte chunks. Mode, the two flags and items
 * stay unset until other code decodes compressedData.
 */
package app.model;

import app.serial.SerialCodec;
import app.synevel.Reply;
import survey.data.ReplyItem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One stored question of a reply (table ReplyQuestion) as the version 14 store reads it: the
 * answer data holds numItems length-prefixed chunks; mode, flags and items are filled in when the
 * compressed data is decoded.
 */
public class MovelettRecord {
    public final short questionNum;
    public final short qCountNorm;
    public final int numItems;
    public final byte[][] parameterValues;
    public final byte[][] answerChunks;
    public final Long invalidationMask;
    public final byte[] compressedData;
    public short mode;
    public short mflag1;
    public short mflag2;
    public ReplyItem[] items;

    public MovelettRecord(short questionNum, short qCountNorm, short numItems, byte[][] parameterValues,
                          byte[] answerData, Long invalidationMask, byte[] compressedData) throws IOException {
        this.questionNum = questionNum;
        this.qCountNorm = qCountNorm;
        this.numItems = numItems;
        this.parameterValues = parameterValues;
        // The array is sized from numItems before anything is read, so a negative count fails here
        // with NegativeArraySizeException.
        this.answerChunks = new byte[numItems][];
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(answerData));
        // The chunks are read in order from one stream, each with SerialCodec.readByteArray. Any
        // bytes after the last chunk are never read, and an IOException while reading leaves the
        // constructor.
        for (int i = 0; i < numItems; i++) {
            this.answerChunks[i] = SerialCodec.readByteArray(stream);
        }
        this.invalidationMask = invalidationMask;
        this.compressedData = compressedData;
    }

    /** The parameter values of the stored text "indexKvalueV..." by index. */
    public static byte[][] parseName(String text) {
        // Splitting the text is left wholly to Reply.parsePids, and the result is indexed as that
        // method orders it.
        return Reply.parsePids(text);
    }
}
