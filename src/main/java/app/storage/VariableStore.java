/*
 * Stores named variables in SQLite as chunked blobs, choosing the table by the namespace object's
 * type: LocalVariable for an Integer module id, GlobalVariable for a String. saveVariable splits a
 * value into numbered chunk rows. getVariable queries them in chunk order, and readVariable joins
 * the blobs back into a VariableEntry. Any namespace that is not an Integer is cast to String.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;

import app.codec.VariableEntry;
import app.files.ChunkSplitter;
import app.masterdata.Variable;
import app.util3.StringUtils2;

public class VariableStore {
    public final SQLiteDatabase database;
    // Integer selects LocalVariable, String selects GlobalVariable
    public Object namespace;

    public VariableStore(SQLiteDatabase d, Object ns) {
        database = d;
        namespace = ns;
    }

    /**
     * Takes the name from column 0 of the first row and joins the blob in column 2 of every row in
     * cursor order, returning null when there are no rows; it closes the cursor, so callers must
     * not reuse it.
     */
    public final VariableEntry readVariable(Cursor c) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            boolean exists = c.moveToFirst();
            if (!exists)
                return null;
            String name = c.getString(0);
            while (!c.isAfterLast()) {
                byte[] part = c.getBlob(2);
                os.write(part);
                c.moveToNext();
            }
            return new VariableEntry(name, os.toByteArray());

        } finally {
            c.close();
            os.close();
        }


    }

    /**
     * Removes every variable of this namespace from its table.
     */
    public void deleteNamespace() throws Exception {
        if (namespace instanceof Integer)
            database.delete("LocalVariable", "namespace=?", new String[]{String.valueOf(((Integer) namespace).intValue())});
        else
            database.delete("GlobalVariable", "namespace = ?", new String[]{(String) namespace});
    }

    public void deleteVariable(Variable var) throws Exception {
        if (namespace instanceof Integer) {
            int moduleId = ((Integer) namespace).intValue();
            database.delete("LocalVariable", "variableName=? AND namespace=?", new String[]{var.name, String.valueOf(moduleId)});
        } else {
            String user = (String) namespace;
            database.delete("GlobalVariable", "variableName=? AND namespace=?", new String[]{var.name, user});
        }

    }

    public Variable getVariable(String name) throws Exception {
        Cursor c;
        if (namespace instanceof Integer) {
            int moduleId = ((Integer) namespace).intValue();
            // The chunk order lets readVariable rebuild the value as it was split.
            c = database.rawQuery("SELECT * FROM LocalVariable WHERE variableName=? AND namespace=? ORDER BY dataChunkNum",
                    new String[]{name, String.valueOf(moduleId)});

        } else {
            String user = (String) namespace;
            c = database.rawQuery("SELECT * FROM GlobalVariable WHERE variableName = ? AND namespace = ? ORDER BY dataChunkNum",
                    new String[]{name, user});

        }
        return readVariable(c);
    }

    /**
     * Only inserts: rows already stored under the name stay, and deleteVariable is the method that
     * removes them.
     */
    public Variable saveVariable(Variable var) throws Exception {
        ContentValues cv = new ContentValues();
        String tableName;
        try {
            cv.put("variableName", var.name);
            if (namespace instanceof Integer) {
                int moduleId = ((Integer) namespace).intValue();
                cv.put(tableName = "namespace", moduleId);
                tableName = "LocalVariable";
            } else {
                String user = (String) namespace;
                cv.put("namespace", user);
                tableName = "GlobalVariable";
            }

            // An empty or null value still gets one row with chunk number 0, so getVariable finds
            // the variable.
            if (!StringUtils2.isEmpty(var.value)) {
                byte[][] chunks = ChunkSplitter.split(var.value);
                int num = 0;
                for (byte[] chunk : chunks) {
                    cv.put("data", chunk);
                    cv.put("dataChunkNum", Short.valueOf((short)num));
                    num++;
                    database.insertOrThrow(tableName, null, cv);
                }
            } else {
                cv.put("data", var.value);
                cv.put("dataChunkNum", Short.valueOf((short) 0));
                database.insertOrThrow(tableName, null, cv);
            }
            // The returned entry holds the name and value passed in, not data read back from the
            // table.
            return new VariableEntry(var.name, var.value);
        } finally {
            cv.clear();
        }
    }

}
