/*
 * Holds the callback listener that the migration dialog reports progress to.
 */
package app.config;

import app.callback.CallbackListener;

/**
 * What the migration dialog reports to while the stored data is migrated to a new version.
 */
public class MigrationAction {

    public final CallbackListener listener;

    public MigrationAction(CallbackListener listener) {
        this.listener = listener;
    }
}
