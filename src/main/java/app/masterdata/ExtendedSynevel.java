package app.masterdata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import crypto.BlockCipher;
import entries.FlagRecord;
import app.synevel.SynevelExtra;
import app.serial.SerialCodec;
import app.store.RecordStoreAccess;

/**
 * Synevel with four extra state values (tier, locked, pinned, archived) that are
 * stored next to the readable header fields.
 */
public class ExtendedSynevel extends Synevel {

	public byte tier;

	public boolean locked;

	public boolean pinned;

	public boolean archived;

	public boolean fresh = false;

	public ExtendedSynevel() {
	}

	/** If the store confirms the item's id, rebuild the item from its state and
	 *  packed bytes and replace it in the store. Rethrows err otherwise. */
	public static ExtendedSynevel recover(ExtendedSynevel item, BlockCipher cipher, RecordStoreAccess wheel, Exception err) throws Exception {
		int muid = item.muid;
		// The error is rethrown unless the store reports this id as deleted; only then is the item
		// rebuilt.
		if (!wheel.isRecordDeleted(muid)) {
			throw err;
		}
		// The rebuilt record keeps the four state values, compressed and the existing packed
		// bytes.
		FlagRecord rec = new FlagRecord(item.muid, item.tier, item.locked, item.pinned,
				item.archived, item.compressed, item.packed);
		rec.load(cipher);
		item = new ExtendedSynevel(rec, cipher);
		// The old record id is deleted before the new item is registered as listener.
		wheel.deleteRecord(muid);
		wheel.setRecordListener(item);
		return item;
	}

	/**
	 * Read the extras (tier/locked/pinned/archived), the id, count and flags,
	 * and the header and packed bytes.
	 */
	public void readExtended(DataInput in) throws IOException {
		// Field order must match writeExtended exactly; the four state values come first, then the
		// header fields.
		this.tier = in.readByte();
		this.locked = in.readBoolean();
		this.pinned = in.readBoolean();
		this.archived = in.readBoolean();
		this.muid = in.readInt();
		this.count = in.readInt();
		this.flags = in.readByte();
		this.header = SerialCodec.readByteArray(in);
		this.packed = SerialCodec.readByteArray(in);
	}

	/**
	 * Write the extras (tier/locked/pinned/archived), the id, count and flags,
	 * and the header and packed bytes.
	 */
	public void writeExtended(DataOutput out) throws IOException {
		// Mirror of readExtended; changing the order here breaks reading of stored items.
		out.writeByte(this.tier);
		out.writeBoolean(this.locked);
		out.writeBoolean(this.pinned);
		out.writeBoolean(this.archived);
		out.writeInt(this.muid);
		out.writeInt(this.count);
		out.writeByte(this.flags);
		SerialCodec.writeByteArray(header, out);
		SerialCodec.writeByteArray(packed, out);
	}

	/** Build from an extra record and pack it. */
	public ExtendedSynevel(SynevelExtra item, BlockCipher cipher) throws Exception {
		this(item.rating,
				item.isFavorite,
				item.isPublished,
				item.isHidden,
				item.muid,
				item.padding,
				item.extra,
				item.mode,
				item.hash,
				item.chunks,
				item.chunkBuffers,
				item.codes,
				item.keys,
				item.steps,
				item.marks,
				item.blobs,
				new String[item.chunks.length],
				new boolean[item.chunks.length],
				item.lang,
				item.style,
				item.thumbnail,
				item.channel,
				item.prefix,
				item.suffix,
				item.locked,
				item.hasSettings,
				item.names,
				item.entries,
				item.options,
				(String)null,
				false);
		// Set again after the delegated constructor, then packed, so the state values and packed
		// block stay in step with item.
		this.tier = item.rating;
		this.locked = item.isFavorite;
		this.pinned = item.isPublished;
		this.archived = item.isHidden;
		this.fresh = false;
		// pack the chunks data using the cipher
		encode(cipher);
	}

	/** Build the item from its parts; the remaining fields get default values. */
	public ExtendedSynevel(byte rating, boolean isFavorite, boolean isPublished, boolean isHidden, int muid,
			byte[] padding, byte[] extra, byte mode, byte[] hash, byte[][] chunks, byte[][] chunkBuffers,
			byte[] codes, byte[][] keys, byte[] steps, byte[] marks, byte[][] blobs,
			String[] quesNames, boolean[] intraShuffled, byte lang, byte style, byte[] thumbnail,
			byte channel, byte[] prefix, byte[] suffix, boolean compressed, boolean hasSettings,
			String[] labels, byte[][] entries, byte[][] options, String data, boolean sealed) {
		// Fields without a matching argument get zero, null or empty arrays; stamps and counters
		// are empty arrays, not null, because encode reads their length.
		super(muid,
				0L, // serial
				(short)0, // seq
				0, // count
				0L, // timeStamp
				(short)0, // layout
				(byte)0, // flags
				false, // enabled
				padding, // titleBytes
				extra, // labelBytes
				(byte[])null, // prefix
				(byte[])null, // suffix
				mode, // level
				hash, // descBytes
				(byte[])null, // trailer
				chunks,
				chunkBuffers,
				codes,
				keys,
				steps,
				marks,
				blobs,
				quesNames,
				intraShuffled,
				lang,
				style,
				thumbnail,
				(byte[])null, // header
				channel,
				prefix,
				suffix,
				true, // hidden
				(String)null, // name
				(byte[])null, // metaA
				(byte[])null, // metaB
				(byte[])null, // extra
				(byte[])null, // metaC
				(byte[])null, // footer
				(byte[])null, // padding
				compressed,
				(byte[])null, // extraData
				new long[0], // stamps
				new String[0], // titles
				(byte[])null, // hashBytes
				new long[0], // counters
				hasSettings,
				labels,
				entries,
				options,
				data,
				(byte[])null, // payload
				sealed);
		this.tier = rating;
		this.locked = isFavorite;
		this.pinned = isPublished;
		this.archived = isHidden;
	}

	/** Build from another item's fields, using its title bytes for both title and label. */
	public ExtendedSynevel(byte rating, boolean isFavorite, boolean isPublished, boolean isDeleted,
			boolean compressed, Synevel item) {
		// Passes item.titleBytes twice, so the new item's label bytes equal its title bytes.
		this(rating, isFavorite, isPublished, isDeleted,
				item.muid,
				item.titleBytes,
				item.titleBytes,
				item.level,
				item.descBytes,
				item.keyParts,
				item.valueParts,
				item.kinds,
				item.hints,
				item.levels,
				item.sizes,
				item.tags,
				item.labels,
				item.selected,
				item.codeA,
				item.codeB,
				item.salt,
				item.mode,
				item.key,
				item.iv,
				compressed,
				item.hasExt,
				item.names,
				item.aux,
				item.auxAlt,
				item.sourceId,
				item.flagged);
	}

}
