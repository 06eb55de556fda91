/*
 * Moves the MasterdataAck table to a new layout in which the old timestamp column becomes
 * newTimestamp and a new oldTimestamp column defaults to 0, keeping the (poolId, poolGroup)
 * primary key.
 */
package app.storage2;

import android.database.sqlite.SQLiteDatabase;

public class MasterdataAckMigration
{
    public final SQLiteDatabase db;

    public MasterdataAckMigration(SQLiteDatabase db) {
        this.db = db;
    }

    public void migrate() throws Exception
    {
        // The old table is renamed first so its rows stay readable while the new table is filled,
        // and it is dropped only after the copy.
        db.execSQL("ALTER TABLE MasterdataAck RENAME TO MasterdataAckTmp");
        // create new table
        db.execSQL("CREATE TABLE IF NOT EXISTS MasterdataAck (poolId INTEGER, poolGroup TEXT, oldTimestamp INTEGER DEFAULT 0, newTimestamp INTEGER, needsAck INTEGER, PRIMARY KEY(poolId, poolGroup))");
        // copy entries from old to new tbl
        db.execSQL("INSERT INTO MasterdataAck (poolId, poolGroup, newTimestamp, needsAck) SELECT poolId, poolGroup, timestamp, needsAck FROM MasterdataAckTmp");
        db.execSQL("DROP TABLE MasterdataAckTmp");
    }

}
