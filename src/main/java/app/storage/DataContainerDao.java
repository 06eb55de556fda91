/*
 * Stores named binary containers in the SQLite table DataContainer, scoped by a namespace string
 * fixed at construction. saveContainer replaces a container by deleting its rows and inserting the
 * payload as numbered chunk rows. loadContainer reads those rows back in chunk order and joins
 * them into one BinaryRecord, and listContainers returns the distinct names, optionally filtered
 * by prefix. Every query, insert and delete includes the namespace, so stores with different
 * namespaces share the table but never see each other's rows.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.codec.BinaryRecord;
import app.files.ChunkSplitter;
import app.masterdata.MelVar;
import callback.DbNames;
import app.util3.StringUtils2;

public class DataContainerDao {
    public final SQLiteDatabase database;
    /**
     * Added to every WHERE clause and every inserted row.
     */
    public String namespace;

    public DataContainerDao(SQLiteDatabase db, String mobileOSID) {
        this.namespace = mobileOSID;
        database = db;
    }


    public void deleteContainer(String name) throws Exception {
        String clause = "containerName = ? AND namespace = ?";
        database.delete("DataContainer", clause, new String[]{name, this.namespace});

    }


    public MelVar loadContainer(String name) throws Exception {
        // Ordering by chunk number is what lets the loop below rebuild the payload in the order it
        // was split.
        Cursor c = database.rawQuery("SELECT * FROM DataContainer WHERE containerName = ? AND namespace = ? ORDER BY compressedDataChunkNum",
                new String[]{name, namespace});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            boolean exists = c.moveToFirst();
            if (!exists)
                return null;

            // Priority and timestamp come from the first row only; column positions 2, 3 and 4
            // follow the table's column order under SELECT *.
            short prio = c.getShort(2);
            long timestamp = c.getLong(3);
            while (!c.isAfterLast()) {
                byte[] part = c.getBlob(4);
                data.write(part);
                c.moveToNext();
            }
            BinaryRecord b = new BinaryRecord(name, prio, timestamp, data.toByteArray());
            return b;
        } finally {
            c.close();
            data.close();
        }
    }

    public void saveContainer(MelVar d) throws Exception {

        // All earlier chunks go first, so a shorter new payload leaves no stale chunks behind.
        deleteContainer(d.name);

        ContentValues cv = new ContentValues();
        try {
            cv.put("containerName", d.name);
            cv.put("namespace", namespace);
            cv.put("uploadPrio", d.kind);
            cv.put("creationTimestamp", d.timestampMillis);
            // An empty or null payload is stored as one row with chunk number 0, so the container
            // still exists and loadContainer finds it.
            if (!StringUtils2.isEmpty(d.payload)) {
                byte[][] chunks = ChunkSplitter.split(d.payload);
                int num = 0;
                // The same ContentValues is reused for each chunk and only data and chunk number
                // change; three chunks give rows numbered 0, 1 and 2.
                for (byte[] chunk : chunks) {
                    cv.put("compressedData", chunk);
                    cv.put("compressedDataChunkNum", Short.valueOf((short)num));
                    num++;
                    database.insertOrThrow("DataContainer", null, cv);
                }
            } else {
                cv.put("compressedData", d.payload);
                cv.put("compressedDataChunkNum", Short.valueOf((short) 0));
                database.insertOrThrow("DataContainer", null, cv);
            }
        } finally {
            cv.clear();
        }
    }

    public String[] listContainers(String namePrefix) throws Exception {
        Cursor c;
        // A blank prefix lists every name in the namespace; otherwise the prefix joined with a %
        // wildcard forms the LIKE pattern.
        if (StringUtils2.isBlank(namePrefix))
            c = database.rawQuery("SELECT DISTINCT(containerName) FROM DataContainer WHERE namespace = ?", new String[] {namespace});
        else
            c = database.rawQuery("SELECT DISTINCT(containerName) FROM DataContainer WHERE containerName LIKE ? AND namespace= ?",
                                   new String[] {DbNames.concat(namePrefix, "%"), namespace});
        List<String> list = new ArrayList<>();
        try {
            while (c.moveToNext())
                list.add(c.getString(0));
            return list.toArray(new String[0]);
        } finally {
            c.close();
        }
    }

    /** The database belongs to the record store, which closes it; nothing is held here. */
    public void close() {
    }
}
