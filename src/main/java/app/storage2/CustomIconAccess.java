/*
 * Reads and writes icon blobs in the CustomIcons table through the database handle given at
 * construction. One method lists every stored icon ID; the other inserts, replaces or deletes one
 * icon, choosing the action by whether its row already exists.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class CustomIconAccess {
    public final SQLiteDatabase db;

    public CustomIconAccess(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Collects each customIconID into a boxed list first, since the cursor's row count is not
     * used, then copies the list into a primitive array; an empty table yields a zero-length
     * array.
     */
    public short[] getCustomIconIDs() {
        SQLiteDatabase sqlDatabase = this.db;
        String sql = "SELECT customIconID FROM CustomIcons";
        Cursor sqlCursor = sqlDatabase.rawQuery(sql, new String[0]);
        ArrayList values = new ArrayList();

        try {
            while (sqlCursor.moveToNext()) {
                short value = sqlCursor.getShort(0);
                values.add(Short.valueOf(value));
            }

            short[] shortArray = new short[values.size()];
            int index = 0;

            for (Iterator iterator = values.iterator(); iterator.hasNext(); ++index) {
                short iconId = (Short) iterator.next();
                shortArray[index] = iconId;
            }

            short[] result = shortArray;

            return result;
        } finally {
            sqlCursor.close();
        }

    }

    /**
     * A null value deletes an existing row and does nothing when none exists; a non-null value
     * updates the existing row or inserts a new one, so each ID keeps at most one row.
     */
    public void setCustomIcon(byte[] value, short id) throws Exception {
        SQLiteDatabase sqlDatabase = this.db;
        String sql = "SELECT value FROM CustomIcons WHERE customIconID = ?";
        Cursor sqlCursor = sqlDatabase.rawQuery(sql, new String[]{String.valueOf(id)});

        boolean exists;
        try {
            // The cursor is closed before any write, so only the existence flag outlives it.
            exists = sqlCursor.moveToFirst();
        } finally {
            sqlCursor.close();
        }

        ContentValues values;
        if (exists) {
            if (value == null) {
                sqlDatabase.delete("CustomIcons", "customIconID = ?", new String[]{String.valueOf(id)});
            } else {
                values = new ContentValues();

                try {
                    values.put("value", value);
                    sqlDatabase.update("CustomIcons", values, "customIconID = ?", new String[]{String.valueOf(id)});
                } finally {
                    values.clear();
                }
            }
        } else if (value != null) {
            values = new ContentValues();

            try {
                values.put("customIconID", Integer.valueOf(id));
                values.put("value", value);
                // insertOrThrow raises an exception on failure instead of returning -1.
                sqlDatabase.insertOrThrow("CustomIcons", null, values);
            } finally {
                values.clear();
            }
        }

    }
}
