/*
 * Holds one open SQLiteDatabase handle in a final field that callers read directly.
 */
package app.storage2;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseAccess
{
    public final SQLiteDatabase db;

    public DatabaseAccess(SQLiteDatabase db) {
        this.db = db;
    }

}
