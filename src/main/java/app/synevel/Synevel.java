/*
 * Holds a record whose many fields travel as one encrypted blob in data, beside a few plain header
 * fields such as muid, count, salt, flags and locked. The SynevelMeta constructor copies a source,
 * writes all fields in a fixed order and encrypts the stream into data. load decrypts data and
 * reads the same fields back in that order, so the two must change together. The ByteCodec methods
 * expose channel, prefix and suffix, and apply computes a keyed digest over prefix, chunks and
 * padding. These results are filled only after load or the SynevelMeta constructor has set those
 * fields.
 */
package app.synevel;

import buffer.Digest;
import crypto.BlockCipher;
import app.error.AppException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import app.model.SynevelMeta;
import app.records.ByteCodec;
import app.serial.SerialCodec;

public class Synevel implements ByteCodec {
    // --- Fields ---
    public int muid;
    public long stamp;
    public int count;
    public byte[] salt;
    public byte flags;

    public boolean locked;
    public short level;
    public boolean hidden;
    public long created;
    public boolean parsed;
    public short rank;
    public byte mode;

    public byte[] hash;
    public byte[] codes;
    public byte[][] keys;
    public byte[] steps;
    public byte[] marks;
    public byte[][] blobs;
    public byte[] padding;
    public byte[] extra;
    public byte[][] chunks;
    public byte[][] chunkBuffers;

    public byte lang;
    public byte style;
    public byte[] thumbnail;
    public byte channel;
    public byte[] prefix;
    public byte[] suffix;

    public boolean visible;
    public boolean verified;
    public String title;
    public byte[] summary;
    public byte[] nonce;
    public byte[] trailer;
    public byte[] header;
    public byte[] footer;
    public byte[] meta;
    public byte[] signature;
    public byte[] digest;
    public byte[] payload;
    public short bonus;
    public byte[] extraData;
    public long[] ids;
    public String[] labels;
    public byte[] checksum;
    public long[] counters;
    public boolean hasSettings;
    public String settingsTitle;
    public boolean autoStart;
    public boolean loop;
    public byte speed;
    public byte volume;
    public byte pitch;
    public byte gain;
    public boolean muted;
    public byte priority;
    public boolean pinned;
    public byte extraFlags;
    public String[] names;
    public byte[][] entries;
    public byte[][] options;

    /**
     * Encrypted form of every serialized field; when it is null, load has nothing to read and
     * returns at once.
     */
    public byte[] data;

    // --- Construction ---
    public Synevel() {
        // Starts empty and unparsed; load does nothing until data is assigned.
        this.parsed = false;
    }

    /**
     * Copies only the header fields and the encrypted data, sharing array references with m;
     * parsed stays false, so load must run to fill the other fields from data.
     */
    public Synevel(Synevel m) {
        parsed = false;
        this.muid = m.muid;
        stamp = m.stamp;
        count = m.count;
        salt = m.salt;
        locked = m.locked;
        nonce = m.nonce;
        data = m.data;
        flags = m.flags;
    }

    /**
     * Returns channel, not the mode field; like keyBytes and ivBytes it holds a value only after
     * load or the SynevelMeta constructor.
     */
    @Override
    public byte mode() {
        return channel;
    }

    @Override
    public byte[] keyBytes() {
        return prefix;
    }

    @Override
    public byte[] ivBytes() {
        return suffix;
    }

    // --- Utilities ---

