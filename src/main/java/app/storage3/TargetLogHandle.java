package app.storage3;

/**
 * The error log of the version 15 store (AbstractStorage.getIndex()); callers reach its records
 * through app.storage2.ErrorStorage.
 */
public interface TargetLogHandle {
}
