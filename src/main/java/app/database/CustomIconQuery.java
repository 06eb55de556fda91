/*
 * Reads every customIconID from the CustomIcons table of the given database and returns the IDs as
 * a primitive short array, closing the cursor even when reading fails.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class CustomIconQuery {
    public final SQLiteDatabase database;

    public CustomIconQuery(SQLiteDatabase database) {
        this.database = database;
    }

    public short[] getCustomIconIds() {
        Cursor cursor = database.rawQuery("SELECT customIconID FROM CustomIcons", new String[0]);
        ArrayList arrayList = new ArrayList();
        try {
            while (cursor.moveToNext()) {
                Short shortValue = new Short(cursor.getShort(0));
                arrayList.add(shortValue);
            }
            // The array length comes from the list size rather than the cursor, so an empty table
            // yields a zero-length array and IDs keep cursor order.
            short[] iconIds = new short[arrayList.size()];
            Iterator it = arrayList.iterator();
            int index = 0;
            while (it.hasNext()) {
                iconIds[index] = ((Short) it.next()).shortValue();

                index++;
            }
            return iconIds;
        } finally {
            cursor.close();
        }
    }
}
