/*
 * Provides a key-addressed record store base with a write-through cache in front of subclass
 * storage. Typed getters and setters convert values with SerialCodec and go through readRecord and
 * writeRecord, which consult and fill the shared cache before calling loadRecord and writeRaw.
 * Strings, hashtables and int vectors pass through the codec cipher, while booleans, ints and
 * longs are stored plain, so a key must be read with the accessor that matches how it was written.
 * Absent records are cached as the EMPTY marker, so loadRecord runs at most once per missing key
 * until reset. The trailing final methods are aliases onto the abstract storage, transaction and
 * sub-store methods.
 */
package app.store;


import app.storage.SynevelStore;
import app.storage.DataContainerDao;
import app.storage.VariableStore;
import app.storage.ClientUpdateStore;
import app.storage.MasterdataStore;
import app.storage.ReplyDataAccessDB;
import app.storage.SandboxIconStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import app.masterdata.Synevel;
import app.masterdata.ReplySet;

import crypto.BlockCipher;

import app.service.Constants;
import app.service.RemoteService;
import app.service.TokenSource;
import app.service.SettingsStore;

import app.serial.SerialCodec;

import app.error.AppException;

public abstract class AbstractRecordStore implements Constants {
    // Marks a key whose record is known to be absent
    public static final byte[] EMPTY = new byte[0];
    /**
     * Cipher applied to string, hashtable and int-vector records; the boolean, int and long
     * records bypass it.
     */
    public final BlockCipher codec;
    /**
     * Maps boxed Integer keys to the last known bytes for that key, or to EMPTY when the record is
     * known to be absent. Both reads and writes fill it, and this class empties it only in reset.
     */
    public final Hashtable cache;

    /**
     * Updates the cache before storing, so a read straight after returns the new bytes without
     * calling loadRecord. Null data is cached as EMPTY, so later reads report the key as absent,
     * while writeRaw still receives the original null.
     */
    public void writeRecord(int key, byte[] data) throws Exception {
        Integer boxedKey = new Integer(key);
        byte[] stored = data;
        if (stored == null) {
            stored = EMPTY;
        }
        this.cache.put(boxedKey, stored);
        this.writeRaw(key, data);
    }

    public void reset() throws Exception {
        // Clears the cache after the rollback so each later read goes back to loadRecord and sees
        // what storage holds once rolled back.
        this.rollback();
        this.cache.clear();
    }

    public abstract RecordStoreAccess getStoreSettings();

    public AbstractRecordStore(BlockCipher cipher) {
        this.cache = new Hashtable();
        this.codec = cipher;
    }

