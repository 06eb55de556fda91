/*
 * Stores and loads the reply data of one synevel, keyed by a synevelUID and countNo pair, across
 * two SQLite tables: one ReplySynevel row holds the set-level fields, and each question can span
 * several ReplyQuestion rows. Both constructors load the ReplySynevel row into the synevel field.
 * Every question method then uses synevel.muid and synevel.mcnt as its key, so a constructor must
 * have found a row before those methods are called. On insert, a question's bytes are split into
 * chunks stored one per row. On load, readQuestions joins adjacent chunk rows back together, which
 * depends on the ORDER BY clauses of the load queries.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.codec.ReplySynevel;
import app.codec.ReplyQuestion;
import app.files.ChunkSplitter;
import app.masterdata.Reply;
import app.masterdata.ReplySet;
import app.serial.SerialCodec;
import app.util3.StringUtils2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Reads and writes reply rows for one synevel, keyed by synevelUID and countNo, in the
 * ReplySynevel and ReplyQuestion tables.
 */
public class ReplyDataAccessDB {

	/**
	 * Supplied by the caller; every query, insert, update and delete in this class runs against
	 * it.
	 */
	public final SQLiteDatabase database;
	/**
	 * Set by the constructors; its muid and mcnt key every ReplyQuestion read, insert and delete.
	 * updateSynevel writes only to the table and does not change this field.
	 */
	public ReplySynevel synevel;


	public ReplyDataAccessDB(SQLiteDatabase database, int muid, int countNo) throws Exception {
		this.database = database;
		// Stays null when no ReplySynevel row matches, so later calls that read synevel.muid fail.
		synevel = loadSynevel(muid, countNo);
	}

	/**
	 * Packs synevelUID and countNo as two Integers, the form the Object constructor below expects.
	 */
	public static Object[] readIds(Cursor cursor) throws Exception {
		// The cursor must already be on a row. Columns 0 and 1 hold synevelUID and countNo in the
		// SELECT * order of both tables read here.
		return new Object[] { cursor.getInt(0), cursor.getInt(1) };
	}

