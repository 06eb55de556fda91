/*
 * Exposes an SQLiteDatabase as a DbSession by holding it in a final field.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

import app.resource.DbSession;

public class DbSessionAdapter implements DbSession {

	public final SQLiteDatabase database;

	public DbSessionAdapter(SQLiteDatabase database) {
		this.database = database;
	}

}
