/*
 * Keeps client-side updates in the MasterdataClientUpdate table, one update per poolId, key and
 * change time, with its payload spread over numbered chunk rows. writeUpdate first removes every
 * row of the same update and then inserts the chunks, so writing an update again replaces it.
 * readUpdate joins the chunk blobs back into one PoolRecord in chunk order. readRecentUpdates
 * finds the newest updates by their first chunk row and rebuilds each one through readUpdate.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.files.ChunkSplitter;
import app.masterdata.PoolRecord;
import app.util3.StringUtils2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ClientUpdateStore {
	public final SQLiteDatabase database;

	public ClientUpdateStore(SQLiteDatabase database) {
		this.database = database;
	}

	/** The server has taken the update (sync command 86), so it is not sent again. */
	public void updateEntry(long poolId, String key, long changeTime) throws Exception {
		this.deleteChunks(poolId, key, changeTime);
	}

	public void deleteChunks(long poolId, String key, long changeTime) throws Exception {
		String[] args = new String[]{String.valueOf(poolId), key, String.valueOf(changeTime)};
		// Removes every chunk row of the one update; when nothing matches, delete just affects
		// zero rows.
		this.database.delete("MasterdataClientUpdate", "poolId = ? AND key = ? AND changeTime = ?", args);
	}

	public PoolRecord readUpdate(long poolId, String key, long changeTime) throws Exception {
		String[] args = new String[]{String.valueOf(poolId), key, String.valueOf(changeTime)};
		// Ordering by dataChunkNum joins the blobs in the same order writeUpdate split them;
		// changetime and changeTime name the same column because SQLite column names ignore case.
		Cursor cursor = this.database.rawQuery("SELECT data FROM MasterdataClientUpdate WHERE poolId = ? AND key = ? AND changetime=? ORDER BY dataChunkNum", args);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		PoolRecord record;
		try {
			// No rows means the update was never written or has been removed, and the caller gets
			// null.
			if (!cursor.moveToFirst()) {
				return null;
			}

			while (!cursor.isAfterLast()) {
				byte[] chunk = cursor.getBlob(0);
				stream.write(chunk);
				cursor.moveToNext();
			}

			record = new PoolRecord(poolId, key, changeTime, stream.toByteArray());
		} finally {
			cursor.close();
			stream.close();
		}

		return record;
	}

	public PoolRecord[] readRecentUpdates(int limit) throws Exception {
		String[] args = new String[]{String.valueOf(limit)};
		// Only chunk 0 rows are picked, so each update is counted once against the limit whatever
		// its chunk count; e.g. limit 5 gives at most the 5 newest updates.
		Cursor cursor = this.database.rawQuery("SELECT poolId, key, changetime FROM MasterdataClientUpdate WHERE dataChunkNum = 0 ORDER BY changetime DESC LIMIT ?", args);
		ArrayList records = new ArrayList();

		try {
			while (cursor.moveToNext()) {
				// Each row found costs a second query that reads all chunks of that update.
				PoolRecord record = this.readUpdate(cursor.getLong(0), cursor.getString(1), cursor.getLong(2));
				records.add(record);
			}
		} finally {
			cursor.close();
		}

		return (PoolRecord[]) records.toArray(new PoolRecord[0]);
	}

	public void writeUpdate(PoolRecord record) throws Exception {
		// Clearing the old rows first keeps a shorter payload from leaving stale higher-numbered
		// chunks behind.
		this.deleteChunks(record.id, record.poolGroup, record.timestamp);
		ContentValues values = new ContentValues();

		try {
			values.put("poolId", record.id);
			values.put("key", record.poolGroup);
			values.put("changetime", record.timestamp);
			if (!StringUtils2.isEmpty(record.payload)) {
				// Every chunk row carries the same total; a payload split into 3 chunks gives rows
				// 0, 1 and 2, each with totalNumDataChunks 3.
				byte[][] chunks = ChunkSplitter.split(record.payload);
				int chunkCount = chunks.length;
				values.put("totalNumDataChunks", Integer.valueOf(chunkCount));

				for(int i = 0; i < chunkCount; ++i) {
					values.put("data", chunks[i]);
					values.put("dataChunkNum", Integer.valueOf(i));
					this.database.insertOrThrow("MasterdataClientUpdate", (String) null, values);
				}
			} else {
				// An empty payload is still stored as a single chunk 0 row with a total of 0, so
				// readRecentUpdates still finds it.
				values.put("totalNumDataChunks", Integer.valueOf(0));
				values.put("data", record.payload);
				values.put("dataChunkNum", Integer.valueOf(0));
				this.database.insertOrThrow("MasterdataClientUpdate", (String) null, values);
			}
		} finally {
			// The same ContentValues served every insert, with data and dataChunkNum overwritten
			// on each pass.
			values.clear();
		}

	}
}
