/*
 * Applies masterdata commands for one pool and group from a stream until code 59, then records the
 * new timestamp in MasterdataAck. Code 60 decodes one entry, resolves its cipher from the
 * context's keys and stores the decrypted entry. Code 62 deletes one key, and code 64 deletes
 * every row of the pool and group; each command dispatches a cache event with its code. Any other
 * code, or any failure, is wrapped in error 109. The method ends a transaction on store.database,
 * so the caller must begin one first.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cipher.ActionResolver;
import app.error.AppException;
import app.manager.ServiceManager;
import app.masterdata.MasterdataAck;
import app.masterdata.MasterdataCbo;
import app.serial.SerialCodec;
import app.storage.MasterdataStore;

import java.io.DataInput;
import java.io.IOException;

public class MasterdataSync {

	public final DownloadProcessor	context;
	public boolean					failed;
	
	public MasterdataSync(DownloadProcessor context) {
		this.context = context;
	}
	
	/**
	 * Replaces the Masterdata group and group timestamp of this pool.
	 */
	public void applyCommands(
		final DataInput MASTERDATA,
		final MasterdataStore store,
		final long poolId,
		final String poolGroup,
		final long newTimestamp
	) throws IOException, Exception {
		this.failed = false;
		// The byte is masked to 0–255 so that codes compare as unsigned values.
		CODE: for (int code; (code = MASTERDATA.readByte() & 0xff) != 59;) {
			try {
				switch (code) {
				case 60: { // replace one masterdata entry
					final MasterdataCbo cbo = new MasterdataCbo(poolId);
					cbo.key = SerialCodec.readString(MASTERDATA);
					if (cbo.key == null) {
						cbo.key = "";
					}
					// The IV and HMAC fall back to empty arrays when the stream gives null, so the
					// cipher lookup never sees null there.
					cbo.encryptionAlgorithm = MASTERDATA.readByte();
					cbo.encryptionIV = SerialCodec.readByteArray(MASTERDATA);
					if (cbo.encryptionIV == null) {
						cbo.encryptionIV = SerialCodec.EMPTY_BYTES;
					}
					cbo.encryptionHMAC = SerialCodec.readByteArray(MASTERDATA);
					if (cbo.encryptionHMAC == null) {
						cbo.encryptionHMAC = SerialCodec.EMPTY_BYTES;
					}
					cbo.readFrom(MASTERDATA);

					this.context.checkSequence(MASTERDATA.readByte() & 0xff, 60);
					((SyncManager)this.context.listener).countEvent();

					final ActionResolver res = ServiceManager.resolveCipher(cbo, null, this.context.context.keys);
					// Without a cipher the entry is skipped rather than thrown. The listener gets
					// state 798 with the built error, failed is set, and the loop moves on to the
					// next command.
					if (res == null) {
						this.context.reportMissingPassword("Masterdata: " + poolId + "/" + cbo.poolGroup);
						final AppException e = new AppException((short) 323, "Masterdata:" + cbo, null, (byte) 3, null, new Long(poolId), null);
						((SyncManager)this.context.listener).setState(798, e, null);
						this.failed = true;
						continue CODE;
					}
					cbo.decryptFilters(res, true);
					store.writeMasterdata(cbo);
					this.context.cache.dispatchEvent(poolId, cbo.key, code);
				} break;

				case 62: { // remove one masterdata entry
					final String key = SerialCodec.readString(MASTERDATA);
					this.context.checkSequence(MASTERDATA.readByte() & 0xff, 62);
					((SyncManager)this.context.listener).countEvent();

					store.deleteMasterdata(poolId, key);
					this.context.cache.dispatchEvent(poolId, key, code);
				} break;

				case 64: { // remove all masterdata of the pool group
					this.context.checkSequence(MASTERDATA.readByte() & 0xff, 64);
					((SyncManager)this.context.listener).countEvent();

					store.database.delete(
						"Masterdata",
						"poolId = ? AND poolGroup = ?",
						new String[] { String.valueOf(poolId), poolGroup }
					);
					this.context.cache.dispatchEvent(poolId, null, code);
				} break;

				// The exception from createSequenceError is caught just below and wrapped in error
				// 109 as well.
				default: throw this.context.createSequenceError(code, 58);
				}
			} catch (Exception e) {
				throw new AppException((short) 109, code, e, (byte) 3);
			}
		}
		
		// Write new access flag to store
		if (!this.failed) {
			final MasterdataAck info;
			{
				final Cursor cur = store.database.rawQuery(
					"SELECT * FROM MasterdataAck WHERE poolId = ? AND poolGroup = ?",
					new String[] { String.valueOf(poolId), poolGroup }
				);
				try {
					if (cur.moveToFirst()) {
						// Columns 2, 3 and 4 are read by position, so this depends on the column
						// order of the MasterdataAck table.
						info = new MasterdataAck(poolId, poolGroup, cur.getLong(2), cur.getLong(3), cur.getInt(4) == 1);
					} else {
						info = null;
					}
				} finally {
					cur.close();
				}
			}
			if (info == null) {
				final ContentValues v = new ContentValues();
				try {
					v.put("poolId", poolId);
					v.put("poolGroup", poolGroup);
					// A first row for this pool and group starts with oldTimestamp 0.
					v.put("oldTimestamp", 0L);
					v.put("newTimestamp", newTimestamp);
					v.put("needsAck", true);
					store.database.insertOrThrow(
						"MasterdataAck",
						null,
						v
					);
				} finally {
					v.clear();
				}
			} else {
				// Refresh the given masterdata information #poolId.poolGroup#
				final long oldTimestamp = info.timestamp;
				final long poolId2 = info.poolId;
				final String poolGroup2 = info.poolGroup;
				
				final ContentValues v = new ContentValues();
				try {
					v.put("oldTimestamp", oldTimestamp);
					v.put("newTimestamp", newTimestamp);
					v.put("needsAck", true);
					store.database.update(
						"MasterdataAck",
						v,
						"poolId = ? AND poolGroup = ?",
						new String[] { String.valueOf(poolId2), poolGroup2 }
					);
				} finally {
					v.clear();
				}
			}
		}
		
		if (this.failed) {
			// After any missing cipher the ack row is left untouched and needsResync is set to
			// false.
			this.context.needsResync = Boolean.FALSE;
		}

		try {
			// The transaction is marked successful even when failed is set, so the writes and
			// deletes from other commands are still committed.
			store.database.setTransactionSuccessful();
		} catch (Exception e) {
			throw e;
		} finally {
			store.database.endTransaction();
			// The transaction is ended in finally, whether or not marking it successful worked,
			// and SQLite memory is released after it.
			SQLiteDatabase.releaseMemory();
		}
	}
	
}