    /** HMAC-style keyed digest over prefix, chunks and padding, truncated to 10 bytes. */
    @Override
    public byte[] apply(byte[] keyBytes) {
        // One Digest instance serves both passes; chunks must be set already, since its length is
        // read directly.
        Digest d = new Digest();
        d.reset();

        // inner hash with ipad
        for (byte b : keyBytes) d.update((byte) (0x36 ^ b));
        // Inner input: each key byte XOR 0x36, then prefix, every chunk in index order, then
        // padding; reordering the chunks changes the result.
        d.update(prefix);
        for (int i = 0; i < chunks.length; i++) d.update(chunks[i]);
        d.update(padding);
        byte[] inner = d.digest();

        // outer hash with opad
        for (byte b : keyBytes) d.update((byte) (0x5C ^ b));
        // The outer pass hashes each key byte XOR 0x5C followed by the inner result.
        d.update(inner);
        // doFinal writes the outer digest back over inner from offset 0, reusing that array as the
        // output buffer.
        d.doFinal(inner, 0);

        // take first 10 bytes
        byte[] r = new byte[10];
        // Only the first 10 bytes are kept, so the digest must be at least 10 bytes long or
        // arraycopy throws.
        System.arraycopy(inner, 0, r, 0, 10);
        return r;
    }

    /** Decrypt & parse everything from payload bytes. */
    public void load(BlockCipher mux) throws AppException {
        try {
            // Returns without work when already parsed or when data is null, so repeated calls
            // cost nothing and a record from the no-argument constructor stays empty.
            if (parsed || data == null) return;

            // Fields are read in exactly the order the SynevelMeta constructor writes them; adding
            // or moving a field on one side only misaligns every later read.
            ByteArrayInputStream bais = new ByteArrayInputStream(mux.decrypt(data));
            DataInputStream in = new DataInputStream(bais);
            int i, j;
            level = (short) SerialCodec.readVarInt(in);
            hidden = in.readBoolean();
            created = SerialCodec.readVarLong(in);
            rank = (short) SerialCodec.readVarInt(in);
            padding = SerialCodec.readByteArray(in);
            extra = SerialCodec.readByteArray(in);
            // The chunk count is a varint narrowed to short; a negative value makes the array
            // allocations throw, and the catch below wraps that.
            j = (short) SerialCodec.readVarInt(in);
            chunks = new byte[j][];
            chunkBuffers = new byte[j][];
            codes = new byte[j];
            keys = new byte[j][];
            steps = new byte[j];
            marks = new byte[j];
            blobs = new byte[j][];
            // All seven per-chunk arrays share index i, so chunks[i], codes[i], keys[i] and the
            // rest describe the same chunk.
            for (i = 0; i < j; ++i) {
                chunks[i] = SerialCodec.readByteArray(in);
                chunkBuffers[i] = SerialCodec.readByteArray(in);
                codes[i] = in.readByte();
                keys[i] = SerialCodec.readByteArray(in);
                steps[i] = in.readByte();
                marks[i] = in.readByte();
                blobs[i] = SerialCodec.readByteArray(in);
            }
            lang = in.readByte();
            style = in.readByte();
            thumbnail = SerialCodec.readByteArray(in);
            channel = in.readByte();
            prefix = SerialCodec.readByteArray(in);
            suffix = SerialCodec.readByteArray(in);
            visible = in.readBoolean();
            mode = in.readByte();
            hash = SerialCodec.readByteArray(in);
            verified = in.readBoolean();
            title = SerialCodec.readString(in);
            summary = SerialCodec.readByteArray(in);
            trailer = SerialCodec.readByteArray(in);
            header = SerialCodec.readByteArray(in);
            footer = SerialCodec.readByteArray(in);
            meta = SerialCodec.readByteArray(in);
            signature = SerialCodec.readByteArray(in);
            digest = SerialCodec.readByteArray(in);
            payload = SerialCodec.readByteArray(in);
            bonus = (short) SerialCodec.readVarInt(in);
            extraData = SerialCodec.readByteArray(in);
            // These counts are single unsigned bytes in the range 0 to 255, matching the
            // writeByte(j) calls in the constructor, which keep only the low 8 bits.
            j = in.readUnsignedByte();
            ids = new long[j];
            labels = new String[j];
            for (i = 0; i < j; ++i) {
                ids[i] = SerialCodec.readVarLong(in);
                labels[i] = SerialCodec.readString(in);
            }
            checksum = SerialCodec.readByteArray(in);
            j = in.readUnsignedByte();
            counters = new long[j];
            for (i = 0; i < j; ++i) {
                counters[i] = SerialCodec.readVarLong(in);
            }
            hasSettings = in.readBoolean();
            // The settings fields are present only when hasSettings is true; otherwise they keep
            // their earlier values.
            if (hasSettings) {
                settingsTitle = SerialCodec.readString(in);
                autoStart = in.readBoolean();
                loop = in.readBoolean();
                speed = in.readByte();
                volume = in.readByte();
                pitch = in.readByte();
                gain = in.readByte();
                muted = in.readBoolean();
                priority = in.readByte();
                pinned = in.readBoolean();
                extraFlags = in.readByte();
            }
            j = in.readUnsignedByte();
            names = new String[j];
            entries = new byte[j][];
            options = new byte[j][];
            for (i = 0; i < j; ++i) {
                names[i] = SerialCodec.readString(in);
                entries[i] = SerialCodec.readByteArray(in);
                options[i] = SerialCodec.readByteArray(in);
            }
            // Set only after the last read succeeds, so a failed load leaves parsed false and a
            // later call starts over from data, though fields read before the failure stay
            // overwritten.
            parsed = true;
        } catch (Exception e) {
            // Any failure, including a decrypt error or a truncated stream, is rethrown as
            // AppException with the cipher and the cause attached.
            throw new AppException((short) 12, mux, e, (byte) 3);
        }
    }

