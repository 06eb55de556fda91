/*
 * Pairs a fixed database handle with a namespace string that stays reassignable after
 * construction.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public class NamespaceStore {
    public String namespace;
    public final SQLiteDatabase database;

    public NamespaceStore(SQLiteDatabase database, String namespace) {
        this.namespace = namespace;
        this.database = database;
    }
}
