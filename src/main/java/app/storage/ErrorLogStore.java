/*
 * Persists error reports in the SQLite table Error, keeping a few fields as columns for lookup and
 * the full report as a serialized blob. insertError writes both parts. findErrors narrows
 * candidates by the columns, then decodes each blob with ErrorEntry to compare fields that have no
 * column. deleteError removes rows by code, module, time and message hash, and listRecentErrors
 * decodes blobs ordered by time. The blob layout written here must stay in step with
 * ErrorEntry.readFields.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.codec.ErrorEntry;
import app.masterdata.ErrorRecord;
import app.serial.SerialCodec;
import app.store.ContainerStore;
import app.util3.StringUtils2;

public class ErrorLogStore implements ContainerStore {
    public final SQLiteDatabase database;

    public ErrorLogStore(SQLiteDatabase db) {
        database = db;
    }


    public void insertError(ErrorRecord e) throws Exception {
        // Exactly 16 entries of each trace are always serialized; arraycopy throws if a source
        // trace holds fewer than 16.
        final String[] internalTrace = new String[16];
        final String[] errorTrace = new String[16];
        final long time = e.timestamp;
        final short errorCode = e.code;
        final byte severity = e.severity;
        final int synevelId = e.moduleId;
        final String errorMessage = e.message;
        final String namespace = e.className;
        System.arraycopy(e.internalTrace, 0, internalTrace, 0, 16);
        System.arraycopy(e.errorTrace, 0, errorTrace, 0, 16);

        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(data);
        // Blob layout: time as var-long, module id and code as var-ints, message, class name, one
        // severity byte, then 16 internal and 16 error trace strings, the order that readFields
        // reads back.
        SerialCodec.writeVarLong(time, dos);
        SerialCodec.writeVarInt(synevelId, dos);
        SerialCodec.writeVarInt(errorCode, dos);
        SerialCodec.writeString(errorMessage, dos);
        SerialCodec.writeString(namespace, dos);
        dos.writeByte(severity);
        for (int i = 0; i < 16; i++) {
            SerialCodec.writeString(internalTrace[i], dos);
        }
        for (int i = 0; i < 16; i++) {
            SerialCodec.writeString(errorTrace[i], dos);
        }
        final byte[] cld = data.toByteArray();

        final ContentValues cv = new ContentValues();
        try {
            // deleteError matches on this hash instead of the message text; a null message hashes
            // to 0.
            int hash = e.message != null ? e.message.hashCode() : 0;
            cv.put("errCode", errorCode);
            cv.put("errSeverity", severity);
            cv.put("errSynevelID", synevelId);
            cv.put("errTime", time);
            cv.put("errMsg", errorMessage);
            cv.put("errMsgHash", hash);
            cv.put("errData", cld);
            database.insertOrThrow("Error", null, cv);

        } finally {
            cv.clear();
            data.close();
            dos.close();
        }
    }


    public void deleteError(ErrorRecord e) throws Exception {
        final short errorCode = e.code;
        final int synevelId = e.moduleId;
        final long time = e.timestamp;
        final int hash = e.message != null ? e.message.hashCode() : 0;
        // Every row with the same code, module, time and message hash is removed, so exact
        // duplicates are deleted together.
        final String clause = "errCode = ? AND errSynevelID = ? AND errTime = ? AND errMsgHash = ?";
        final String[] args = {String.valueOf(errorCode), String.valueOf(synevelId), String.valueOf(time), String.valueOf(hash)};
        database.delete("Error", clause, args);
    }


    public ErrorRecord[] findErrors(ErrorRecord e) throws Exception {
        final short errorCode = e.code;
        final byte severity = e.severity;
        final int synevelId = e.moduleId;
        final long moduleDataId = e.moduleDataId;
        final long docId = e.documentId;
        final String occurrence = e.message;
        // A null message is queried as an empty string, which matches messages stored as NULL;
        // the blob check below compares the exact text.
        Cursor c = database.rawQuery("SELECT errData FROM Error WHERE errCode = ? AND errSeverity = ? AND errSynevelID = ? AND IFNULL(errMsg, '') = ?",
                new String[]{String.valueOf(errorCode), String.valueOf(severity), String.valueOf(synevelId), occurrence == null ? "" : occurrence});
        List<ErrorEntry> result = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                byte[] data = c.getBlob(0);
                final ByteArrayInputStream is = new ByteArrayInputStream(data);
                final DataInputStream dis = new DataInputStream(is);
                ErrorEntry xe = new ErrorEntry();
                xe.readFields(dis);
                // The SQL already filtered code, severity, module and message; of the fields
                // checked from the blob, only moduleDataId and documentId have no column, so those
                // two decide whether a row matches.
                boolean match = xe.code == errorCode;
                if (match)
                    match = StringUtils2.areEqual(xe.message, occurrence);
                if (match)
                    match = xe.severity == severity;
                if (match)
                    match = xe.moduleId == synevelId;
                if (match)
                    match = xe.moduleDataId == moduleDataId;
                if (match)
                    match = xe.documentId == docId;
                if (match)
                    result.add(xe);
            }
            // Matches are ErrorEntry objects returned in an ErrorRecord array.
            return result.toArray(new ErrorRecord[0]);
        } finally {
            c.close();

        }

    }


    public ErrorRecord[] listRecentErrors(int limit) throws Exception {
        final String[] searchArgs = {String.valueOf(limit)};
        // ORDER BY errTime sorts ascending, so this returns the earliest rows, at most limit of
        // them; blob index 6 relies on errData being the seventh column of the Error table.
        Cursor c = database.rawQuery("SELECT * FROM Error ORDER BY errTime LIMIT ?", searchArgs);
        try {
            // Sized by the cursor's row count, which the LIMIT caps.
            ErrorRecord[] result = new ErrorRecord[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                byte[] data = c.getBlob(6);
                final ByteArrayInputStream is = new ByteArrayInputStream(data);
                final DataInputStream dis = new DataInputStream(is);
                ErrorEntry xe = new ErrorEntry();
                xe.readFields(dis);
                result[i++] = xe;
            }
            return result;
        } finally {
            c.close();
        }

    }


}
