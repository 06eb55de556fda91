/*
 * Reads and writes named byte-array variables in a namespace. An Integer namespace selects the
 * LocalVariable table and any other namespace selects GlobalVariable. A value is stored as rows
 * numbered by dataChunkNum from 0, and getVariable reads them back in that order so readVariable
 * can join the chunks into the original bytes.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.files.ChunkSplitter;
import app.synevel.Variable;
import entries.KeyRecord;
import app.util3.StringUtils2;

import java.io.ByteArrayOutputStream;

public class VariableStorage
{
    public final SQLiteDatabase db;
    /**
     * For the global table the namespace must be a String, because setVariable and getVariable
     * cast it.
     */
    public Object namespace;

    public VariableStorage(SQLiteDatabase db, Object namespace) {
        this.db = db;
        this.namespace = namespace;
    }

    public Variable setVariable(Variable variable) throws Exception {
        ContentValues values = new ContentValues();
        try {
            String table = namespace instanceof Integer
                    ? "LocalVariable"
                    : "GlobalVariable";
            values.put("variableName", (String)variable.key);
            if (namespace instanceof Integer) {
                values.put("namespace", (Integer)namespace);
            } else {
                values.put("namespace", (String)namespace);
            }
            // Existing rows for the name are deleted first, so a shorter new value leaves no stale
            // chunks behind.
            db.delete(table, "variableName=? AND namespace=?",
                    new String[]{ (String)variable.key, String.valueOf(namespace) });
            byte[] value = (byte[]) variable.value;
            if (!StringUtils2.isEmptyBytes(value)) {
                // The same ContentValues is reused: each put replaces the data and chunk number,
                // while name and namespace stay, giving rows numbered 0, 1, 2 and so on.
                byte[][] chunks = ChunkSplitter.split(value);
                short chunkNo = 0;
                for (byte[] chunk: chunks) {
                    values.put("data", chunk);
                    values.put("dataChunkNum", chunkNo++);
                    db.insertOrThrow(table, null, values);
                }
            } else {
                // An empty value is still stored as a single chunk 0, so the name stays listed and
                // readable.
                values.put("data", value);
                values.put("dataChunkNum", (short)0);
                db.insertOrThrow(table, null, values);
            }
        } finally {
            values.clear();
        }
        // Returns a record built from the key and value passed in, not reread from the table.
        return new KeyRecord((String) variable.key, (byte[]) variable.value);
    }

    public Variable getVariable(String name) throws Exception {
        Cursor cursor;
        if (namespace instanceof Integer) {
            // Ordering by dataChunkNum is what lets readVariable concatenate the chunks in the
            // right order.
            String query = "SELECT * FROM LocalVariable WHERE variableName=? AND namespace=? ORDER BY dataChunkNum";
            String[] params = new String[]{ name, String.valueOf((Integer)namespace) };
            cursor = db.rawQuery(query, params);
        } else {
            String query = "SELECT * FROM GlobalVariable WHERE variableName = ? AND namespace = ? ORDER BY dataChunkNum";
            String[] params = new String[]{
                    name,
                    (String)namespace
            };
            cursor = db.rawQuery(query, params);
        }
        Variable result = readVariable(cursor);
        return result;
    }

    public String[] listVariableNames() {
        String query;
        String[] params;
        if (namespace instanceof Integer) {
            query = "SELECT DISTINCT(variableName) FROM LocalVariable WHERE namespace=?";
            params = new String[] { String.valueOf(namespace) };
        } else {
            query = "SELECT DISTINCT(variableName) FROM GlobalVariable WHERE namespace=?";
            params = new String[] { String.valueOf(namespace) };
        }

        String[] result;
        Cursor cursor = db.rawQuery(query, params);
        try {
            // The array is sized from the row count; DISTINCT ensures each name appears once.
            int count = cursor.getCount();
            result = new String[count];
            int row = 0;
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                result[row++] = name;
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Columns are read by position: 0 is the name and 2 is a chunk. A cursor with no rows gives
     * null, and the cursor is closed either way.
     */
    public final KeyRecord readVariable(Cursor cursor) throws Exception {
        ByteArrayOutputStream capsule = new ByteArrayOutputStream();
        try {
            if (!cursor.moveToFirst()) {
                return null; // no such variable
            }
            String name = cursor.getString(0);
            while (!cursor.isAfterLast()) {
                byte[] data = cursor.getBlob(2);
                capsule.write(data);
                cursor.moveToNext();
            }
            byte[] content = capsule.toByteArray();

            return new KeyRecord(name, content);
        } finally {
            cursor.close();
            capsule.close();
        }
    }
}
