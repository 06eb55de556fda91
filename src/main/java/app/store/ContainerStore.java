package app.store;

/**
 * The error log of the record store (AbstractRecordStore.getStoreRoot()); callers reach its
 * records through app.storage.ErrorLogStore.
 */
public interface ContainerStore {
}
