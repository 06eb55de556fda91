/*
 * Keeps a few header fields readable (muid, serial, count, header, flags, extra, compressed) and
 * holds every other field inside the encrypted byte block packed. encode writes the packed fields
 * in one fixed order and encrypts them into packed. load decrypts packed and reads the fields back
 * in the same order, then sets loaded. readFrom restores only the readable part and packed, so
 * load must run before anything that needs key, iv, mode, keyParts or titleBytes. That includes
 * the ByteCodec methods and the decode methods. The constructors build an item from its parts,
 * from another item's header, or by mapping an app.synevel.Synevel and encoding it at once.
 */
package app.masterdata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import buffer.Digest;
import crypto.BlockCipher;
import cipher.ActionResolver;
import app.error.AppException;
import app.records.ByteCodec;
import app.serial.SerialCodec;
import app.util3.StringUtils2;

/**
 * Item whose header fields stay readable while the rest is kept in an encrypted packed block.
 *
 * Packed block layout, in this order:
 *   seq | enabled | timeStamp | layout | titleBytes | labelBytes | n {
 *         keyParts[i] | valueParts[i] | kinds[i]
 *         | hints[i] | levels[i] | sizes[i]
 *         | tags[i] | labels[i] | selected[i] }[n]
 *   | codeA | codeB | salt | mode | key | iv
 *   | hidden | level | descBytes | verified | name
 *   | prefix | suffix | trailer | metaA | metaB | metaC | footer | padding
 *   | bonus | extraData | stamps[] with titles[]
 *   | hashBytes | counters[]
 *   | hasExt | [extName and the 10 ext fields]
 *   | names[] with aux[] and auxAlt[]
 *   | sourceId | payload | flagged
 * Each list is prefixed by its count so load can create arrays of the right size.
 */
public class Synevel implements ByteCodec {

	// header
	/** Stored id of this item. */
	public int muid;
	/**
	 * Set only by the constructors; neither readFrom nor encode reads or writes it, so it is not
	 * carried through the persisted form handled here.
	 */
	public long serial;
	/**
	 * Readable counter outside the packed block; readFrom leaves it unchanged.
	 */
	public int count;
	/**
	 * Readable header bytes; readFrom reads them first, and the mapping constructor fills them
	 * from the source item's salt.
	 */
	public byte[] header;
	public byte flags;
	/**
	 * Readable bytes kept next to header; readFrom reads them after the compressed flag.
	 */
	public byte[] extra;
	/** Encrypted block holding the fields below. */
	public byte[] packed;
	/** True once packed has been decrypted and read. */
	public boolean loaded = false;

	// packed fields
	public short seq;
	public boolean enabled;
	public long timeStamp;
	public short layout;

	// encoded name/intro
	/** Encoded title bytes. */
	public byte[] titleBytes;
	/** Encoded label bytes. */
	public byte[] labelBytes;

	public byte level;
	/** Encoded description bytes. */
	public byte[] descBytes;

	// one entry per row
	public byte[][] keyParts;
	/**
	 * The row arrays from keyParts to selected are parallel: encode takes n from keyParts.length
	 * and indexes every other array with the same i. Each of them must have at least n entries, or
	 * encode throws.
	 */
	public byte[][] valueParts;
	public byte[] kinds;
	public byte[][] hints;
	public byte[] levels;
	public byte[] sizes;
	public byte[][] tags;
	public String[] labels;
	public boolean[] selected;

	public byte codeA;
	public byte codeB;
	public byte[] salt;
	public byte mode;
	/**
	 * Base key returned by keyBytes and mixed into apply. It also opens every per-field key built
	 * by decodeParts, decodeDesc and decodeTitle.
	 */
	public byte[] key;
	public byte[] iv;
	public boolean hidden;
	public boolean verified;
	public String name;

	public byte[] prefix;
	public byte[] suffix;
	public byte[] trailer;
	public byte[] metaA;
	public byte[] metaB;
	public byte[] metaC;
	public byte[] footer;
	public byte[] padding;

