/*
 * Implements DbStore by holding an SQLiteDatabase together with a new SynevelMeta constructed from
 * the table metadata passed in.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

import app.model.SynevelMeta;
import app.resource.DbStore;

public class VariableStore implements DbStore {

    public final SQLiteDatabase database;
    public final SynevelMeta variableTable;
    
    public VariableStore(SQLiteDatabase database, SynevelMeta variableTable) {
        this.database = database;
        this.variableTable = new SynevelMeta(variableTable);
    }

}
