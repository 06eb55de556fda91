/*
 * Keeps one Android Context, set once at construction, for other code to read.
 */
package app.core;

import android.content.Context;

public class ContextHolder {

    public final Context application;

    public ContextHolder(final Context application) {
        this.application = application;
    }
}
