/*
 * Static helpers for two jobs: logging a failure as an error under a tag, and inflating layouts
 * with the layout inflater of the running client instance. logError and error both pass straight
 * through to logException, and inflateLayout passes through to inflate.
 */
package logging;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.client.ClientProxy;

/**
 * Logs an exception after a message prefix under a tag, and inflates layouts with the running
 * client's inflater.
 */
public final class Logger {

    private Logger() {
    }

    /** Appends the exception's message to the prefix and logs the whole under the tag. */
    public static void logException(Throwable e, StringBuilder message, String tag) {
        // The caller's builder is changed in place, so a builder that is used again keeps the
        // earlier exception message appended.
        message.append(e.getMessage());
        Log.e(tag, message.toString(), e);
    }

    public static void logError(Throwable e, StringBuilder message, String tag) {
        logException(e, message, tag);
    }

    public static void error(Throwable e, StringBuilder message, String tag) {
        logException(e, message, tag);
    }

    public static View inflate(int layoutId, ViewGroup root) {
        // Uses the inflater of the ClientProxy singleton, so a client instance must exist. With a
        // non-null root, LayoutInflater attaches the new view to root and returns root.
        return ClientProxy.getInstance().getLayoutInflater().inflate(layoutId, root);
    }

    public static View inflateLayout(int layoutId, ViewGroup root) {
        return inflate(layoutId, root);
    }
}
