/*
 * Callback pair through which an implementer is told to pause and to resume.
 */
package app.client;

public interface Lifecycle {
    void onPause();

    void onResume();
}
