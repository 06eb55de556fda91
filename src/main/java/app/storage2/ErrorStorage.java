/*
 * Stores each ErrorRecord as one row of the Error table. Selected fields go in their own columns
 * for querying, and the full record, including both sets of trace lines, is serialized with
 * SerialCodec into the errData blob.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.synevel.ErrorRecord;
import app.serial.SerialCodec;
import app.storage3.TargetLogHandle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class ErrorStorage implements TargetLogHandle
{
    public final SQLiteDatabase db;

    public ErrorStorage(SQLiteDatabase db) {
        this.db = db;
    }

    public void insertError(ErrorRecord record) throws Exception {
        // write error to log
        final String[] itrcLines = new String[16];
        final String[] etrcLines = new String[16];
        final long time = record.time;
        final int synevelUID = record.moduleUid;
        final short errorCode = record.code;
        final String errorMessage = record.message;
        final String colon = record.className;
        final byte severity = record.severity;
        System.arraycopy(record.itrcLines, 0, itrcLines, 0, itrcLines.length);
        System.arraycopy(record.etrcLines, 0, etrcLines, 0, etrcLines.length);

        ByteArrayOutputStream capsule = new ByteArrayOutputStream();
        DataOutputStream buffer = new DataOutputStream(capsule);
        // The blob's field order (time, id, code, message, class name, severity, 16 plus 16 trace
        // strings) is the layout any reader has to follow.
        SerialCodec.writeVarLong(time, buffer);
        SerialCodec.writeVarInt(synevelUID, buffer);
        SerialCodec.writeVarInt(errorCode, buffer);
        SerialCodec.writeString(errorMessage, buffer);
        SerialCodec.writeString(colon, buffer);
        buffer.writeByte(severity);
        for (String line: itrcLines) {
            SerialCodec.writeString(line, buffer);
        }
        for (String line: etrcLines) {
            SerialCodec.writeString(line, buffer);
        }
        byte[] values = capsule.toByteArray();

        ContentValues cv = new ContentValues();
        try {
            // A null message is stored with hash 0.
            int hash = 0;
            if (errorMessage != null) {
                hash = errorMessage.hashCode();
            }
            cv.put("errCode", errorCode);
            cv.put("errSeverity", severity);
            cv.put("errSynevelID", synevelUID);
            cv.put("errTime", time);
            cv.put("errMsg", errorMessage);
            cv.put("errMsgHash", hash);
            cv.put("errData", values);
            // A failed insert throws, and the finally block still releases the values and streams.
            db.insertOrThrow("Error", null, cv);
        } finally {
            cv.clear();
            capsule.close();
            buffer.close();
        }
    }
}
