/*
 * Holds a database handle and a changeable name; it runs no queries itself.
 */
package app.storage2;

import android.database.sqlite.SQLiteDatabase;

public class NamedDataAccess {
    public final SQLiteDatabase db;
    public String name;

    public NamedDataAccess(SQLiteDatabase db, String name) {
        this.name = name;
        this.db = db;
    }
}
