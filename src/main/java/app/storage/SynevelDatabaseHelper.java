/*
 * Passes the DatabaseHelper a database name that embeds the schema version, data_V followed by the
 * number, together with group MN and the caller's table definitions.
 */
package app.storage;

import android.content.Context;


import app.database2.LineCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SynevelDatabaseHelper extends DatabaseHelper {
	public SynevelDatabaseHelper(Context context, List<LineCollector> lineCollector, int dbVersion) {
		// Name and version come from the same number; e.g. dbVersion 17 gives the name data_V17
		// and version 17.
		super(context, "data_V" + dbVersion, "MN", lineCollector, dbVersion);
	}

	/**
	 * Defaults to version 16 with only the SynevelNotification table, so the file name and version
	 * stay matched.
	 */
	public SynevelDatabaseHelper(Context context) {
		super(context, "data_V16", "MN", new ArrayList<LineCollector>(Collections.singletonList(new LineCollector("SynevelNotification", "CREATE TABLE IF NOT EXISTS SynevelNotification (synevelUID INTEGER PRIMARY KEY, syncPrio INTEGER,  isDeleteNotification INTEGER, isValid INTEGER, useRingtone INTEGER, isForNotificationCenter INTEGER, compressedData BLOB)"))), 16);
	}
}