	/**
	 * Reads the cursor once and turns each run of adjacent rows sharing synevelUID, countNo,
	 * questionNum and parameterValues into one ReplyQuestion. Columns 4, 5, 8 and 9 come from the
	 * run's first row, while column 6 of every row in the run is appended to baos in cursor order.
	 * The cursor must therefore keep each question's rows together and in chunk order.
	 */
	public final ReplyQuestion[] readQuestions(Cursor cursor) throws Exception {
		ArrayList<ReplyQuestion> cipherQuestions = new ArrayList<ReplyQuestion>();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (cursor.moveToFirst()) {
				int synevelUID = 0;
				int countNo = -1;
				String pidValues = null;
				short questionNum = -1;
				short qctn = -1;
				int recordCount = -1;
				Long invalidated = null;
				byte[] payload = null;
	
				// Consecutive rows of the same question are data chunks that get concatenated
				while (!cursor.isAfterLast()) {
					// A change in synevel, count, question number or parameter values starts a new
					// question. The null-safe compare also groups rows whose parameter values are
					// null.
					if (synevelUID != cursor.getInt(0) ||
							countNo != cursor.getInt(1) ||
							questionNum != cursor.getShort(2) ||
							!StringUtils2.areEqual(pidValues, cursor.getString(3))) {
						// Skipped on the first row, where the starting values set above are still
						// in place, so no empty question is emitted before the first run has been
						// read.
						if (synevelUID != 0 && countNo != -1) {
							cipherQuestions.add(new ReplyQuestion(
									questionNum, qctn, recordCount,
									Reply.parsePids(pidValues),
									baos.toByteArray(), invalidated, payload));
							
							// A fresh buffer keeps the next question's chunks from being appended
							// to this one's; toByteArray above has already copied out the bytes.
							baos.close();
							baos = new ByteArrayOutputStream();
						}
						
						synevelUID = cursor.getInt(0);
						countNo = cursor.getInt(1);
						questionNum = cursor.getShort(2);
						pidValues = cursor.getString(3);
						qctn = cursor.getShort(4);
						recordCount = cursor.getInt(5);
						// Turns the stored bytes back into a nullable Long, the reverse of the
						// nullableLongToBytes encoding that insertQuestion writes.
						invalidated = SerialCodec.bytesToNullableLong(cursor.getBlob(8));
						payload = cursor.getBlob(9);
					}
					// Every row of a run contributes its chunk, the first row included. Metadata
					// columns on later rows are never read.
					baos.write(cursor.getBlob(6));
					
					cursor.moveToNext();
				}
				// The last run is still pending when the loop ends, so it is emitted here; this
				// point is reached only when the cursor had at least one row.
				cipherQuestions.add(new ReplyQuestion(
						questionNum, qctn, recordCount,
						Reply.parsePids(pidValues),
						baos.toByteArray(), invalidated, payload));
			}
			// An empty cursor skips the block above and yields an empty array.
			return cipherQuestions.toArray(new ReplyQuestion[] { });
		} finally {
			baos.close();
		}
	}

	/**
	 * Deletes every chunk row of one question under the loaded synevel. When the question's
	 * encoded parameter values are empty, the parameterValues condition is dropped, so all rows
	 * with that questionNum go, whatever their parameter values.
	 */
	public void deleteQuestion(Reply questionMdl) throws Exception {
		int synevelUID = synevel.muid;
		int countNo = synevel.mcnt;
		int questionNum = questionMdl.qnum;
		String pidValues = questionMdl.encode();
		if (!StringUtils2.isEmpty(pidValues)) {
			database.delete(
					"ReplyQuestion",
					"synevelUID = ? AND " +
					"countNo = ? AND " +
					"questionNum = ? AND " +
					"parameterValues = ?",
					new String[] {
							String.valueOf(synevelUID),
							String.valueOf(countNo),
							String.valueOf(questionNum),
							pidValues });
		} else {
			database.delete(
					"ReplyQuestion",
					"synevelUID = ? AND " +
					"countNo = ? AND " +
					"questionNum = ?",
					new String[] {
							String.valueOf(synevelUID),
							String.valueOf(countNo),
							String.valueOf(questionNum) });
		}
	}

	/**
	 * Ordering by questionNum, parameterValues and then dataChunkNum is what readQuestions needs to join chunks
	 * correctly.
	 */
	public Reply[] loadAllQuestions() throws Exception {
		Cursor cursor = database.rawQuery(
				"SELECT * FROM ReplyQuestion " +
				"WHERE " +
					"synevelUID = ? AND " +
					"countNo = ? " +
				"ORDER BY " +
					"questionNum, " +
					"parameterValues, " +
					"dataChunkNum",
				new String[] {
						String.valueOf(synevel.muid),
						String.valueOf(synevel.mcnt) });
		try {
			// readQuestions builds only ReplyQuestion elements, which filterQuestions relies on
			// when it casts them.
			return readQuestions(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Like loadAllQuestions but limited to one questionNum. Sorting by parameterValues and then
	 * dataChunkNum keeps each question's chunks adjacent and in order for readQuestions.
	 */
	public Reply[] loadQuestionsByNum(short qnum) throws Exception {
		Cursor cursor = database.rawQuery(
				"SELECT * FROM ReplyQuestion " +
				"WHERE " +
					"synevelUID = ? AND " +
					"countNo = ? AND " +
					"questionNum = ? " +
				"ORDER BY " +
					"parameterValues, " +
					"dataChunkNum",
				new String[] {
						String.valueOf(synevel.muid),
						String.valueOf(synevel.mcnt),
						String.valueOf(qnum) });
		try {
			return readQuestions(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Loads every stored question with this number and keeps those whose parameter values
	 * Reply.matchPids accepts for the given timestamp and attribute values. Load order is kept,
	 * and the result may be empty.
	 */
	public Reply[] filterQuestions(short qnum,
			long attributeTimestamp, byte[][] attributeValues) throws Exception {
		Reply[] preFilterList = loadQuestionsByNum(qnum);
		ArrayList<Reply> filteredList = new ArrayList<Reply>();
		for (Reply mdl : preFilterList) {
			// The cast holds because every element comes from readQuestions.
			Reply question = (ReplyQuestion) mdl;
			if (Reply.matchPids(attributeTimestamp, attributeValues, question.pidValues)) {
				filteredList.add(question);
			}
		}
		return filteredList.toArray(new ReplyQuestion[] { });
	}

	/**
	 * Returns the first ReplySynevel row matching the key, mapped from columns 2 to 8, or null
	 * when no row matches.
	 */
	public ReplySynevel loadSynevel(int muid, int countNo) throws Exception {
		Cursor cursor = database.rawQuery(
				"SELECT * FROM ReplySynevel " +
				"WHERE " +
					"synevelUID = ? AND " +
					"countNo = ?",
				new String[] { String.valueOf(muid), String.valueOf(countNo) });
		try {
			if (cursor.moveToFirst()) {
				short qnum = cursor.getShort(2);
				short pnum = cursor.getShort(3);
				short qctn = cursor.getShort(4);
				short qcta = cursor.getShort(5);
				// Narrowing to byte wraps values above 127; for example, a stored 200 reads back
				// as -56.
				byte flags = (byte) cursor.getInt(6);
				short qct = cursor.getShort(7);
				byte[] cipher = cursor.getBlob(8);
				// The constructor takes qct before flags, the reverse of the order in which they
				// were read from columns 6 and 7.
				return new ReplySynevel(muid, countNo,
						qnum, pnum, qctn, qcta, qct, flags, cipher);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Copies the reply into a new ReplyQuestion and writes its serialized bytes as one or more
	 * rows sharing the key. Each row goes through insertOrThrow, so a rejected insert throws
	 * partway through the chunks. Returns the copy, not the argument.
	 */
	public Reply insertQuestion(Reply replyMdl) throws Exception {
		ReplyQuestion uploadModel = new ReplyQuestion(replyMdl);

		ContentValues values = new ContentValues();
		try {
			values.put("synevelUID", synevel.muid);
			values.put("countNo", synevel.mcnt);
			values.put("questionNum", uploadModel.qnum);
			values.put("parameterValues", uploadModel.encode());
			values.put("qCountNorm", uploadModel.qctn);
			values.put("numItems", uploadModel.recordCount);
			values.put("invalidationMask",
					SerialCodec.nullableLongToBytes(uploadModel.invalidated));
			values.put("compressedData", uploadModel.payload);
			// Non-empty content is chunked by ChunkSplitter. Empty content still gets a single row
			// with chunk number 0, so the question and its metadata are stored.
			if (!StringUtils2.isEmptyArray(uploadModel.toBytes())) {
				byte[][] contentChunks = ChunkSplitter.split(uploadModel.toBytes());
				for (int chunkNum = 0; chunkNum < contentChunks.length; chunkNum ++) {
					// Only the first chunk carries the question metadata
					if (chunkNum == 1) {
						// The same values object is reused for every chunk, so removing these keys
						// once at chunk 1 leaves them out of chunk 2 and all later rows as well;
						// readQuestions takes them only from a question's first row.
						values.remove("qCountNorm");
						values.remove("numItems");
						values.remove("invalidationMask");
						values.remove("compressedData");
					}
					values.put("data", contentChunks[chunkNum]);
					// The load queries sort on this column to rejoin the chunks in their original
					// order.
					values.put("dataChunkNum", (short) chunkNum);
					database.insertOrThrow("ReplyQuestion", null, values);
				}
			} else {
				values.put("data", uploadModel.toBytes());
				values.put("dataChunkNum", (short) 0);
				database.insertOrThrow("ReplyQuestion", null, values);
			}
		} finally {
			values.clear();
		}
		return uploadModel;
	}

	/**
	 * Overwrites the set-level columns of the ReplySynevel row matching the set's muid and mcnt.
	 * An update adds no row when none matches, and the synevel field keeps its earlier values.
	 */
	public void updateSynevel(ReplySet uploadSet) throws Exception {
		// Only ReplySynevel instances are accepted. Anything else throws before the database is
		// touched.
		if (!(uploadSet instanceof ReplySynevel))
			throw new Exception("ReplySetDataaccessDB modifyReplySet, uploadSet "+
					"is not an instance of ReplySynevelDBO");
		ContentValues values = new ContentValues();
		try {
			values.put("questionNum", uploadSet.qnum);
			values.put("previousQuestionNum", uploadSet.pnum);
			values.put("qCountNorm", uploadSet.qctn);
			values.put("qCountAbs", uploadSet.qcta);
			values.put("flag", uploadSet.flags);
			values.put("compressedData", uploadSet.cipherText);
			database.update("ReplySynevel", values,
					"synevelUID=? AND " +
					"countNo=?",
					new String[] { String.valueOf(uploadSet.muid),
							String.valueOf(uploadSet.mcnt) });
		} finally {
			values.clear();
		}
	}

	/**
	 * Expects an Object[] of two Integers, the shape readIds returns. Any other shape fails with a
	 * ClassCastException, and a null element fails on unboxing.
	 */
	public ReplyDataAccessDB(SQLiteDatabase database, Object muidAndCountNo) throws Exception {
		this.database = database;
		Object[] muidCountNoArray = (Object[]) muidAndCountNo;
		synevel = loadSynevel(
				(Integer) muidCountNoArray[0],
				(Integer) muidCountNoArray[1]);
	}

    /** The database belongs to the record store, which closes it; nothing is held here. */
    public void close() {
    }
}
