/*
 * Reads one property value as a blob by its numeric id.
 */
package app.storage2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PropertyReader
{
    public static byte[] readProperty(SQLiteDatabase db, int id) throws Exception {
        String query = "SELECT value FROM Property WHERE propertyId = ?";
        String[] params = new String[]{ String.valueOf(id) };
        Cursor cursor = db.rawQuery(query, params);
        try {
            // A missing id gives null; with duplicate ids, only the first row returned is read.
            if (!cursor.moveToFirst()) {
                return null;
            }
            byte[] result = cursor.getBlob(0);
            return result;
        } finally {
            cursor.close();
        }
    }
}
