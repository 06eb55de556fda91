package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.MovelettRecord;
import app.model.ReplyRecord;
import app.util3.StringUtils2;
import app.serial.SerialCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to read a reply for a certain synevel from the cache.
 */
public class ReplyReader {

	public final SQLiteDatabase database;
	public ReplyRecord reply;
	
	public ReplyReader(
		SQLiteDatabase database,
		int arrivedId, 
		int cycleNo
	) throws Exception {
		this.database = database;
		
		// Query for the single reply with the specified cycle and data number
		// in the cache
		Cursor cur = database.rawQuery(
			" SELECT * FROM ReplySynevel " +
 			" WHERE synevelUID = ? AND countNo = ?",
			new String[] { 
				String.valueOf(arrivedId), 
				String.valueOf(cycleNo) }
			);
		
		ReplyRecord reply = null; 
		try {
			// Only the first matching row is used; reply stays null when no row matches.
			if (cur.moveToFirst()) {
				
				reply = new ReplyRecord (
					arrivedId,
					cycleNo,
					cur.getShort(2),
					cur.getShort(3),
					cur.getShort(4),
					cur.getShort(5),
					cur.getShort(7),
					(byte)cur.getInt(6),
					cur.getBlob(8)
				);
			}
		} 
		finally {
			cur.close();
		}
		this.reply = reply;
	}

	/**
	 * Rows must be sorted so that chunks of one variable are adjacent. A change of synevelUID,
	 * countNo, fieldNo or name starts a new record, and only the first row of each group supplies
	 * the remaining fields.
	 */
	public final MovelettRecord[] readReplies(Cursor cursor) throws Exception {
		List<MovelettRecord> replyVars = new ArrayList<MovelettRecord>();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int synevelUID = 0;
			int countNo = -1;
			short fieldNo = -1;
			short entryNo = -1;
			short arrivedId = -1;
			String varName = null;
			Long modelDbId = null;
			byte[] sessionKey = null;
			
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					if (synevelUID == cursor.getInt(0) && countNo == cursor.getInt(1) && 
						fieldNo == cursor.getShort(2) && StringUtils2.areEqual(varName, cursor.getString(3))) {
						byte[] dataChunk = cursor.getBlob(6);
						bos.write(dataChunk);
					}
					else {
						// Reads synevelUID 0 and countNo -1 as "nothing buffered yet", so a real
						// row with synevelUID 0 would never flush the group before it.
						if (synevelUID != 0 && countNo != -1) { // not first loop
							// new flag is different from previous - new Variable
							MovelettRecord rv = new MovelettRecord(fieldNo, entryNo, arrivedId, MovelettRecord.parseName(varName), 
							bos.toByteArray(), modelDbId, sessionKey); // create returned variable
							replyVars.add(rv);
							bos.close();
							bos = new ByteArrayOutputStream();
						}
						// Retrieve new data as this is read the first time
						synevelUID = cursor.getInt(0);
						countNo = cursor.getInt(1);
						fieldNo = cursor.getShort(2);
						varName = cursor.getString(3);
						entryNo = cursor.getShort(4);
						arrivedId = cursor.getShort(5);
						byte[] dataChunk = cursor.getBlob(6);
						bos.write(dataChunk);
						byte[]modelDbIdBytes=cursor.getBlob(8);
						modelDbId=SerialCodec.bytesToNullableLong(modelDbIdBytes);
						sessionKey = cursor.getBlob(9);
					} 
					cursor.moveToNext();
				} // end while
				// Adds the last group after the loop; with no rows the result is an empty array.
				if (cursor.isAfterLast()){
					// last loop without alter synevelField
					MovelettRecord rv = new MovelettRecord(fieldNo, entryNo, arrivedId, MovelettRecord.parseName(varName), 
					bos.toByteArray(), modelDbId,sessionKey); // create returned variable
					replyVars.add(rv);
				}
			} // endif
			return replyVars.toArray(new MovelettRecord[] {});
		} 
		finally {
			bos.close();
		}
	}
	
}