    // --- toString ---

    @Override
    public String toString() {
        // Prints only header fields and whether data is present, never the decrypted content.
        return new StringBuffer(512)
                .append("synevel=[ ")
                .append("MUID=").append(muid).append(';')
                .append(" FLAG=").append(flags).append(';')
                .append(" MCNT=").append(count).append(';')
                .append(" DATA=").append(data != null).append(']')
                .toString();
    }

    /**
     * Copies a SynevelMeta, serializes the fields in load's order and stores the encrypted result
     * in data; parsed stays false although the fields are filled, so a later load decrypts data
     * and reads them again.
     */
    public Synevel(SynevelMeta source, BlockCipher mux) throws Exception {
        parsed = false;
        int i, j = 0;
        // Finds the longest chunk; for example, chunks of lengths 4, 9 and 2 give j = 9, so cb
        // becomes three zero-filled 9-byte buffers used as chunkBuffers.
        if (source.chunks.length > 0) {
            for (i = 0; i < source.chunks.length; ) {
                if (source.chunks[i].length > j) j = source.chunks[i].length;
                i++;
            }
        }

        int n = source.chunks.length;
        byte[][] cb = new byte[n][j];
        muid = source.muid;
        // stamp, extra, trailer and extraFlags are fixed here at 0, null, null and 0 instead of
        // taken from source, and those values are what get serialized.
        stamp = 0;
        count = source.count;
        salt = source.salt;
        flags = source.flags;
        locked = source.locked;
        level = source.level;
        hidden = source.hidden;
        created = source.created;
        rank = source.rank;
        mode = source.mode;
        hash = source.hash;
        codes = source.codes;
        // Arrays are shared with source, not copied; codes, keys, steps, marks and blobs must be
        // at least as long as chunks, or the write loop throws.
        keys = source.keys;
        steps = source.steps;
        marks = source.marks;
        blobs = source.blobs;
        padding = source.padding;
        extra = null;
        chunks = source.chunks;
        chunkBuffers = cb;
        lang = source.lang;
        style = source.style;
        thumbnail = source.thumbnail;
        channel = source.channel;
        prefix = source.prefix;
        suffix = source.suffix;
        visible = source.visible;
        verified = source.verified;
        title = source.title;
        summary = source.summary;
        trailer = null;
        header = source.header;
        footer = source.footer;
        meta = source.meta;
        signature = source.signature;
        digest = source.digest;
        payload = source.payload;
        // bonus is forced to 0 when flags equals 1 and otherwise taken from source.
        bonus = flags != 1 ? source.bonus : 0;
        extraData = source.extraData;
        ids = source.ids;
        labels = source.labels;
        checksum = source.checksum;
        counters = source.counters;
        hasSettings = source.hasSettings;
        settingsTitle = source.settingsTitle;
        autoStart = source.autoStart;
        loop = source.loop;
        speed = source.speed;
        volume = source.volume;
        pitch = source.pitch;
        gain = source.gain;
        muted = source.muted;
        priority = source.priority;
        pinned = source.pinned;
        extraFlags = 0;
        names = source.names;
        entries = source.entries;
        options = source.options;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        SerialCodec.writeVarInt(level, d);
        d.writeBoolean(hidden);
        SerialCodec.writeVarLong(created, d);
        SerialCodec.writeVarInt(rank, d);
        SerialCodec.writeByteArray(padding, d);
        SerialCodec.writeByteArray(extra, d);
        j = chunks.length;
        // The chunk count is narrowed to short before the varint write, mirroring the short cast
        // in load.
        SerialCodec.writeVarInt((short) j, d);
        for (i = 0; i < j; ) {
            SerialCodec.writeByteArray(chunks[i], d);
            SerialCodec.writeByteArray(chunkBuffers[i], d);
            d.writeByte(codes[i]);
            SerialCodec.writeByteArray(keys[i], d);
            d.writeByte(steps[i]);
            d.writeByte(marks[i]);
            SerialCodec.writeByteArray(blobs[i], d);
            i++;
        }
        d.writeByte(lang);
        d.writeByte(style);
        SerialCodec.writeByteArray(thumbnail, d);
        d.writeByte(channel);
        SerialCodec.writeByteArray(prefix, d);
        SerialCodec.writeByteArray(suffix, d);
        d.writeBoolean(visible);
        d.writeByte(mode);
        SerialCodec.writeByteArray(hash, d);
        d.writeBoolean(verified);
        SerialCodec.writeString(title, d);
        SerialCodec.writeByteArray(summary, d);
        SerialCodec.writeByteArray(trailer, d);
        SerialCodec.writeByteArray(header, d);
        SerialCodec.writeByteArray(footer, d);
        SerialCodec.writeByteArray(meta, d);
        SerialCodec.writeByteArray(signature, d);
        SerialCodec.writeByteArray(digest, d);
        SerialCodec.writeByteArray(payload, d);
        SerialCodec.writeVarInt(bonus, d);
        SerialCodec.writeByteArray(extraData, d);
        // ids and labels are walked together by index, so labels needs at least ids.length
        // entries; the count goes out as one byte.
        j = ids.length;
        d.writeByte(j);
        for (i = 0; i < j; ) {
            SerialCodec.writeVarLong(ids[i], d);
            SerialCodec.writeString(labels[i], d);
            i++;
        }
        SerialCodec.writeByteArray(checksum, d);
        j = counters.length;
        d.writeByte(j);
        for (i = 0; i < j; ) {
            SerialCodec.writeVarLong(counters[i], d);
            i++;
        }
        d.writeBoolean(hasSettings);
        if (hasSettings) {
            SerialCodec.writeString(settingsTitle, d);
            d.writeBoolean(autoStart);
            d.writeBoolean(loop);
            d.writeByte(speed);
            d.writeByte(volume);
            d.writeByte(pitch);
            d.writeByte(gain);
            d.writeBoolean(muted);
            d.writeByte(priority);
            d.writeBoolean(pinned);
            d.writeByte(extraFlags);
        }
        // names, entries and options share one index and one single-byte count, so entries and
        // options need at least names.length elements.
        j = names.length;
        d.writeByte(j);

        for (i = 0; i < j; ) {
            SerialCodec.writeString(names[i], d);
            SerialCodec.writeByteArray(entries[i], d);
            SerialCodec.writeByteArray(options[i], d);
            i++;
        }
        // data is assigned last, only after the whole stream has been written and encrypted.
        data = mux.encrypt(b.toByteArray());
    }
}
