/*
 * Rebuilds named variables that are stored as blob chunks in the LocalVariable or GlobalVariable
 * table. The namespace picks the table: an Integer selects LocalVariable and anything else selects
 * GlobalVariable. getVariable queries one name's rows ordered by dataChunkNum and passes the
 * cursor to readVariable. readVariable joins the chunks into one ContainerChunk. listVariableNames
 * returns the distinct names in the same namespace.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.legacy.ContainerChunk;

import java.io.ByteArrayOutputStream;

/**
 * Class to read variables from SQLite.
 *
 * @see ContainerChunk
 */
public class VariableReader {

	public final SQLiteDatabase database;
	public Object namespace;
	
	public VariableReader(SQLiteDatabase database, Object namespace) {
		this.database = database;
		this.namespace=namespace;
	}

	public final ContainerChunk readVariable(Cursor cursor) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			String name;
			
			// An empty cursor returns null, which getVariable passes on to mean the variable is
			// not cached.
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			else {
				return null;
			}
			// Column 2 of each row is appended in cursor order, so chunks of 3 and 2 bytes give a
			// 5-byte value. The name comes from column 0 of the first row only.
			while (cursor.isAfterLast() == false) {
				byte[] dataChunk = cursor.getBlob(2);
				bos.write(dataChunk);
				cursor.moveToNext();
			} 
			return new ContainerChunk(name, bos.toByteArray());
		} 
		finally {
			// The cursor is closed here, so callers must not use it after this call.
			cursor.close();
			bos.close();
		}
	}

	/**
	 * Get the unique names of the variables in the cache which exist in the given namespace.
	 * @return The unique names.
	 */
	public String[] listVariableNames() {
		String varName;
		String[] variableNames=null;
		Cursor cur;
		String query="";
		if(namespace instanceof Integer){
			query="SELECT DISTINCT(variableName) FROM LocalVariable  WHERE namespace=?"; 
			cur = database.rawQuery(query, new String[]{String.valueOf(((Integer)namespace))});
		}
		else{
			query="SELECT DISTINCT(variableName) FROM GlobalVariable  WHERE namespace=?"; 
			cur = database.rawQuery(query, new String[]{String.valueOf(namespace)});
		}
		try {
			// The array is sized from getCount, so each distinct name returned fills exactly one
			// slot.
			variableNames=new String[cur.getCount()];
			int i=0;
			while ( cur.moveToNext() ) {
				varName=cur.getString(0);
				variableNames[i]=varName;
				i++;
			}
		} finally {
			cur.close();
		}
		return variableNames;
	}
	
	/**
	 * @param variableName
	 * @return named variable or null if not in cache
	 * @throws Exception
	 */
	public ContainerChunk getVariable(String variableName) throws Exception {
		Cursor cursor;
		
		if (namespace instanceof Integer) {
			 cursor = database.rawQuery(
					"SELECT * FROM LocalVariable WHERE variableName=? AND namespace=? ORDER BY dataChunkNum",
					new String[] { variableName, String.valueOf(((Integer) namespace).intValue()) });
		}
		else{
			// The cast means a non-Integer namespace must be a String here, whereas
			// listVariableNames converts it with String.valueOf.
			cursor = database.rawQuery(
					"SELECT * FROM GlobalVariable WHERE variableName = ? AND namespace = ? ORDER BY dataChunkNum", new String[] { variableName,
							(String) namespace });
		}
		
		return readVariable(cursor);
	}
}
