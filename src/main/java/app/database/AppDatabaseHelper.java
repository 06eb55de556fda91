/*
 * Opens a versioned SQLite database through SQLiteOpenHelper. The database is named by DbNames
 * from a type and an identity, and it is opened through an ImportingDatabaseContext wrapper. When
 * the database is first created, the SQL held in each supplied LineCollector is run in list order.
 * Upgrades and downgrades leave the schema as it is.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import callback.DbNames;
import app.database2.ImportingDatabaseContext;
import app.database2.LineCollector;

import java.util.List;

/**
 * SQLite Helper that is responsible for creating tables, ensuring database is initialized.
 * 
 * @see SQLiteOpenHelper
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
	
	public final List<LineCollector> migrations;
	
	public AppDatabaseHelper(Context baseContext, String dbType, String dataIdentity, 
		List<LineCollector> migrations, int dbVersion) {
		super(new ImportingDatabaseContext(baseContext), 
			DbNames.databaseName(dbType, dataIdentity), null, dbVersion);
		this.migrations = migrations;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		// If disabling write-ahead logging throws, the error is only printed and configuration
		// continues with super.onConfigure.
		try {
			// Disable write-ahead logging
			db.disableWriteAheadLogging();
		} catch (Exception x) {
			x.printStackTrace();
		}
		super.onConfigure(db);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (LineCollector i: migrations) {
			String label = i.key;
			// The main statement in value runs first, then each extra line in values, which is
			// skipped when null; any failing statement throws out of onCreate.
			db.execSQL(i.value);
			if (i.values != null) for (String line: i.values) db.execSQL(line);
		}
	}

	/**
	 * Empty, so a higher dbVersion changes nothing in the schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldDbVersion,
			int newDbVersion) {
	}

	/**
	 * Overriding replaces SQLiteOpenHelper's default onDowngrade, which throws when the stored
	 * version is higher.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldDbVersion,
			int newDbVersion) {
	}

}
