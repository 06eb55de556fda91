/*
 * Pairs a database handle with a DataRecord built from the given Synevel.
 */
package app.storage2;

import android.database.sqlite.SQLiteDatabase;

import app.synevel.Synevel;
import entries.DataRecord;
import app.storage3.RecordAccess;

public class MasterdataStorage implements RecordAccess
{
    public final SQLiteDatabase db;
    public final Synevel store;

    public MasterdataStorage(SQLiteDatabase db, Synevel dataSet) {
        this.db = db;
        this.store = new DataRecord(dataSet);
    }
}
