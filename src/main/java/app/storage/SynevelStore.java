/*
 * Persists questions and synevel metadata in a SQLite database. Every question row and every
 * synevel update is keyed by a synevel UID. writeQuestion serialises a question's blocks, splits
 * the bytes into numbered chunk rows and inserts them. readQuestion selects those rows in chunk
 * order and joins their data back into one buffer. The database handle is passed in and shared
 * with its owner.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.codec.SynevelPayload;
import app.codec.QuestionBlocks;
import app.files.ChunkSplitter;
import app.imagecodec.CacheHolder;
import app.masterdata.Synevel;
import app.masterdata.Question;
import app.serial.SerialCodec;
import app.util3.StringUtils2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Stores questions and synevel rows of one synevel, identified by the muid of its payload.
 */
public class SynevelStore implements app.store.MelStoreAware {

    /**
     * Owned by the caller and never closed here.
     */
    public final SQLiteDatabase database;
    /**
     * Built from the constructor's synevel; its muid is the synevelUID bound by readQuestion and
     * writeQuestion.
     */
    public final SynevelPayload fileIo;

    public SynevelStore(SQLiteDatabase database, Synevel synevel) {
        this.database = database;
        fileIo = new SynevelPayload(synevel);
    }

    /**
     * Returns null when the question has no rows; answer count and the extra blob come from the
     * first chunk only.
     */
    public Question readQuestion(short s) throws Exception {
        String[] strArr2 = {String.valueOf(this.fileIo.muid), String.valueOf(s)};
        // ORDER BY dataChunkNum concatenates the chunks in the order writeQuestion numbered them.
        Cursor rawQuery = this.database.rawQuery("SELECT * FROM Question where synevelUID = ? AND questionNum = ? ORDER BY dataChunkNum", strArr2);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        QuestionBlocks questionPayload= null;
        try {
            if (rawQuery.moveToFirst()) {
                // Columns are read by position from SELECT *, so these indexes depend on the
                // Question table's column order.
                int numAnswers = rawQuery.getInt(2);
                byte[] blob = rawQuery.getBlob(5);
                // Every row, including the first, appends its data column to the buffer.
                while (!rawQuery.isAfterLast()) {
                    byteArrayOutputStream.write(rawQuery.getBlob(3));
                    rawQuery.moveToNext();
                }
                questionPayload = new QuestionBlocks(s, numAnswers, byteArrayOutputStream.toByteArray(), blob);
            }
        } finally {
            rawQuery.close();
            byteArrayOutputStream.close();
        }
        return questionPayload;
    }

    /**
     * The blocks are serialised one after another and stored in chunks; later chunks omit the
     * answer count and compressed data.
     */
    public void writeQuestion(Question question) throws Exception {
        // The question number, answer count and encryptedData go into every chunk row's values
        // until chunk 1 removes the last two.
        short questionNum = question.number;
        int entryCount = question.entryCount;
        byte[] compressedData = question.encryptedData;
        CacheHolder[] blocks = question.blocks;
        ContentValues values = new ContentValues();
        short len = 0;
        byte[][] dataChunks;
        int totalDataChunks;
        try {
            values.put("synevelUID", this.fileIo.muid);
            values.put("questionNum", questionNum);
            values.put("numAnswers", entryCount);
            values.put("compressedData", compressedData);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The bytes of this first pass only decide which branch runs below.
            for (int i = 0; i < blocks.length; i++)
                SerialCodec.writeByteArray((byte[]) blocks[i].value, dataOutputStream);

            if (!StringUtils2.isEmpty(byteArrayOutputStream.toByteArray())) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                for (int i = 0; i < blocks.length; i++)
                    SerialCodec.writeByteArray((byte[]) blocks[i].value, dataOutputStream);
                // The chunk count comes from ChunkSplitter; each chunk becomes one row.
                dataChunks = ChunkSplitter.split(byteArrayOutputStream.toByteArray());
                totalDataChunks = dataChunks.length;
                // len is 0, so rows start at chunk 0. With three chunks, rows 0, 1 and 2 are
                // inserted, and only row 0 has numAnswers and compressedData.
                for (int i2 = len; i2 < totalDataChunks; i2++) {
                    // only the first chunk carries the answer count and compressed data
                    if (i2 == 1) {
                        values.remove("numAnswers");
                        values.remove("compressedData");
                    }
                    // The same ContentValues is reused, so data and dataChunkNum are overwritten
                    // on each pass.
                    values.put("data", dataChunks[i2]);
                    values.put("dataChunkNum", Short.valueOf((short) i2));
                    // No transaction is opened here, so a throw partway leaves the rows inserted
                    // so far in place.
                    this.database.insertOrThrow("Question", null, values);
                }
            } else {
                // With no block bytes, a single row with chunk number 0 is written so the question
                // still exists.
                ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2);
                for (int i3 = 0; i3 < blocks.length; i3++)
                    SerialCodec.writeByteArray((byte[]) blocks[i3].value, dataOutputStream2);
                values.put("data", byteArrayOutputStream2.toByteArray());
                values.put("dataChunkNum", Short.valueOf((short) 0));
                this.database.insertOrThrow("Question", null, values);
            }
        } finally {
            // Clearing in finally runs whether or not an insert threw.
            values.clear();
        }
    }

    /**
     * Only SynevelPayload instances are accepted; any other Synevel raises a RuntimeException
     * before anything is written.
     */
    public void updateSynevel(Synevel synevel) throws Exception {
        // The check runs before any ContentValues is built, so a rejected synevel writes nothing.
        if (!(synevel instanceof SynevelPayload)) {
            throw new RuntimeException("SynevelDataaccessFileIO modifySynevel, synevel is not an instance of SynevelFileIO");
        }
        ContentValues values = new ContentValues();
        try {
            // count, header, flags and packed map to the synevelCount, filterValue, flag and
            // compressedData columns.
            values.put("synevelCount", synevel.count);
            values.put("filterValue", synevel.header);
            values.put("flag", synevel.flags);
            values.put("compressedData", synevel.packed);
            // The row is chosen by the argument's own muid, not by fileIo's, so this can update a
            // synevel other than the one this store was built for.
            String[] whereArgs = {String.valueOf(synevel.muid)};
            this.database.update("Synevel", values, "synevelUID = ?", whereArgs);
        } finally {
            values.clear();
        }
    }

    /**
     * Only ackTimestamp is changed; if no row has this synevelUID nothing is updated.
     */
    public void updateAckTimestamp(int synevelId, long ackTimestamp) throws Exception {
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put("ackTimestamp", ackTimestamp);
            // The int id is compared as a string argument against synevelUID.
            String id = String.valueOf(synevelId);
            this.database.update("Synevel", contentValues, "synevelUID = ?", new String[]{id});
        } finally {
            contentValues.clear();
        }
    }

    /** The database belongs to the record store, which closes it; nothing is held here. */
    public void close() {
    }
}
