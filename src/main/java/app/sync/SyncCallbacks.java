package app.sync;

/**
 * The side of a sync round that the payload builder and the download processor report to; the
 * SyncManager is it.
 */
public interface SyncCallbacks {
}
