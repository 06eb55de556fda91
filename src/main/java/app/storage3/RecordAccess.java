package app.storage3;

/**
 * The stored header and questions of one synevel in the version 15 store
 * (AbstractStorage.openStream/openByKey); callers reach them through app.storage2.MasterdataStorage.
 */
public interface RecordAccess {
}