	public short bonus;
	public byte[] extraData;
	/**
	 * stamps and titles are parallel, as are names, aux and auxAlt; counters stands alone. Each
	 * list's count is written as one signed byte, so these lists must stay within 0..127 entries
	 * for load to size its arrays from that count.
	 */
	public long[] stamps;
	public String[] titles;
	public byte[] hashBytes;
	public long[] counters;

	// optional extension, written only when hasExt is set
	public boolean hasExt;
	/**
	 * The ext fields are written and read only when hasExt is true; otherwise load leaves them at
	 * their earlier values.
	 */
	public String extName;
	public boolean extFlagA;
	public boolean extFlagB;
	public byte extCodeA;
	public byte extCodeB;
	public byte extCodeC;
	public byte extCodeD;
	public boolean extFlagC;
	public byte extCodeE;
	public boolean extFlagD;
	public byte extCodeF;

	public String[] names;
	public byte[][] aux;
	public byte[][] auxAlt;
	public String sourceId;
	public byte[] payload;
	public boolean flagged;

	/**
	 * Readable flag, not part of the packed block; readFrom reads it right after header.
	 */
	public boolean compressed;

	/**
	 * Leaves every field at its default; readFrom followed by load fills it in.
	 */
	public Synevel() {
	}

	/**
	 * Before load, an item restored by readFrom returns 0 here and null from keyBytes and ivBytes,
	 * since all three come from the packed block.
	 */
	@Override
	public byte mode() {
		return mode;
	}

	@Override
	public byte[] keyBytes() {
		return key;
	}

	@Override
	public byte[] ivBytes() {
		return iv;
	}

	/** Keyed digest with inner (0x36) and outer (0x5c) padding, cut to 10 bytes. */
	@Override
	public byte[] apply(byte[] data) {
		// The first pass feeds each data byte XOR 0x36, then key, every keyParts entry and
		// titleBytes, and takes that digest as view. The second pass feeds each data byte XOR 0x5c
		// plus view and finishes into view. For example, a data byte 0x00 goes in as 0x36 in the
		// first pass and 0x5c in the second. The digest must be at least 10 bytes long for the
		// copy below.
		Digest entry = new Digest();
		entry.reset();
		for (int i = 0; i < data.length; i++) {
			entry.update((byte) (data[i] ^ 0x36));
		}
		entry.update(key);
		for (int i = 0; i < keyParts.length; i++) {
			entry.update(keyParts[i]);
		}
		entry.update(titleBytes);
		byte[] view = entry.digest();
		for (int i = 0; i < data.length; i++) {
			entry.update((byte) (data[i] ^ 0x5c));
		}
		entry.update(view);
		entry.doFinal(view, 0);
		byte[] out = new byte[10];
		System.arraycopy(view, 0, out, 0, 10);
		return out;
	}

	/**
	 * Write every packed field in the order above and store the encrypted result in packed.
	 */
	public void encode(BlockCipher cipher) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// seq goes out as a varint; load casts the value back to short.
		SerialCodec.writeVarInt(seq, out);
		out.writeBoolean(enabled);
		SerialCodec.writeVarLong(timeStamp, out);
		SerialCodec.writeVarInt(layout, out);
		SerialCodec.writeByteArray(titleBytes, out);
		SerialCodec.writeByteArray(labelBytes, out);

		// The row count is cast to short before writing, so a table stays within 32767 rows to
		// round-trip through load.
		int n = keyParts.length;
		SerialCodec.writeVarInt((short) n, out);
		for (int i = 0; i < n; i++) {
			SerialCodec.writeByteArray(keyParts[i], out);
			SerialCodec.writeByteArray(valueParts[i], out);
			out.writeByte(kinds[i]);
			SerialCodec.writeByteArray(hints[i], out);
			out.writeByte(levels[i]);
			out.writeByte(sizes[i]);
			SerialCodec.writeByteArray(tags[i], out);
			SerialCodec.writeString(labels[i], out);
			out.writeBoolean(selected[i]);
		}

