/*
 * Reads one property's value blob from the Property table by its integer id, giving null when no
 * row has that id; the class keeps no state.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PropertyStore {
	public PropertyStore() {
	}

	public static byte[] readProperty(SQLiteDatabase database, int id) throws Exception {
		byte[] res = null;
		Cursor cursor = database.rawQuery("SELECT value FROM Property WHERE propertyId = ?", new String[]{String.valueOf(id)});

		try {
			if (cursor.moveToFirst()) {
				// Only the first matching row is read.
				res = cursor.getBlob(0);
			}
		} finally {
			cursor.close();
		}
		return res;
	}

}
