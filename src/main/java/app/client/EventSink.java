/*
 * Callback interface that a document storage calls after it drops its index of stored documents.
 */
package app.client;

/**
 * Told by a document storage when the index of stored documents has been dropped.
 */
public interface EventSink {

    void onDocumentsReset();
}
