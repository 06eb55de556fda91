/*
 * Stores a named variable whose id, payload, creation date, flag, salt and MAC are serialized
 * together and kept as one encrypted block. The main constructor builds the payload, computes the
 * MAC from the resolver key when the flag is nonzero, then encrypts the block. The stream
 * constructor reads only the name and the encrypted block, so decryptValue must run before id,
 * payload, salt or mac are usable. Variables sort by kind, larger first, then by timestamp.
 */
package app.masterdata;

import app.masterdata.IncrementalDigest;
import app.error.AppException;
import app.model4.Sortable;
import app.records.ByteCodec;
import app.serial.SerialCodec;
import app.util3.StringUtils2;
import buffer.Digest;
import crypto.BlockCipher;
import security.CryptoContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import cipher.ActionResolver;

public class MelVar implements ByteCodec, Sortable {

    public String name;
    public int id;
    public byte[] payload;
    public byte[] encryptedValue;
    public byte[] salt;
    public byte[] mac;
    public byte flag;
    public Date createdAt;
    public long timestampMillis;
    public short kind;

    /**
     * One CryptoContext shared by every instance and passed to SerialCodec.non_secy when payloads
     * are built.
     */
    public static final CryptoContext KEY_HELPER = new CryptoContext();

    public MelVar() {
    }

    /**
     * keyBytes and ivBytes expose salt and mac under the ByteCodec names; on a stream-read
     * instance both are null until decryptValue runs.
     */
    @Override
    public byte[] keyBytes() {
        return this.salt;
    }

    @Override
    public byte[] ivBytes() {
        return this.mac;
    }

    @Override
    public byte mode() {
        return this.flag;
    }

    /**
     * Larger kind sorts first because the difference is other minus this; equal kinds fall back to
     * ascending timestampMillis. Stream-read instances all have kind 0.
     */
    @Override
    public int compareTo(Object obj) {
        if (obj == null || !(obj instanceof MelVar)) return 0;
        MelVar other = (MelVar) obj;

        if (other.kind != this.kind) {
            return (other.kind - this.kind);
        }
        if (this.timestampMillis < other.timestampMillis) return -1;
        return (this.timestampMillis == other.timestampMillis ? 0 : 1);
    }

    // HMAC-style keyed hash over salt and name, truncated to half the digest length.
    @Override
    public byte[] apply(byte[] key) {
        if (key == null) {
            return null;
        }
        IncrementalDigest digest = new Digest();
        // The result keeps only the first 10 bytes of the final hash.
        int macLength = 20 / 2;
        digest.reset();
        // Inner pass: the key bytes XORed with 0x36, then the salt and the UTF-8 name.
        for (byte b : key) {
            digest.update((byte) (b ^ 0x36));
        }
        digest.update(this.salt);
        digest.update(StringUtils2.utf8Bytes(this.name));
        byte[] innerHash = digest.digest();
        // The outer pass reuses the same digest object with the key XORed with 0x5c and then the
        // inner hash; doFinal writes the final hash back into innerHash before truncation.
        for (byte b : key) {
            digest.update((byte) (b ^ 0x5c));
        }
        digest.update(innerHash);
        digest.doFinal(innerHash, 0);
        byte[] result = new byte[macLength];
        System.arraycopy(innerHash, 0, result, 0, macLength);
        return result;
    }

    public void decryptValue(BlockCipher cipher) throws AppException {
        try {
            // Reads in the order the main constructor writes: id, payload, date, flag, salt, mac.
            // Any exception from decryption or parsing is wrapped in an AppException.
            ByteArrayInputStream in = new ByteArrayInputStream(cipher.decrypt(this.encryptedValue));
            DataInputStream dis = new DataInputStream(in);
            this.id = SerialCodec.readVarInt(dis);
            this.payload = SerialCodec.readByteArray(dis);
            this.createdAt = SerialCodec.readDate(dis);
            // Derived from the decoded date so compareTo orders decrypted variables by creation
            // time.
            this.timestampMillis = this.createdAt.getTime();
            this.flag = dis.readByte();
            this.salt = SerialCodec.readByteArray(dis);
            this.mac = SerialCodec.readByteArray(dis);
            return;
        } catch (Exception e) {
            throw new AppException((short) 17, cipher, e, (byte) 3);
        }
    }

    @Override
    public String toString() {
        return new StringBuffer().append("melvar=[").append(" VNAM=").append(this.name).append("; VVAL=")
                .append(StringUtils2.formatBytes(this.encryptedValue)).append(']').toString();
    }

    public MelVar(int id, String name, Object value, BlockCipher cipher, ActionResolver resolver, short kind, byte flag,
            byte[] salt, Date createdAt) throws IOException {
        this.createdAt = createdAt;
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.timestampMillis = createdAt.getTime();
        this.flag = flag;
        // With flag 0, salt and mac are empty arrays and the salt argument is ignored. Otherwise
        // mac is apply over the resolver key, which needs salt and name already set.
        if (flag == 0) {
            this.salt = new byte[0];
            this.mac = new byte[0];
        } else {
            this.salt = salt;
            this.mac = apply(resolver.key);
        }
        // The payload encoding receives this.salt, so it sees the empty array when flag is 0.
        this.payload = SerialCodec.non_secy(value, resolver, KEY_HELPER, this.salt);
        // Serializes the fields in the order decryptValue reads them, then encrypts the whole
        // block.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        SerialCodec.writeVarInt(this.id, dos);
        SerialCodec.writeByteArray(this.payload, dos);
        SerialCodec.writeDate(this.createdAt, dos);
        dos.writeByte(this.flag);
        SerialCodec.writeByteArray(this.salt, dos);
        SerialCodec.writeByteArray(this.mac, dos);
        this.encryptedValue = cipher.encrypt(out.toByteArray());
    }

    /**
     * Reads only the name and the encrypted block; kind is fixed to 0 and the other fields stay
     * unset until decryptValue.
     */
    public MelVar(DataInput dis) throws IOException {
        this.name = SerialCodec.readString(dis);
        this.kind = 0;
        this.encryptedValue = SerialCodec.readByteArray(dis);
    }

}