    /**
     * Returns null for an absent key instead of a default, letting callers tell a key that was
     * never stored apart from a stored false.
     */
    public final Boolean getBooleanOrNull(int key) throws AppException {
        try {
            byte[] data = this.readRecord(key);
            if (data == null) {
                return null;
            }
            return new Boolean(SerialCodec.bytesToBoolean(data));
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
    }

    /**
     * Same decoding as getBooleanOrNull, but substitutes defaultValue for an absent key.
     */
    public final boolean getBoolean(int key, boolean defaultValue) throws AppException {
        try {
            byte[] data = this.readRecord(key);
            return data == null ? defaultValue : SerialCodec.bytesToBoolean(data);
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
    }

    public abstract void rollback() throws Exception;

    public abstract DataContainerDao openStream(String name) throws Exception;

    public abstract void createStore(String name) throws Exception;

    public abstract String getStoreName() throws Exception;

    public abstract MasterdataStore getStoreStatus();

    public abstract int[] decodeIndexes(byte[] data) throws Exception;

    public abstract VariableStore openFile(String name) throws Exception;

    public abstract void compact() throws Exception;

    public abstract ContainerStore getStoreRoot() throws Exception;

    public abstract String[] getRecordNames() throws Exception;

    /**
     * Declares no exceptions, so the AppException thrown here must be unchecked; it reports write
     * failures with code 11 and the key.
     */
    public final void setRecord(int key, byte[] data) {
        try {
            this.writeRecord(key, data);
        } catch (Exception exception) {
            throw new AppException((short) 11, key, exception, (byte) 3);
        }
    }

    /**
     * Returns null for an absent key and raw, still-encrypted bytes for cipher-stored types;
     * failures surface as AppException code 10.
     */
    public final byte[] getRecord(int key) {
        try {
            return this.readRecord(key);
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
    }

    public abstract int getFreeSpace() throws Exception;

    public abstract Hashtable getHeaders() throws Exception;

    public abstract int getRecordCount() throws Exception;

    public abstract void moveRecord(int from, int to) throws Exception;

    public abstract void setStoreOwner(String owner) throws Exception;

    /**
     * An absent key yields a new empty Hashtable rather than null. Present data is decrypted, then
     * deserialized; an IOException is rethrown as RuntimeException so the outer catch wraps it
     * into AppException code 10 like any other failure.
     */
    public final Hashtable getHashtable(int key) throws AppException {
        try {
            byte[] data = this.readRecord(key);
            if (data == null) {
                return new Hashtable();
            }
            byte[] decrypted = this.codec.decrypt(data);
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(decrypted);
                return SerialCodec.readHashtable(new DataInputStream(stream));
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
    }

    public abstract void close();

    /**
     * Looks in the cache first; on a miss it calls loadRecord and caches the result, storing EMPTY
     * for null so the absence is remembered. Only the shared EMPTY instance counts as absent, by
     * identity: a separate zero-length array from loadRecord is returned as is.
     */
    public byte[] readRecord(int key) throws Exception {
        Integer boxedKey = new Integer(key);
        byte[] data = (byte[]) this.cache.get(boxedKey);
        if (data == null) {
            data = this.loadRecord(key);
            if (data == null) {
                data = EMPTY;
            }
            this.cache.put(boxedKey, data);
        }
        return data == EMPTY ? null : data;
    }

    public abstract SynevelStore createRecord(Synevel synevel) throws Exception;

    /**
     * Returns null for an absent key or a zero-length record, checking the length before
     * decrypting; otherwise it decrypts and decodes the bytes as a string.
     */
    public final String getString(int key, String defaultValue) throws AppException {
        try {
            byte[] data = this.readRecord(key);
            return data == null || data.length < 1 ? null : SerialCodec.bytesToString(this.codec.decrypt(data));
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
    }

    public abstract void setStoreName(String name) throws Exception;

    public abstract ReplyDataAccessDB getRecordFor(Object source) throws Exception;

    public abstract VariableStore getRecordOwner(int key) throws Exception;

    public final void setLong(int key, long value) throws AppException {
        try {
            this.writeRecord(key, SerialCodec.longToBytes(value));
        } catch (Exception exception) {
            throw new AppException((short) 11, key, exception, (byte) 3);
        }
    }

    public abstract SandboxIconStore getStoreStats();

    public abstract void deleteStore(String name) throws Exception;

    public abstract ClientUpdateStore getStoreMetrics();

    public abstract DataContainerDao getStoreInfo(String name) throws Exception;

    /**
     * A present record must be exactly 4 bytes. Any other length throws IllegalStateException,
     * which the catch wraps into AppException, so an 8-byte long stored under the key fails here
     * rather than being read as an int.
     */
    public final int getIntOrDefault(int key, int defaultValue) throws AppException {
        try {
            byte[] data = this.readRecord(key);
            if (data == null) {
                return defaultValue;
            }
            if (data.length != 4) {
                throw new IllegalStateException("Invalid length for int value: " + data.length);
            }
            return SerialCodec.readIntAt(data, 0);
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
    }

    /**
     * Same pattern for 8-byte longs: an absent key gives defaultValue, and a 4-byte int record
     * under this key raises IllegalStateException, wrapped as AppException.
     */
    public final long getLongOrDefault(int key, long defaultValue) throws AppException {
        try {
            byte[] data = this.readRecord(key);
            if (data == null) {
                return defaultValue;
            }
            if (data.length != 8) {
                throw new IllegalStateException("Invalid length for long value: " + data.length);
            }
            return SerialCodec.bytesToLong(data);
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
    }

    public abstract int getSize() throws Exception;

    public abstract void touchRecord(int key) throws Exception;

    public abstract int getUsedSpace() throws Exception;

    public final void setBoolean(int key, boolean value) throws AppException {
        try {
            this.writeRecord(key, SerialCodec.booleanToBytes(value));
        } catch (Exception exception) {
            throw new AppException((short) 11, key, exception, (byte) 3);
        }
    }

    public abstract VariableStore findStore(String name) throws Exception;

    public abstract int getVersion() throws Exception;

    /**
     * Encrypts the serialized string before writing, matching the decryption in getString.
     */
    public final void setString(int key, String value) throws AppException {
        try {
            this.writeRecord(key, this.codec.encrypt(SerialCodec.stringToBytes(value)));
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
    }

    public abstract ReplyDataAccessDB getRecordMeta(int key) throws Exception;

    public abstract ReplyDataAccessDB createFilter(ReplySet replySet) throws Exception;

    public abstract Object[] getRecordSet(int key) throws Exception;

    public abstract SynevelStore getRecordLinks(int key) throws Exception;

    public abstract Object[] getRecordInfo(int key) throws Exception;

    public abstract RemoteService getStoreOptions();

    public abstract TokenSource getTokenSource();

    public abstract SettingsStore getSettingsStore();

    /**
     * Called by readRecord only on a cache miss; returning null marks the key absent, and that
     * absence is cached as EMPTY.
     */
    public abstract byte[] loadRecord(int key) throws Exception;

    public abstract void deleteRecord(int key) throws Exception;

    public abstract VariableStore openRecordFile(int key) throws Exception;

    public abstract Object[] getRecordArray(int key) throws Exception;

    public abstract void open() throws Exception;

    public abstract void flush() throws Exception;

    public abstract void beginTransaction() throws Exception;

    public abstract void commitTransaction() throws Exception;

    public abstract void rollbackTransaction() throws Exception;

    public abstract void sync() throws Exception;

    public abstract boolean isOpen();

    public abstract boolean isReadOnly();

    public abstract boolean isLocked();

    public abstract void renameStore(String name) throws Exception;

    /**
     * Serializes into memory first, then encrypts the whole buffer and writes it as one record. An
     * IOException from serialization becomes RuntimeException and then AppException code 11.
     */
    public final void setHashtable(int key, Hashtable hashtable) throws AppException {
        try {
            BlockCipher codec = this.codec;
            byte[] serialized;
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                SerialCodec.writeHashtable(hashtable, new DataOutputStream(stream));
                serialized = stream.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            this.writeRecord(key, codec.encrypt(serialized));
        } catch (Exception exception) {
            throw new AppException((short) 11, key, exception, (byte) 3);
        }
    }

    /**
     * Nullable twin of getLongOrDefault, with the same 8-byte length check.
     */
    public final Long getLongOrNull(int key) throws AppException {
        try {
            byte[] data = this.readRecord(key);
            if (data == null) {
                return null;
            }
            if (data.length != 8) {
                throw new IllegalStateException("Invalid length for long value: " + data.length);
            }
            return new Long(SerialCodec.bytesToLong(data));
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
    }

    /**
     * Decryption and decoding sit inside the try, so their failures carry code 10. An absent key
     * gives an empty Vector.
     */
    public final Vector getIntVector(int key) throws AppException {
        Vector<Integer> vector = new Vector<Integer>();
        int[] values = null;
        try {
            byte[] data = this.readRecord(key);
            if (data != null) {
                values = SerialCodec.bytesToIntArray(this.codec.decrypt(data));
            }
        } catch (Exception exception) {
            throw new AppException((short) 10, key, exception, (byte) 3);
        }
        // Drops duplicates while keeping first-occurrence order: stored values 3, 1, 3 give a
        // Vector of 3, 1. Each contains call scans the vector, so the cost grows with the square
        // of the count.
        if (values != null) {
            int[] items = values;
            int length = values.length;
            int index = 0;
            while (index < length) {
                Integer item = new Integer(items[index]);
                if (!vector.contains(item)) {
                    vector.addElement(item);
                }
                ++index;
            }
        }
        return vector;
    }

    public final void setIntVector(int key, Vector vector) throws AppException {
        try {
            BlockCipher codec = this.codec;
            byte[] serialized;
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                SerialCodec.writeIntVector(vector, new DataOutputStream(stream));
                serialized = stream.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            // Stored encrypted, which getIntVector undoes before decoding.
            this.writeRecord(key, codec.encrypt(serialized));
        } catch (Exception exception) {
            throw new AppException((short) 11, key, exception, (byte) 3);
        }
    }

    /**
     * Writes the int unencrypted, as getIntOrDefault expects.
     */
    public final void setInt(int key, int value) throws AppException {
        try {
            this.writeRecord(key, SerialCodec.intToBytes(value));
        } catch (Exception exception) {
            throw new AppException((short) 11, key, exception, (byte) 3);
        }
    }

    /**
     * Called by writeRecord after the cache update; it receives null when a record is written with
     * null data.
     */
    public abstract void writeRaw(int key, byte[] data) throws Exception;
    /**
     * Same result as getLongOrDefault for every key and default.
     */
    public final long getLong(int key, long defaultValue) throws AppException {
        return this.getLongOrDefault(key, defaultValue);
    }

    /** The reset flags are the long of key 15; defaultValue stands for a missing record. */
    public final long getResetFlags(int key, long defaultValue) throws AppException {
        return this.getLongOrDefault(key, defaultValue);
    }

    /**
     * Stores the value as a plain long through setLong, so getLongOrDefault can read it back.
     */
    public final void schedule(int key, long value) throws AppException {
        this.setLong(key, value);
    }

    /**
     * Delegates to getRecordLinks.
     */
    public final SynevelStore findSynevel(int key) throws Exception {
        return this.getRecordLinks(key);
    }

    /**
     * This method and remoteService both return getStoreOptions.
     */
    public final RemoteService getRemoteService() {
        return this.getStoreOptions();
    }

    public final RemoteService remoteService() {
        return this.getStoreOptions();
    }

    /**
     * This method and getStoreUpdates both return getStoreStatus.
     */
    public final MasterdataStore getMasterdataStore() {
        return this.getStoreStatus();
    }

    public final MasterdataStore getStoreUpdates() {
        return this.getStoreStatus();
    }

    /**
     * Returns getUsedSpace unchanged.
     */
    public final int getMinAvailableMemory() throws Exception {
        return this.getUsedSpace();
    }

    /**
     * Returns getFreeSpace unchanged.
     */
    public final int getMaxAvailableMemory() throws Exception {
        return this.getFreeSpace();
    }

    /**
     * Returns the same getStoreSettings result as getSynevelIndex.
     */
    public final RecordStoreAccess getRecordStore() {
        return this.getStoreSettings();
    }

    /** The flags of the stored synevels (setFlagged(muid, locked)). */
    public final RecordStoreAccess getSynevelIndex() {
        return this.getStoreSettings();
    }
}
