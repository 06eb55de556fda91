/*
 * Declares key-based record operations (flags, raw bytes, deletion, status and stored
 * notifications) for the object that AbstractRecordStore.getStoreSettings returns. Its two default
 * methods route onto setFlag and deleteRecord.
 */
package app.store;

import app.masterdata.ExtendedSynevel;

import app.codec.StoredNotification;

public interface RecordStoreAccess {
    public void setFlag(int key, boolean value) throws Exception;

    public void setRecordListener(ExtendedSynevel synevel) throws Exception;

    public void setRecordFlag(int key, boolean value) throws Exception;

    public void open() throws Exception;

    public boolean hasRecord(int key) throws Exception;

    public void writeBytes(int key, byte[] data) throws Exception;

    public void close() throws Exception;

    public StoredNotification getRecordInfo(int key) throws Exception;

    public boolean isRecordDeleted(int key) throws Exception;

    public int getStatus(boolean includeDeleted, boolean force) throws Exception;

    public void deleteRecord(int key) throws Exception;

    public default void setFlagged(int key, boolean value) throws Exception {
        // Forwards to setFlag unchanged, so an implementation that overrides setFlag changes this
        // as well.
        setFlag(key, value);
    }

    /** Drops the record of a message whose acknowledgement has been sent. */
    public default void removeAck(Integer key) throws Exception {
        // Unboxing the key means a null key throws NullPointerException before deleteRecord is
        // reached.
        deleteRecord(key.intValue());
    }
}
