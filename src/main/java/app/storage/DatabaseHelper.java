/*
 * Opens a SQLite database whose file name is built from the name and group through DbNames, with
 * the context wrapped in ImportingDatabaseContext. When the file is first created, it runs each
 * LineCollector's table statement and then its index statements, in list order. Upgrade and
 * downgrade do nothing, so an existing file keeps the schema it was created with.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import callback.DbNames;
import app.database2.ImportingDatabaseContext;
import app.database2.LineCollector;

import java.util.Iterator;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	public final String tag = DatabaseHelper.class.getSimpleName();
	public final String group;
	/**
	 * Each entry holds one table statement in value and its index statements in values.
	 */
	public final List<LineCollector> tableDefinitions;
	public final String name;

	public DatabaseHelper(Context context, String name, String group, List<LineCollector> tableDefinitions, int version) {
		super(new ImportingDatabaseContext(context), DbNames.fileName(name, group), (SQLiteDatabase.CursorFactory) null, version);
		this.group = group;
		this.tableDefinitions = tableDefinitions;
		this.name = name;
	}

	public void onConfigure(SQLiteDatabase db) {
		try {
			// Write-ahead logging is switched off; a failure here is only printed, so opening the
			// database goes on.
			db.disableWriteAheadLogging();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onConfigure(db);
	}

	public void onCreate(SQLiteDatabase db) {
		Iterator<LineCollector> iterator = this.tableDefinitions.iterator();
		while (iterator.hasNext()) {
			LineCollector lineCollector = iterator.next();
			String id = lineCollector.key;
			db.execSQL(lineCollector.value);

			// A null list means the table has no indexes, and only the table statement runs.
			List<String> indexes = lineCollector.values;
			if (indexes != null) {
				Iterator<String> indexIterator = indexes.iterator();
				while (indexIterator.hasNext()) {
					String index = indexIterator.next();
					db.execSQL(index);
				}
			}
		}
	}

	/**
	 * The empty body replaces SQLiteOpenHelper's default downgrade, which throws, so opening with
	 * a lower version leaves the file as it is.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