		out.writeByte(codeA);
		out.writeByte(codeB);
		SerialCodec.writeByteArray(salt, out);
		out.writeByte(mode);
		SerialCodec.writeByteArray(key, out);
		SerialCodec.writeByteArray(iv, out);
		out.writeBoolean(hidden);
		out.writeByte(level);
		SerialCodec.writeByteArray(descBytes, out);
		out.writeBoolean(verified);
		SerialCodec.writeString(name, out);

		SerialCodec.writeByteArray(prefix, out);
		SerialCodec.writeByteArray(suffix, out);
		SerialCodec.writeByteArray(trailer, out);
		SerialCodec.writeByteArray(metaA, out);
		SerialCodec.writeByteArray(metaB, out);
		SerialCodec.writeByteArray(metaC, out);
		SerialCodec.writeByteArray(footer, out);
		SerialCodec.writeByteArray(padding, out);

		SerialCodec.writeVarInt(bonus, out);
		SerialCodec.writeByteArray(extraData, out);

		// titles must hold at least nStamps entries, since both are written inside the same loop.
		int nStamps = stamps.length;
		out.writeByte((byte) nStamps);
		for (int i = 0; i < nStamps; i++) {
			SerialCodec.writeVarLong(stamps[i], out);
			SerialCodec.writeString(titles[i], out);
		}

		SerialCodec.writeByteArray(hashBytes, out);

		int nCounters = counters.length;
		out.writeByte((byte) nCounters);
		for (int i = 0; i < nCounters; i++) {
			SerialCodec.writeVarLong(counters[i], out);
		}

		// The flag is written before the ext fields so load can test it and read exactly the same
		// fields in the same order.
		out.writeBoolean(hasExt);
		if (hasExt) {
			SerialCodec.writeString(extName, out);
			out.writeBoolean(extFlagA);
			out.writeBoolean(extFlagB);
			out.writeByte(extCodeA);
			out.writeByte(extCodeB);
			out.writeByte(extCodeC);
			out.writeByte(extCodeD);
			out.writeBoolean(extFlagC);
			out.writeByte(extCodeE);
			out.writeBoolean(extFlagD);
			out.writeByte(extCodeF);
		}

		int nNames = names.length;
		out.writeByte((byte) nNames);
		for (int i = 0; i < nNames; i++) {
			SerialCodec.writeString(names[i], out);
			SerialCodec.writeByteArray(aux[i], out);
			SerialCodec.writeByteArray(auxAlt[i], out);
		}

		SerialCodec.writeString(sourceId, out);
		SerialCodec.writeByteArray(payload, out);
		out.writeBoolean(flagged);

