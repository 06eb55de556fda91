/*
 * Reads one blob entry from the stream and writes its data into a record opened through the remote
 * service under the "$"-prefixed key. The header gives the pool id, key, secondary key, timestamp,
 * offset and remaining length. Data then arrives as length-prefixed blocks, each cut into pieces
 * of at most the service's status size and passed to writeChunk, which advances the shared offset
 * and remaining fields. A negative length ends the entry. After that the record is released,
 * renamed to the plain key when needed, and the scheduler and cache are told.
 */
package app.sync;

import app.error.AppException;
import app.serial.SerialCodec;
import app.service.RemoteService;

import java.io.DataInput;
import java.io.IOException;

public class BlobEntryWriter {

	public final DownloadProcessor	context;
	
	/**
	 * Length of the last piece written by writeChunk.
	 */
	public int						chunkLength;
	/**
	 * Next write position in the record; it starts from the header value and grows with each
	 * piece.
	 */
	public long						offset;
	public long						remaining;

	public BlobEntryWriter(DownloadProcessor context) {
		this.context = context;
	}
	
	public void readEntry(DataInput buf) throws IOException {
		final long poolId = SerialCodec.readVarLong(buf);
		final String key = SerialCodec.readString(buf);
		String secondaryKey = SerialCodec.readString(buf);
		if (secondaryKey == null) {
			secondaryKey = "";
		}
		long altTimestamp = SerialCodec.readVarLong(buf);
		this.offset = SerialCodec.readVarLong(buf);
		this.remaining = SerialCodec.readVarLong(buf);

		final RemoteService t = this.context.store.remoteService();
		// A non-positive offset means the entry starts from the beginning, so the "$" name is
		// renamed before the record is created; a positive offset skips this.
		if (this.offset <= 0) {
			try {
				t.rename(poolId, "$" + key);
			} catch (Exception e) {
				throw new AppException((short) 113, "Error on deleting document entry with poolId="+poolId+"/key="+key, e, (byte) 3, null, null, new Long(poolId));
			}
		}
		final Object doc;
		try {
			doc = t.createRecord(poolId, "$" + key, secondaryKey, false, new Long(remaining));
		} catch (Exception e) {
			throw new AppException((short) 113, poolId+"/"+key+"/"+offset+"/"+remaining, e, (byte) 3, null, null, new Long(poolId));
		}
		try {
			final int chunkSize = t.getStatus();
			byte[] arr = null;

			// Blocks of data follow until a negative length ends the entry
			for (;;) {
				int len = SerialCodec.readVarInt(buf);
				if (len < 0) {
					// The byte after the end marker must match code 68, or checkSequence decides
					// the outcome.
					this.context.checkSequence(buf.readByte() & 0xff, 68);
					break;
				}
				while(len > 0) {
					// For example, a block of 10000 with chunkSize 4096 is read as 4096, 4096 and
					// then 1808, and the array is reallocated only for the last piece.
					final int size = Math.min(len, chunkSize);
					try {
						if (arr == null || arr.length != size) {
							arr = new byte[size];
						}
						buf.readFully(arr);
					} catch (Throwable e) {
						throw new IOException("Error reading " + size + "b", e);
					}
					try {
						writeChunk(arr, t, doc);
						len -= size;
					} catch (Exception e) {
						throw new AppException((short) 113, poolId+"/"+key+"/"+offset+"/"+remaining, e, (byte) 3, null, null, new Long(poolId));
					}
				}
			}
		} catch (Throwable e) {
			try {
				t.release(doc);
				// When the read or write fails, the scheduler receives the offset reached so far,
				// so a negative timestamp means nothing is recorded.
				if (altTimestamp >= 0) {
					this.context.scheduler.put(poolId, altTimestamp, this.offset);
				}
			} catch (Exception ex) {
				throw new AppException((short) 113, poolId+"/"+key+"/"+offset+"/"+remaining, ex, (byte) 3, null, null, new Long(poolId));
			}
			throw e;
		}

		try {
			t.release(doc);
			// Renaming happens when data was written past zero, or when getRevision gives zero or
			// less; checkAccess must then confirm the "$" and plain names, or an
			// IllegalStateException is wrapped below.
			if (this.offset > 0 || t.getRevision(poolId, key) <= 0) {
				t.rename(poolId, key);
				if (!t.checkAccess(poolId, "$" + key, key)) {
					throw new IllegalStateException();
				}
			}
			// On success the scheduler is given offset 0 and the next timestamp; for example,
			// timestamp 5 becomes put(poolId, 6, 0).
			if (altTimestamp >= 0) {
				this.offset = 0;
				altTimestamp += 1;
			}
			if (altTimestamp >= 0) {
				this.context.scheduler.put(poolId, altTimestamp, this.offset);
			}
		} catch (Exception e) {
			throw new AppException((short) 113, poolId+"/"+key+"/"+offset+"/"+remaining, e, (byte) 3, null, null, new Long(poolId));
		}
		this.context.cache.dispatchEvent(poolId, key, 68);
	}

	public void writeChunk(final byte[] chunk, final RemoteService t, final Object doc) throws IOException, Exception {
		// The listener's lastSeen counter grows by every piece written, whichever entry it belongs
		// to.
		this.chunkLength = chunk.length;
		((SyncManager)this.context.listener).lastSeen += this.chunkLength;
		t.writeBlob(doc, this.offset, chunk);
		this.offset += this.chunkLength;
		this.remaining -= this.chunkLength;
	}
}
