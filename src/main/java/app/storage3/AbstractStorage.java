/*
 * Caches stored values by integer key in front of subclass-supplied raw byte reading and writing,
 * and also declares accessors for stores, streams and files. getBytes reads through the cache and
 * putBytes writes through it. The typed helpers (long, boolean) encode with SerialCodec and wrap
 * failures in AppException. Write failures use code 11 and read failures use code 10, each
 * carrying the key.
 */
package app.storage3;

import crypto.BlockCipher;
import app.error.AppException;
import app.synevel.Synevel;
import app.synevel.ReplySet;
import app.serial.SerialCodec;
import app.service.Constants;
import app.service.RemoteService;
import app.service.SettingsStore;
import app.service.TokenSource;
import app.storage2.CustomIconAccess;
import app.storage2.DatabaseAccess;
import app.storage2.MasterdataAckMigration;
import app.storage2.NamedDataAccess;
import app.storage2.ReplySynevelLoader;
import app.storage2.SqliteStorage;
import app.storage2.VariableStorage;

import java.util.Hashtable;

/**
 * Caches stored values by key and delegates reading and writing
 * of the raw bytes to the subclass.
 */

public abstract class AbstractStorage implements Constants {

    // A map for caching the stored values
    public final Hashtable cache = new Hashtable();

    /**
     * Cipher given at construction and exposed to subclasses; this class never uses it.
     */
    public final BlockCipher store;

    public abstract void open() throws Exception;

    public abstract byte[] readBytes(int key) throws Exception;

    /**
     * The cache is updated before storeBytes runs. If storeBytes throws, later getBytes calls
     * still return the new value from the cache.
     */
    public void putBytes(int key, byte[] value) throws Exception {
        Integer keyObj = new Integer(key);
        // A null value is cached as the EMPTY_BYTES marker, while storeBytes still receives the
        // original null.
        byte[] value2 = value == null ? EMPTY_BYTES : value;
        cache.put(keyObj, value2);
        storeBytes(key, value);
    }

    public abstract void storeBytes(int key, byte[] value) throws Exception;

    public abstract void flush() throws Exception;

    public abstract void close();

    public abstract SqliteStorage getInfo();

    public abstract TokenSource getCounters();

    public abstract SettingsStore getLinks();

    public abstract RemoteService getHeader();

    public abstract TargetLogHandle getIndex() throws Exception;

    public abstract DatabaseAccess getMeta();

    public abstract MasterdataAckMigration getRoot();

    public abstract CustomIconAccess getStatus();

    public abstract RecordAccess openStream(int key) throws Exception;

    public abstract NamedDataAccess openNamedStream(String key) throws Exception;

    public abstract VariableStorage openFile(int key) throws Exception;

    public abstract VariableStorage openNamedFile(String key) throws Exception;

    public abstract VariableStorage openIndexedFile(int key) throws Exception;

    public abstract VariableStorage openNamedFileEntry(String key) throws Exception;

    public abstract RecordAccess openByKey(Synevel caption) throws Exception;

    public abstract NamedDataAccess openNamedEntry(String key) throws Exception;

    public AbstractStorage(BlockCipher store) {
        this.store = store;
    }

    public abstract ReplySynevelLoader findEntry(ReplySet caption) throws Exception;

    public final void putBytesOrThrow(int key, byte[] value) {
        try {
            putBytes(key, value);
        } catch (Exception e) {
            throw new AppException((short) 11, key, e, (byte) 3);
        }
    }

    public byte[] getBytes(int key) throws Exception {
        Integer keyObj = new Integer(key);
        // A cache hit skips readBytes entirely, so only the first read of each key reaches the
        // subclass.
        byte[] value = (byte[]) cache.get(keyObj);
        if (value == null) {
            value = readBytes(key);
            // A missing value is cached as EMPTY_BYTES, so repeated reads of an absent key do not
            // call readBytes again.
            value = value == null ? EMPTY_BYTES : value;
            cache.put(keyObj, value);
        }
        // The test is by identity, so only the marker instance turns into null. Any other
        // zero-length array is returned as it is.
        return value == EMPTY_BYTES ? null : value;
    }

    public abstract ReplySynevelLoader[] listEntries() throws Exception;

    public abstract String[] listNames() throws Exception;

    public abstract String[] listKeys() throws Exception;

    public abstract int[] listSizes() throws Exception;

    public abstract int[] decodeInts(byte[] value) throws Exception;

    /**
     * Unchecked variant for callers that cannot declare Exception.
     */
    public final byte[] getBytesOrThrow(int key) {
        try {
            return getBytes(key);
        } catch (Exception e) {
            throw new AppException((short) 10, key, e, (byte) 3);
        }
    }

    public final void putLong(int key, long value) throws AppException {
        try {
            putBytes(key, SerialCodec.longToBytes(value));
        } catch (Exception e) {
            throw new AppException((short) 11, key, e, (byte) 3);
        }
    }

    public final void putBoolean(int key, boolean value) throws AppException {
        try {
            putBytes(key, SerialCodec.booleanToBytes(value));
        } catch (Exception e) {
            throw new AppException((short) 11, key, e, (byte) 3);
        }
    }

    public final Boolean getBoolean(int key) throws AppException {
        try {
            byte[] bytes = getBytes(key);
            // Returns null when the key has no stored value, so callers must tell absent apart
            // from false.
            return bytes == null ? null : new Boolean(SerialCodec.bytesToBoolean(bytes));
        } catch (Exception e) {
            throw new AppException((short) 10, key, e, (byte) 3);
        }
    }

}