		// Only packed is replaced; loaded keeps its value. An item that is not yet loaded will
		// decrypt this block again and overwrite its fields with the same values.
		packed = cipher.encrypt(bytes.toByteArray());
	}

	/**
	 * Decode every row's key part. The key is this item's key combined with a type tag.
	 */
	public String[] decodeParts(ActionResolver resolver) {
		// The per-field key is key followed by one tag byte. Key parts use tag 1, titles use 0 and
		// descriptions use 4. With key {k1, k2}, each row's key part is decoded under {k1, k2, 1}.
		byte[] aux = StringUtils2.concatTwo(key, new byte[] { 1 });
		String[] out = new String[keyParts.length];
		for (int i = 0; i < keyParts.length; i++) {
			out[i] = resolver.transformToString(keyParts[i], aux);
		}
		return out;
	}

	/** Decode this item's description. */
	public String decodeDesc(ActionResolver resolver) {
		byte[] aux = StringUtils2.concatTwo(key, new byte[] { 4 });
		return resolver.transformToString(descBytes, aux);
	}

	/** Decode this item's title. */
	public String decodeTitle(ActionResolver resolver) {
		byte[] aux = StringUtils2.concatTwo(key, new byte[] { 0 });
		return resolver.transformToString(titleBytes, aux);
	}

	/**
	 * If the packed block is not yet read, decrypt it and fill in all fields. With
	 * releasePacked the packed bytes are dropped afterwards.
	 */
	public void load(BlockCipher cipher, boolean releasePacked) throws AppException {
		try {
			// Nothing is decrypted when the fields are already read or there is no block. A
			// requested release still drops packed on this path.
			if (loaded || (packed == null)) {
				if (releasePacked) {
					packed = null;
				}
				return;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(cipher.decrypt(packed)));

			seq = (short) SerialCodec.readVarInt(in);
			enabled = in.readBoolean();
			timeStamp = SerialCodec.readVarLong(in);
			layout = (short) SerialCodec.readVarInt(in);
			titleBytes = SerialCodec.readByteArray(in);
			labelBytes = SerialCodec.readByteArray(in);

			// The row count comes back as a short, and all nine row arrays are sized from it
			// before the loop fills them.
			short n = (short) SerialCodec.readVarInt(in);
			keyParts = new byte[n][];
			valueParts = new byte[n][];
			kinds = new byte[n];
			hints = new byte[n][];
			levels = new byte[n];
			sizes = new byte[n];
			tags = new byte[n][];
			labels = new String[n];
			selected = new boolean[n];
			for (int i = 0; i < n; i++) {
				keyParts[i] = SerialCodec.readByteArray(in);
				valueParts[i] = SerialCodec.readByteArray(in);
				kinds[i] = in.readByte();
				hints[i] = SerialCodec.readByteArray(in);
				levels[i] = in.readByte();
				sizes[i] = in.readByte();
				tags[i] = SerialCodec.readByteArray(in);
				labels[i] = SerialCodec.readString(in);
				selected[i] = in.readBoolean();
			}

			codeA = in.readByte();
			codeB = in.readByte();
			salt = SerialCodec.readByteArray(in);
			mode = in.readByte();
			key = SerialCodec.readByteArray(in);
			iv = SerialCodec.readByteArray(in);
			hidden = in.readBoolean();
			level = in.readByte();
			descBytes = SerialCodec.readByteArray(in);
			verified = in.readBoolean();
			name = SerialCodec.readString(in);

			prefix = SerialCodec.readByteArray(in);
			suffix = SerialCodec.readByteArray(in);
			trailer = SerialCodec.readByteArray(in);
			metaA = SerialCodec.readByteArray(in);
			metaB = SerialCodec.readByteArray(in);
			metaC = SerialCodec.readByteArray(in);
			footer = SerialCodec.readByteArray(in);
			padding = SerialCodec.readByteArray(in);

			bonus = (short) SerialCodec.readVarInt(in);
			extraData = SerialCodec.readByteArray(in);

			// The count is a signed byte, matching the single byte written by encode.
			byte nStamps = in.readByte();
			stamps = new long[nStamps];
			titles = new String[nStamps];
			for (int i = 0; i < nStamps; i++) {
				stamps[i] = SerialCodec.readVarLong(in);
				titles[i] = SerialCodec.readString(in);
			}

			hashBytes = SerialCodec.readByteArray(in);

			byte nCounters = in.readByte();
			counters = new long[nCounters];
			for (int i = 0; i < nCounters; i++) {
				counters[i] = SerialCodec.readVarLong(in);
			}

			hasExt = in.readBoolean();
			if (hasExt) {
				extName = SerialCodec.readString(in);
				extFlagA = in.readBoolean();
				extFlagB = in.readBoolean();
				extCodeA = in.readByte();
				extCodeB = in.readByte();
				extCodeC = in.readByte();
				extCodeD = in.readByte();
				extFlagC = in.readBoolean();
				extCodeE = in.readByte();
				extFlagD = in.readBoolean();
				extCodeF = in.readByte();
			}

			byte nNames = in.readByte();
			names = new String[nNames];
			aux = new byte[nNames][];
			auxAlt = new byte[nNames][];
			for (int i = 0; i < nNames; i++) {
				names[i] = SerialCodec.readString(in);
				aux[i] = SerialCodec.readByteArray(in);
				auxAlt[i] = SerialCodec.readByteArray(in);
			}

			sourceId = SerialCodec.readString(in);
			payload = SerialCodec.readByteArray(in);
			flagged = in.readBoolean();

			// loaded is set only after every field has been read. If reading fails part way,
			// loaded stays false and packed stays in place, although fields already read keep
			// their new values.
			loaded = true;
		} catch (Exception ex) {
			// Any failure, including a decrypt or read error, is wrapped in an AppException with
			// code 12. The throw skips the release below, so packed is kept.
			throw new AppException((short) 12, cipher, ex, (byte) 3);
		}
		if (releasePacked) {
			packed = null;
		}
	}

	/** Decode this item from its persisted form. Does not decrypt the block yet. */
	public void readFrom(DataInput in) throws IOException {
		// Reads header, compressed, extra and packed in that order; muid, serial, count and flags
		// are not read here. loaded is reset so the next load decrypts this new block.
		header = SerialCodec.readByteArray(in);
		compressed = in.readBoolean();
		extra = SerialCodec.readByteArray(in);
		packed = SerialCodec.readByteArray(in);
		loaded = false;
	}

	@Override
	public String toString() {
		// DATA reports only whether packed is present, so it shows false after a load with
		// releasePacked.
		return new StringBuffer(512).append("synevel=[ MUID=").append(muid).append("; FLAG=")
				.append(flags).append("; MCNT=").append(count).append("; DATA=").append(packed != null).append(']').toString();
	}

	/**
	 * packed is not set here, so encode must run before the item can be written out. bonus,
	 * verified and the ext fields other than hasExt keep their defaults, and encode writes them as
	 * such.
	 */
	public Synevel(int muid, long serial, short seq, int count, long timeStamp, short layout, byte flags,
			boolean enabled, byte[] titleBytes, byte[] labelBytes, byte[] prefix, byte[] suffix, byte level,
			byte[] descBytes, byte[] trailer, byte[][] keyParts, byte[][] valueParts, byte[] kinds,
			byte[][] hints, byte[] levels, byte[] sizes, byte[][] tags, String[] labels, boolean[] selected,
			byte codeA, byte codeB, byte[] salt, byte[] header, byte mode, byte[] key, byte[] iv, boolean hidden,
			String name, byte[] metaA, byte[] metaB, byte[] extra, byte[] metaC, byte[] footer, byte[] padding,
			boolean compressed, byte[] extraData, long[] stamps, String[] titles, byte[] hashBytes,
			long[] counters, boolean hasExt, String[] names, byte[][] aux, byte[][] auxAlt, String sourceId,
			byte[] payload, boolean flagged) {
		this.muid = muid;
		this.serial = serial;
		this.count = count;
		this.header = header;
		this.flags = flags;
		this.extra = extra;
		this.seq = seq;
		this.timeStamp = timeStamp;
		this.layout = layout;
		this.enabled = enabled;
		this.titleBytes = titleBytes;
		this.labelBytes = labelBytes;
		this.level = level;
		this.descBytes = descBytes;
		this.keyParts = keyParts;
		this.valueParts = valueParts;
		this.kinds = kinds;
		this.hints = hints;
		this.levels = levels;
		this.sizes = sizes;
		this.tags = tags;
		this.labels = labels;
		this.selected = selected;
		this.codeA = codeA;
		this.codeB = codeB;
		this.salt = salt;
		this.mode = mode;
		this.key = key;
		this.iv = iv;
		this.hidden = hidden;
		this.name = name;
		this.metaA = metaA;
		this.metaB = metaB;
		this.metaC = metaC;
		this.prefix = prefix;
		this.suffix = suffix;
		this.trailer = trailer;
		this.footer = footer;
		this.padding = padding;
		this.compressed = compressed;
		// the extraData and hashBytes arguments are kept as given
		this.extraData = extraData;
		this.stamps = stamps;
		this.titles = titles;
		this.hashBytes = hashBytes;
		this.counters = counters;
		this.hasExt = hasExt;
		this.names = names;
		this.aux = aux;
		this.auxAlt = auxAlt;
		this.sourceId = sourceId;
		this.payload = payload;
		this.flagged = flagged;
	}

	/**
	 * Copies only the readable header and the packed block. The arrays are shared, not cloned, and
	 * loaded stays false, so load decrypts the shared block again.
	 */
	public Synevel(Synevel copy) {
		this.muid = copy.muid;
		this.serial = copy.serial;
		this.count = copy.count;
		this.header = copy.header;
		this.compressed = copy.compressed;
		this.extra = copy.extra;
		this.flags = copy.flags;
		this.packed = copy.packed;
	}

	/**
	 * Maps the source's fields, under different names, onto this item's readable and packed
	 * fields, then encrypts the packed part with the given cipher.
	 */
	public Synevel(app.synevel.Synevel synevel, BlockCipher cipher) throws Exception {
		// longest chunk length; the result is not used
		if (synevel.chunks.length > 0) {
			int longest = 0;
			for (int i = 0; i < synevel.chunks.length; i++) {
				int length = synevel.chunks[i].length;
				if (length > longest) {
					longest = length;
				}
			}
		}
		// One null label and one false selection per row, so the parallel row arrays match
		// keyParts in length.
		int rows = synevel.chunks.length;
		String[] loadedStrings = new String[rows];
		boolean[] preLabelSelected = new boolean[rows];
		for (int i = 0; i < rows; i++) {
			loadedStrings[i] = null;
			preLabelSelected[i] = false;
		}

		this.muid = synevel.muid;
		// The source's stamp becomes the readable serial; salt, flags and locked fill header,
		// flags and compressed.
		this.serial = synevel.stamp;
		this.count = synevel.count;
		this.header = synevel.salt;
		this.flags = synevel.flags;
		this.compressed = synevel.locked;
		this.seq = synevel.level;
		this.enabled = synevel.hidden;
		this.timeStamp = synevel.created;
		this.layout = synevel.rank;
		this.level = synevel.mode;
		this.descBytes = synevel.hash;
		this.kinds = synevel.codes;

		this.hints = synevel.keys;
		this.levels = synevel.steps;
		this.sizes = synevel.marks;
		this.tags = synevel.blobs;
		this.titleBytes = synevel.padding;
		this.labelBytes = synevel.extra;
		this.keyParts = synevel.chunks;
		this.valueParts = synevel.chunkBuffers;
		this.labels = loadedStrings;
		this.selected = preLabelSelected;

		this.codeA = synevel.lang;
		this.codeB = synevel.style;
		this.salt = synevel.thumbnail;
		this.mode = synevel.channel;
		this.key = synevel.prefix;
		this.iv = synevel.suffix;
		this.hidden = synevel.visible;
		this.verified = synevel.verified;
		this.name = synevel.title;
		this.prefix = synevel.summary;
		this.suffix = synevel.trailer;
		this.trailer = synevel.header;
		this.metaA = synevel.footer;
		this.metaB = synevel.meta;
		this.metaC = synevel.signature;
		this.footer = synevel.digest;
		this.padding = synevel.payload;
		// This reads this.flags, set a few lines above, so that assignment must stay before this
		// one. When flags is 1, bonus is stored as 0; otherwise the source's bonus is kept.
		this.bonus = (flags != 1) ? synevel.bonus : 0;
		this.extraData = synevel.extraData;
		this.stamps = synevel.ids;
		this.titles = synevel.labels;
		this.hashBytes = synevel.checksum;
		this.counters = synevel.counters;
		// The source's settings flag decides whether encode writes the ext fields that follow.
		this.hasExt = synevel.hasSettings;
		this.extName = synevel.settingsTitle;
		this.extFlagA = synevel.autoStart;
		this.extFlagB = synevel.loop;
		this.extCodeA = synevel.speed;
		this.extCodeB = synevel.volume;
		this.extCodeC = synevel.pitch;
		this.extCodeD = synevel.gain;
		this.extFlagC = synevel.muted;
		this.extCodeE = synevel.priority;
		this.extFlagD = synevel.pinned;
		this.extCodeF = synevel.extraFlags;
		this.names = synevel.names;
		this.aux = synevel.entries;
		this.auxAlt = synevel.options;
		// These three are fixed values here: no source id, an empty payload and not flagged.
		this.sourceId = null;
		this.payload = new byte[0];
		this.flagged = false;

		// pack the data using the cipher
		encode(cipher);
	}

}
