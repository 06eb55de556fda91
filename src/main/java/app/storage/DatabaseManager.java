/*
 * Shares one writable database taken from a static helper. It counts acquire calls against release
 * calls, so the database opens on the first acquire and closes when the count falls back to zero.
 * getEntry, contains and removeEntry read the same resource field as a Hashtable of EntryRecord
 * values keyed by Short, as the int constructor sets it up.
 */
package app.storage;

import android.database.sqlite.SQLiteDatabase;

import app.entry.EntryRecord;

import java.util.Hashtable;

public class DatabaseManager {
	public static DatabaseManager instance = null;
	public static DatabaseHelper helper = null;
	public Object resource;
	public int refCount;

	public DatabaseManager() {
	}

	public DatabaseManager(int initialRefCount) {
		this.resource = new Hashtable();
		this.refCount = initialRefCount;
	}

	/**
	 * Only the first call stores its helper; later calls get the existing instance, and their
	 * argument is ignored.
	 */
	public static synchronized DatabaseManager getInstance(SynevelDatabaseHelper databaseHelper) {
		if (DatabaseManager.instance == null) {
			DatabaseManager.instance = new DatabaseManager();
			DatabaseManager.helper = databaseHelper;
		}

		return DatabaseManager.instance;
	}

	public synchronized void release() {
		// The count drops before the test, so the database closes only when the last holder
		// releases it.
		if (--this.refCount == 0) {
			((SQLiteDatabase) this.resource).close();
		}

	}

	public EntryRecord getEntry(short id) {
		EntryRecord result = null;
		Short key = new Short(id);
		if (((Hashtable) this.resource).containsKey(key)) {
			result = (EntryRecord) ((Hashtable) this.resource).get(key);
		}

		return result;
	}

	public boolean contains(short id) {
		boolean result = false;
		Short key = new Short(id);
		if (((Hashtable) this.resource).containsKey(key)) {
			result = true;
		}

		return result;
	}

	public synchronized SQLiteDatabase acquire() {
		++this.refCount;
		// The database opens only when the count goes from 0 to 1; later acquires return the
		// object already held.
		if (this.refCount == 1) {
			this.resource = DatabaseManager.helper.getWritableDatabase();
		}

		return (SQLiteDatabase) this.resource;
	}

	public void removeEntry(short id) {
		Short key = new Short(id);
		((Hashtable) this.resource).remove(key);
	}
}
