/*
 * Opens the app's SQLite database under a name built by DbNames.buildName, with a context wrapped
 * in ImportingDatabaseContext. On first creation it builds the schema from the supplied
 * LineCollector list. Write-ahead logging is turned off on every connection, and version changes
 * run no schema steps.
 */
package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database2.ImportingDatabaseContext;
import app.database2.LineCollector;
import callback.DbNames;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public final List<LineCollector> tables;

    public DatabaseHelper(Context context, String part, String extension, List<LineCollector> values, int version) {
        super(new ImportingDatabaseContext(context), DbNames.buildName(part, extension), null, version);
        tables = values;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        try {
            // Rollback journaling is used instead of WAL; if disabling fails, the error is printed
            // and configuration carries on.
            db.disableWriteAheadLogging();
        } catch (Exception err) {
            err.printStackTrace();
        }
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (LineCollector collector: tables) {
            String key = collector.key;
            String value = collector.value;
            // Each collector's value is run first, then its index statements, so each index is
            // created after its own table; a null values list means there are no indexes.
            db.execSQL(value);
            if (collector.values != null) {
                for (String index_cmd : collector.values) {
                    db.execSQL(index_cmd);
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * This override is empty, so opening with a lower version than the stored one succeeds and
     * leaves the schema as it is, where SQLiteOpenHelper's default would throw.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
